/*
 * Runs a combined login and registration screen. setupViews binds two forms inside one parent, and
 * onTran slides between them. The login and reg handlers clean and validate their form, store the
 * entered name and password with saveString, then call expandAndSubmit. That method squeezes the
 * clicked button with margins and a horizontal scale until the progress view fits, swaps the two
 * views and calls submitAuth once. submitAuth sends a timestamped, signed GET request; both
 * callbacks restore the button through hideAfterScale, and a response whose ret is 10000 stores a
 * UserInfo in App and closes the activity with a result code.
 */
package dowmload.belnevia.com.ui;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.AutoCompleteTextView;

import app.download.util.HttpUtils;
import app.download.util.Md5Util;
import app.download.util.MessageUtils;
import app.download.util.StringUtils;
import app.download.util.SystemUtils;

import com.belnevia.dowmload.R;
import com.belnevia.download.App;
import com.belnevia.download.animation.PanelAnimator;
import com.belnevia.download.model.UserInfo;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends BaseActivity
{

    /**
     * Bound in setupViews and null until onCreate has run it; parentView hosts the two panels that
     * onTran animates between.
     */
    View parentView;
    View loginView;
    View regView;
    /**
     * These four inputs are rewritten by trimInputs before every submit, so validation and the
     * saved values both see the cleaned text.
     */
    AutoCompleteTextView loginUserInput;
    AutoCompleteTextView loginPassInput;
    AutoCompleteTextView regUserInput;
    AutoCompleteTextView regPassInput;

    /**
     * 返回按钮
     */
    public void back(View view)
    {
        finish();
    }

    /**
     * 初始化view
     */
    @Override
    public void setupViews()
    {
        parentView = findViewById(R.id.parent);
        loginView = findViewById(R.id.login);
        regView = findViewById(R.id.reg);
        loginPassInput = (AutoCompleteTextView) findViewById(R.id.login_pass);
        loginUserInput = (AutoCompleteTextView) findViewById(R.id.login_user);
        regUserInput = (AutoCompleteTextView) findViewById(R.id.reg_user);
        regPassInput = (AutoCompleteTextView) findViewById(R.id.reg_pass);
    }

    /**
     * 登录事件
     */
    public void login(View loginBtnView)
    {
        // All four fields are cleaned here, not only the login pair, so any text left in the
        // registration form is rewritten too.
        trimInputs();
        if (!validateLoginForm())
        {
            return;
        }
        // The name and password are stored before the request is sent, so they are kept even when
        // the request or the check fails.
        saveString("login_user", loginUserInput.getText().toString());
        saveString("login_pass", loginPassInput.getText().toString());
        // The tapped button is the view that gets squeezed away, and login_progress is the view
        // that replaces it.
        expandAndSubmit(loginBtnView, findViewById(R.id.login_progress), "login", "登录");
    }

    /**
     * 界面初始化
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        // setupViews must come after setContentView, because findViewById only finds views in the
        // inflated layout; called earlier, every field would stay null.
        setupViews();
    }

    /**
     * Shared by both forms: submitAuth sets it, and both HTTP callbacks clear it, so a second tap
     * while a request is running is ignored.
     */
    boolean requesting = false;

    /**
     * 提交登录注册验证
     */
    private void submitAuth(final View formView, final View progressView, final String action,
                            final String message)
    {
        if (requesting)
        {
            return;
        }
        // Set before the request is built, so a second call that arrives before any callback
        // returns early at the check above.
        requesting = true;
        Map<String, String> params = new HashMap<>();
        // Keeps the first ten digits of the millisecond clock; for example 1234567890123 becomes
        // "1234567890", the time in whole seconds.
        String apiTime = String
                .valueOf(new Date().getTime())
                .substring(0, 10);
        // The sign is the lowercase MD5 hex of the salted apiTime, and it is sent next to that
        // same time value, so both must come from one apiTime.
        String sign = Md5Util
                .md5("SIGN_SALT_PREFIX" + apiTime + "SIGN_SALT_SUFFIX")
                .toLowerCase();
        params.put("time", apiTime);
        params.put("sign", sign);
        // The device id is sent only as its MD5 hash.
        String device = Md5Util.md5(SystemUtils.getDeviceId(getActivity()));
        // action is "login" or "reg" and picks the server operation; time and sign travel in
        // params, and the other values are put straight into the query string.
        HttpUtils.getWithParams("https://api.example/service/index.php?m=" +
                        action + "&user=" + getLoginUser() + "&pass=" + getLoginPass() +
                        "&device=" + device, params,
                new HttpUtils.HttpCallback()
                {
                    @Override
                    public void onError(int code, String error)
                    {
                        // The flag is cleared and the form restored before the toast, so the user
                        // can submit again right after a failure.
                        requesting = false;
                        hideAfterScale(formView, progressView);
                        MessageUtils.showToast(getActivity(), message + "失败：" + error);
                        Log.e("appdev", "error:" + error);
                    }

                    @Override
                    public void onSuccess(String content)
                    {
                        // The flag is reset and the button restored first, so a parse error below
                        // still leaves the form ready to use.
                        requesting = false;
                        hideAfterScale(formView, progressView);
                        try
                        {
                            JSONObject object = new JSONObject(content);
                            // Every parsed response has its msg URL-decoded as GBK and shown,
                            // whatever its ret value.
                            MessageUtils.showToast(getActivity(), URLDecoder.decode(object.getString("msg"), "GBK"));
                            // Only ret 10000 stores the user and closes the screen; any other
                            // value leaves the restored form open for another try.
                            if (object.getInt("ret") == 10000)
                            {
                                JSONObject userInfo = object.getJSONObject("data");
                                // A missing or null vipTime gives 0 and a missing vipTime2 gives
                                // ""; the isNull check on vipTime is also passed on as its own
                                // argument.
                                long vip = !userInfo.isNull("vipTime") ?
                                        userInfo.getLong("vipTime") : 0;
                                String vipTime = !userInfo.isNull("vipTime2") ?
                                        userInfo.getString("vipTime2"): "";
                                App.setUserInfo(
                                    new UserInfo(getLoginUser(), getLoginPass(),
                                                      userInfo.getString("token"),
                                                      userInfo.isNull("vipTime"),
                                                      vip,
                                                      vipTime)
                                );
                                // The caller gets result code 14275 before the activity finishes.
                                setResult(14275);
                                finish();
                            }
                        } catch (JSONException e)
                        {
                            // Reached when the body is not JSON or a required key such as msg,
                            // ret, data or token is missing; the exception text goes into the
                            // failure toast.
                            e.printStackTrace();
                            MessageUtils.showToast(getActivity(), message + "失败：" + e.toString());
                        } catch (UnsupportedEncodingException e)
                        {
                            e.printStackTrace();
                        }
                    }
                });
    }

    /**
     * 进度条事件
     */
    private void expandAndSubmit(final View formView, final View progressView, final String action,
                                 final String message)
    {
        final AnimatorSet set = new AnimatorSet();
        // The width is read once when the animation starts, and every later frame measures the
        // shrinking form against this starting width.
        final int width = formView.getWidth();
        ValueAnimator moveAnim = ValueAnimator.ofFloat(0f, width);
        // Runs together with moveAnim for the same 1000 ms, halving the horizontal scale while the
        // margins grow.
        ObjectAnimator scaleAnim = ObjectAnimator.ofFloat(formView, "scaleX", 1f, .5f);
        moveAnim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener()
        {
            @Override
            public void onAnimationUpdate(ValueAnimator animation)
            {
                float value = (float) animation.getAnimatedValue();
                ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) formView.getLayoutParams();
                // Both margins grow by the same amount, so the form keeps about width − 2·value
                // pixels of room, shrinking evenly from both sides.
                lp.leftMargin = lp.rightMargin = (int) value;
                formView.setLayoutParams(lp);
                // Example: with width 600 and a 100-pixel progress view, the test passes once 600
                // − 2·value ≤ 100, that is at value 250, well before the margin reaches 600.
                if (progressView.getWidth() >= (width - value * 2f))
                {
                    formView.setVisibility(View.GONE);
                    progressView.setVisibility(View.VISIBLE);
                    submitAuth(formView, progressView, action, message);
                    // Removing this listener and cancelling the set stops any later frame from
                    // passing the test again, so submitAuth runs once per tap.
                    animation.removeUpdateListener(this);
                    set.cancel();
                }
            }
        });
        set.setDuration(1000);
        set.setInterpolator(new AccelerateDecelerateInterpolator());
        set.playTogether(moveAnim, scaleAnim);
        set.start();
        // Every callback here is empty.
        set.addListener(new Animator.AnimatorListener()
        {
            public void onAnimationStart(Animator animator)
            {
            }

            public void onAnimationRepeat(Animator animator)
            {
            }

            public void onAnimationEnd(Animator animator)
            {
            }

            public void onAnimationCancel(Animator animator)
            {
            }
        });
    }

    /**
     * 删除空格
     */
    private void trimInputs()
    {
        // Each field goes through StringUtils.stripNonAlphanumeric and then trim, and the result
        // is written back so the user sees the cleaned value.
        loginPassInput.setText(StringUtils.stripNonAlphanumeric(loginPassInput.getText()
                                                                    .toString()).trim());
        regPassInput.setText(StringUtils.stripNonAlphanumeric(regPassInput.getText()
                                                                  .toString()).trim());
        loginUserInput.setText(StringUtils.stripNonAlphanumeric(loginUserInput.getText()
                                                                    .toString()).trim());
        regUserInput.setText(StringUtils.stripNonAlphanumeric(regUserInput.getText()
                                                                  .toString()).trim());
    }

    /**
     * 检查注册进度，并验证登录输入框的账号密码字符串规则
     */
    private boolean validateLoginForm()
    {
        // A visible reg_progress means a registration request is running, so login is refused
        // until hideAfterScale hides that view.
        if (findViewById(R.id.reg_progress).getVisibility() == View.VISIBLE)
        {
            MessageUtils.showToast(getActivity(), "正在注册");
            return false;
        }
        if (TextUtils.isEmpty(loginUserInput.getText().toString()))
        {
            loginUserInput.setError("用户名不能为空");
            return false;
        }
        if (TextUtils.isEmpty(loginPassInput.getText().toString()))
        {
            loginPassInput.setError("密码不能为空");
            return false;
        }
        // Names must be 6 to 12 characters long: "user1" (5) and a 13-character name both fail,
        // and "user12" passes.
        if (loginUserInput.getText().toString().trim().length() > 12 ||
            loginUserInput.getText().toString().trim().length() < 6)
        {
            loginUserInput.setError("用户名只能由数字和字母组成，且不能大于12位，少于6位");
            return false;
        }
        // Passwords must be 6 to 16 characters long, the same lower limit as names but a higher
        // upper one.
        if (loginPassInput.getText().toString().trim().length() > 16 ||
            loginPassInput.getText().toString().trim().length() < 6)
        {
            loginPassInput.setError("只能由数字和字母组成，且不能大于16位，少于6位");
            return false;
        }
        return true;
    }

    /**
     * 检查登录进度，并验证注册输入框的账号密码字符串规则
     */
    private boolean validateRegisterForm()
    {
        // Mirrors validateLoginForm: registration is refused while the login progress view is
        // showing.
        if (findViewById(R.id.login_progress).getVisibility() == View.VISIBLE)
        {
            MessageUtils.showToast(getActivity(), "正在登录");
            return false;
        }
        if (TextUtils.isEmpty(regUserInput.getText().toString()))
        {
            regUserInput.setError("用户名不能为空");
            return false;
        }
        if (TextUtils.isEmpty(regPassInput.getText().toString()))
        {
            regPassInput.setError("密码不能为空");
            return false;
        }
        if (regUserInput.getText().toString().trim().length() > 12 ||
            regUserInput.getText().toString().trim().length() < 6)
        {
            regUserInput.setError("用户名只能由数字和字母组成，且不能大于12位，少于6位");
            return false;
        }
        // The same 6 to 16 character limit as the login password.
        if (regPassInput.getText().toString().trim().length() > 16 ||
            regPassInput.getText().toString().trim().length() < 6)
        {
            regPassInput.setError("只能由数字和字母组成，且不能大于16位，少于6位");
            return false;
        }
        return true;
    }

    /**
     * 恢复表单并隐藏进度条
     */
    private void hideAfterScale(final View formView, final View progressView)
    {
        // Clears the margins that expandAndSubmit grew, then scales the form back from 0.5 to 1
        // over 100 ms.
        ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) formView.getLayoutParams();
        lp.leftMargin = lp.rightMargin = 0;
        formView.setLayoutParams(lp);
        formView.setVisibility(View.VISIBLE);
        ObjectAnimator scaleAnim = ObjectAnimator.ofFloat(formView, "scaleX", .5f, 1f);
        scaleAnim.setDuration(100);
        scaleAnim.setInterpolator(new AccelerateDecelerateInterpolator());
        scaleAnim.addListener(new AnimatorListenerAdapter()
        {
            @Override
            public void onAnimationEnd(Animator animation)
            {
                // The progress view is hidden only when the scale-up ends, so the form and the
                // progress view are both on screen for those 100 ms.
                progressView.setVisibility(View.GONE);
            }
        });
        scaleAnim.start();
    }

    /**
     * 动画效果
     */
    public void onTran(View moveNext)
    {
        PanelAnimator.PanelAnimatorBuilder panelAnimator
                = new PanelAnimator.PanelAnimatorBuilder(this).setParent(parentView);
        // Only the q_l button moves from login to registration; a tap from any other view id moves
        // from registration back to login.
        if (moveNext.getId() == R.id.q_l)
        {
            panelAnimator.setFromView(loginView).setToView(regView).build().start();
        } else
        {
            panelAnimator.setFromView(regView).setToView(loginView).build().start();
        }
    }

    /**
     * 注册按钮
     */
    public void reg(View v)
    {
        trimInputs();
        if (!validateRegisterForm())
        {
            return;
        }
        // Registration stores its values under the same login_user and login_pass keys, so those
        // keys hold whichever form was submitted last.
        saveString("login_user", regUserInput.getText().toString());
        saveString("login_pass", regPassInput.getText().toString());
        expandAndSubmit(v, findViewById(R.id.reg_progress), "reg", "注册");
    }
}
