package com.belnevia.download;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;

import com.belnevia.dowmload.R;
import com.belnevia.download.model.UserInfo;

import dowmload.belnevia.com.ui.FullscreenActivity;
import dowmload.belnevia.com.ui.LoginActivity;
import dowmload.belnevia.com.ui.Main2Activity;
import dowmload.belnevia.com.ui.Main6Activity;
import dowmload.belnevia.com.ui.Main7Activity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import static com.belnevia.download.AccountTest.PASS;
import static com.belnevia.download.AccountTest.click;
import static com.belnevia.download.AccountTest.launchSignedIn;
import static com.belnevia.download.AccountTest.meTab;
import static com.belnevia.download.AccountTest.newUser;
import static com.belnevia.download.MeTabTest.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/** Issue 7: 加入会员 (Main6Activity) and the VIP search (Main7Activity). */
public class VipTest extends AppTestSupport {

    /** Opens the screen that a Me tab item starts. */
    private <T extends Activity> T open(Main2Activity main, String item, Class<T> cls) {
        tap(main, item);
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(cls.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(cls, intent).setup().get();
    }

    private static Intent started(Activity a) {
        return waitFor(() -> shadowOf(a).getNextStartedActivity());
    }

    // Job: 购买 opens the shop address of the one card chosen (the cards exclude each other).
    @Test
    public void buyOpensChosenCardShop() {
        Main6Activity vip = open(meTab(launch()), "加入会员", Main6Activity.class);
        vip.findViewById(R.id.c_0).performClick();
        vip.findViewById(R.id.c_2).performClick();
        assertFalse(((RadioButton) vip.findViewById(R.id.c_0)).isChecked());
        vip.findViewById(R.id.co).performClick();
        Intent shop = started(vip);
        assertEquals(Intent.ACTION_VIEW, shop.getAction());
        assertEquals("http://www.service-host.example/shop/eight-months", shop.getDataString());
    }

    // Job: 激活 refuses empty and malformed codes locally, a well-formed one through billing,
    // and sends a signed-out user to sign in.
    @Test
    public void activationRefusals() throws Exception {
        Main6Activity vip = open(meTab(launchSignedIn(newUser())), "加入会员", Main6Activity.class);
        EditText code = (EditText) vip.findViewById(R.id.code);
        View root = vip.getWindow().getDecorView();
        String[][] cases = {{"  ", "请输入激活码"}, {"ABC123", "激活码格式错误！"},
                {"0123456789abcdef0123456789abcdef", "激活码无效或已使用"}};
        for (String[] c : cases) {
            ShadowToast.reset();
            code.setText(c[0]);
            click(root, "激活");
            assertEquals(c[1], waitFor(ShadowToast::getTextOfLatestToast));
        }
        assertFalse(App.getUserInfo().isVip());
        assertNull(shadowOf(vip).getNextStartedActivity());

        App.setUserInfo(null);
        click(root, "激活");
        assertEquals("请先登录或注册！", ShadowToast.getTextOfLatestToast());
        assertEquals(LoginActivity.class.getName(), started(vip).getComponent().getClassName());
    }

    // Job: VIP search behind the VIP gate: a keyword lists results, a pull up pages on,
    // a tap opens the player with the parsed url and cookie, or sign-in once signed out.
    @Test
    public void vipSearchPagesAndOpensPlayer() throws Exception {
        String user = newUser();
        Main2Activity main = launchSignedIn(user);
        String token = App.getUserInfo().getToken();
        App.setUserInfo(new UserInfo(user, PASS, token, false, 4102444800L, "2100-01-01"));
        Main7Activity search = open(meTab(main), "会员解析", Main7Activity.class);
        ((EditText) search.findViewById(R.id.search)).setText("jazz");
        click(search.getWindow().getDecorView(), "搜索");
        ListView list = (ListView) search.findViewById(R.id.list);
        waitFor(() -> list.getAdapter().getCount() == 2);

        View refresh = search.findViewById(R.id.refresh);
        int h = refresh.getHeight();
        long t = SystemClock.uptimeMillis();
        refresh.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 50, h * 3 / 4, 0));
        refresh.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 50, h / 4, 0));
        refresh.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 50, h / 4, 0));
        waitFor(() -> list.getAdapter().getCount() == 3 && list.getChildCount() == 3);

        list.performItemClick(list.getChildAt(2), 2, 2);
        Intent play = started(search);
        assertEquals(FullscreenActivity.class.getName(), play.getComponent().getClassName());
        assertEquals("http://www.api-host.example/stream/9297a87c6cfdeb588363d6c26fb526ddc95fe4b5/2",
                play.getStringExtra("url"));
        assertEquals("token=" + token, play.getStringExtra("cookie"));
        assertEquals("track2.mp3", play.getStringExtra("title"));

        App.setUserInfo(null); // the sign-in is gone, as after the process ended
        list.performItemClick(list.getChildAt(2), 2, 2);
        assertEquals("请先登录或注册！", ShadowToast.getTextOfLatestToast());
        assertEquals(LoginActivity.class.getName(), started(search).getComponent().getClassName());
    }
}
