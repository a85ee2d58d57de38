/*
 * Membership screen with two actions, each wired from the layout by method name. The buy action
 * fetches a text page and opens the purchase link for whichever of four plan radio buttons is
 * checked. The code action sends a 32-character activation code with a signed timestamp and, on
 * success, updates the cached user's VIP expiry. checkListener keeps the four plan buttons acting
 * as one group.
 */
package dowmload.belnevia.com.ui;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RadioButton;

import app.download.util.HttpUtils;
import app.download.util.Md5Util;
import app.download.util.MessageUtils;
import app.download.util.StringUtils;

import com.belnevia.dowmload.R;
import com.belnevia.download.App;
import com.belnevia.download.dialog.LoadingDialog;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class Main6Activity extends BaseActivity {
    LoadingDialog loadingDialog;
    /**
     * When a plan is checked, all four buttons are cleared and the one the user tapped is checked
     * again, so the earlier choice is dropped.
     */
    CompoundButton.OnCheckedChangeListener checkListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            if (isChecked) {
                ((RadioButton) findViewById(R.id.c_0)).setChecked(false);
                ((RadioButton) findViewById(R.id.c_3)).setChecked(false);
                ((RadioButton) findViewById(R.id.c_2)).setChecked(false);
                ((RadioButton) findViewById(R.id.c_1)).setChecked(false);
                buttonView.setChecked(true);
            }
        }
    };

    /**
     * Disables the tapped view during the request and re-enables it on both success and error,
     * which blocks double taps.
     */
    public void buy(final View view) {
        view.setEnabled(false);
        HttpUtils.get("http://www.service-host.example/app/tool/show.php?type=" + URLEncoder.encode("BT卡密地址"), new HttpUtils.HttpCallback() {
            @Override
            public void onError(int status, String error) {
                view.setEnabled(true);
                MessageUtils.showToast(getActivity(),"购买失败！");
            }

            @Override
            public void onSuccess(String s) {
                view.setEnabled(true);
                if (((RadioButton) findViewById(R.id.c_0)).isChecked()) {
                    // Each plan's link is the text between its label and the next "|" in the
                    // response. If no plan is checked, nothing opens.
                    openUrl(StringUtils.substringBetween(s, "日卡卡密地址：", "|"));
                } else if (((RadioButton) findViewById(R.id.c_1)).isChecked())
                    openUrl(StringUtils.substringBetween(s, "一个月卡密地址：", "|"));
                else if (((RadioButton) findViewById(R.id.c_2)).isChecked())
                    openUrl(StringUtils.substringBetween(s, "八个月卡密地址：", "|"));
                else if (((RadioButton) findViewById(R.id.c_3)).isChecked())
                    openUrl(StringUtils.substringBetween(s, "永久卡密地址：", "|"));
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main6);
        loadingDialog = new LoadingDialog(getActivity(), R.style.Dialog);
        final Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // Users with a positive VIP time see renewal wording on the button.
        if (App.getUserInfo() != null && App.getUserInfo().getVipTime() > 0) {
            ((Button) findViewById(R.id.co)).setText("续费会员");
        }

        ((RadioButton) findViewById(R.id.c_0)).setOnCheckedChangeListener(checkListener);
        ((RadioButton) findViewById(R.id.c_1)).setOnCheckedChangeListener(checkListener);
        ((RadioButton) findViewById(R.id.c_2)).setOnCheckedChangeListener(checkListener);
        ((RadioButton) findViewById(R.id.c_3)).setOnCheckedChangeListener(checkListener);
    }

    /**
     * Requires a logged-in user, which sends the user to login otherwise, and a non-empty code
     * exactly 32 characters long before any request.
     */
    public void code(View v) {
        if (App.getUserInfo() == null) {
            MessageUtils.showToast(getActivity(), "请先登录或注册！");
            startActivity(new Intent(getActivity(), LoginActivity.class));
            return;
        }
        String code = ((EditText) findViewById(R.id.code)).getText().toString().trim();
        if (code.length() == 0) {
            MessageUtils.showToast(getActivity(), "请输入激活码");
            return;
        }
        if (code.length() != 32) {
            MessageUtils.showToast(getActivity(), "激活码格式错误！");
            return;
        }

        loadingDialog.show();

        Map<String, String> map = new HashMap<>();
        //签名：秒级时间戳加前后缀后取MD5
        String currentTime = String.valueOf(new Date().getTime()).substring(0, 10);
        // The server receives both the time and the lowercase MD5 of the fixed prefix, the time
        // and the fixed suffix.
        String sign = Md5Util.md5("SIGN_PREFIX_PLACEHOLDER" + currentTime + "SIGN_SUFFIX_PLACEHOLDER").toLowerCase();
        map.put("time", currentTime);
        map.put("sign", sign);

        // User, token and card go in the query string; time and sign are passed as the extra
        // parameter map.
        HttpUtils.getWithParams("http://service-host.example/app/bt/index.php?m=useCard&user=" + getLoginUser() + "&token=" + App.getUserInfo().getToken() + "&card=" + code, map, new HttpUtils.HttpCallback() {
            @Override
            public void onError(int status, String error) {
                loadingDialog.dismiss();
                MessageUtils.showToast(getActivity(), "激活码失败！");
            }

            @Override
            public void onSuccess(String s) {
                loadingDialog.dismiss();
                try {
                    JSONObject jsonObject = new JSONObject(s);
                    // Only ret 10000 counts as success. Any other ret shows the server's msg,
                    // URL-decoded as GBK.
                    if (jsonObject.getInt("ret") == 10000) {
                        JSONObject dataObject = jsonObject.getJSONObject("data");
                        // A null vipTime becomes 0 and a null vipTime2 becomes empty text. Both
                        // are stored on the cached user info.
                        long vipTime = dataObject.isNull("vipTime") ? 0 : dataObject.getLong("vipTime");
                        String vipTimeText = dataObject.isNull("vipTime2") ? "" : dataObject.getString("vipTime2");
                        App.getUserInfo().setVipTime(vipTime);
                        App.getUserInfo().setVipTimeText(vipTimeText);
                        MessageUtils.showToast(getActivity(), "续费成功，到期时间：" + vipTimeText);
                    } else {
                        try {
                            MessageUtils.showToast(getActivity(), URLDecoder.decode(jsonObject.getString("msg"), "GBK"));
                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                        }
                    }

                } catch (JSONException e) {
                    // A response that is not the expected JSON shows the parse error in a toast.
                    e.printStackTrace();
                    MessageUtils.showToast(getActivity(), "激活失败：" + e.toString());
                }
            }
        });
    }
}
