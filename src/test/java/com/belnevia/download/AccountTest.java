package com.belnevia.download;

import android.content.Intent;
import android.os.Looper;
import android.support.design.widget.BottomNavigationView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.belnevia.dowmload.R;

import dowmload.belnevia.com.ui.LoginActivity;
import dowmload.belnevia.com.ui.Main2Activity;

import java.io.InputStream;
import java.net.URL;
import java.time.Duration;
import java.util.Random;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** Issue 7: register, log in, the login rules and the sign-in at the next start. */
public class AccountTest extends AppTestSupport {
    /**
     * Every registered test user gets this password, and submit types it into either panel.
     */
    static final String PASS = "secret123";

    /** A name the shared server has not seen (the server keeps users for its lifetime). */
    static String newUser() {
        // The names range from u10000000 to u99999998, always 9 characters, inside the 6..12 name
        // rule.
        return "u" + (10000000 + new Random().nextInt(89999999));
    }

    static void idle(long ms) {
        // Advances the main looper's clock so delayed work, such as an animation, runs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Opens the Me tab of the main screen. */
    static Main2Activity meTab(Main2Activity main) {
        ((BottomNavigationView) main.findViewById(R.id.navigation)).setSelectedItemId(R.id.navigation_me);
        // Runs the work now due on the main looper, so the tab switch is done before the caller
        // reads views.
        shadowOf(Looper.getMainLooper()).idle();
        return main;
    }

    /** Clicks the visible view showing exactly this text. */
    static void click(View root, String text) {
        View v = find(root, text);
        if (v == null) {
            fail("no view " + text);
        }
        v.performClick();
    }

    /** A user registered on the server and saved as the app's login; the next start signs them in. */
    static Main2Activity launchSignedIn(String user) throws Exception {
        // The reply body is read and ignored. A failed registration shows only when the sign-in
        // never arrives.
        try (InputStream in = new URL("http://api.example/service/index.php?m=reg&user=" + user + "&pass=" + PASS
                + "&device=test").openStream()) {
            in.readAllBytes();
        }
        // commit writes before launch reads the saved login.
        RuntimeEnvironment.getApplication().getSharedPreferences("Config", 0).edit()
                .putString("login_user", user).putString("login_pass", PASS).commit();
        Main2Activity main = launch();
        // Blocks until the background sign-in has set the user.
        waitFor(App::getUserInfo);
        return main;
    }

    /** Fills a panel of LoginActivity, presses its button and returns the toast of the answer. */
    private String submit(LoginActivity login, int userId, int passId, String button, String user) {
        ((TextView) login.findViewById(userId)).setText(user);
        ((TextView) login.findViewById(passId)).setText(PASS);
        click(login.getWindow().getDecorView(), button);
        idle(1000); // the request starts during the button's animation
        // The activity finishes once the answer has come, so the latest toast is that answer.
        waitFor(login::isFinishing);
        return ShadowToast.getTextOfLatestToast();
    }

    private Intent openedFrom(Main2Activity main, int button) {
        main.findViewById(button).performClick();
        // The click only records the intent, and the test builds the LoginActivity from it.
        return shadowOf(main).getNextStartedActivityForResult().intent;
    }

    // Job: register, then log in, from the Me tab; the Me tab then shows the user, not a member.
    @Test
    public void registerThenLogInShowsUserOnMeTab() {
        Main2Activity main = meTab(launch());
        String user = newUser();
        LoginActivity reg = Robolectric.buildActivity(LoginActivity.class, openedFrom(main, R.id.reg)).setup().get();
        // Switches to the register panel. After 500 ms the login panel must be GONE.
        reg.findViewById(R.id.q_l).performClick();
        idle(500);
        assertEquals(View.GONE, reg.findViewById(R.id.login).getVisibility());
        assertEquals("注册成功", submit(reg, R.id.reg_user, R.id.reg_pass, "注册", user));
        String regToken = App.getUserInfo().getToken();

        Intent request = openedFrom(main, R.id.login);
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, request).setup().get();
        assertEquals("登录成功", submit(login, R.id.login_user, R.id.login_pass, "登录", user));
        // A new sign-in must give a new token.
        assertNotEquals(regToken, App.getUserInfo().getToken());
        // The login result is handed to the main screen by hand, because the two activities were
        // built separately.
        shadowOf(main).receiveResult(request, shadowOf(login).getResultCode(), null);
        assertEquals(user, ((TextView) main.findViewById(R.id.user)).getText().toString());
        assertEquals("您还不是会员", ((TextView) main.findViewById(R.id.vipTime)).getText().toString());
    }

    // Rules: names 6..12 and passwords 6..16 letters or digits (others stripped), on both panels; no request.
    @Test
    public void loginValidationRules() {
        LoginActivity a = Robolectric.buildActivity(LoginActivity.class, new Intent(app, LoginActivity.class))
                .setup().get();
        String nameRule = "用户名只能由数字和字母组成，且不能大于12位，少于6位";
        String passRule = "只能由数字和字母组成，且不能大于16位，少于6位";
        // Each case holds the name, the password, the field expected to show the error (u or p)
        // and the error text.
        String[][] cases = {
                {"", "secret1", "u", "用户名不能为空"},
                {"abcdef", "", "p", "密码不能为空"},
                {"abc-de", "secret1", "u", nameRule},
                {"abcdefghijklm", "secret1", "u", nameRule},
                {"abcdef", "12345", "p", passRule},
                {"abcdef", "12345678901234567", "p", passRule}};
        int[][] panels = {{R.id.login_user, R.id.login_pass}, {R.id.reg_user, R.id.reg_pass}};
        String[] buttons = {"登录", "注册"};
        for (int p = 0; p < 2; p++) {
            if (p == 1) {
                a.findViewById(R.id.q_l).performClick();
                idle(500);
            }
            TextView user = (TextView) a.findViewById(panels[p][0]);
            TextView pass = (TextView) a.findViewById(panels[p][1]);
            for (String[] c : cases) {
                user.setText(c[0]);
                pass.setText(c[1]);
                // Cleared each round so an error left from an earlier case cannot pass.
                user.setError(null);
                pass.setError(null);
                click(a.getWindow().getDecorView(), buttons[p]);
                TextView wrong = c[2].equals("u") ? user : pass;
                assertEquals(c[0] + "/" + c[1], c[3], String.valueOf(wrong.getError()));
            }
            // The last case typed "abcdef", and the field must still hold it after the click.
            assertEquals("abcdef", user.getText().toString());
        }
        // Gives any stray request time to finish. None may have signed in or closed the screen.
        idle(1500);
        assertFalse(a.isFinishing());
        assertNull(App.getUserInfo());
    }

    // Job: the next start signs the saved user in by itself.
    @Test
    public void nextStartSignsSavedUserIn() throws Exception {
        String user = newUser();
        launchSignedIn(user);
        assertEquals(user, App.getUserInfo().getUserName());
        // A freshly registered user has no VIP time.
        assertFalse(App.getUserInfo().isVip());
    }
}
