/*
 * Lets the user pick one of four type options and enter a search key, then returns both to the
 * caller as an activity result. checked restyles the four check views so only the tapped one is
 * highlighted, and records it. onCreate tags those views 1 to 4 so search can send the chosen tag
 * as typeViewId. The check button opens LoginActivity, Main6Activity or Main7Activity, depending
 * on the stored user and its vipTime.
 */
package dowmload.belnevia.com.ui;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import app.download.util.MessageUtils;
import app.download.util.StringUtils;

import com.belnevia.dowmload.R;
import com.belnevia.download.App;

public class Main3Activity extends BaseActivity
{
    /**
     * Starts as check1 and must always be one of the four tagged views, because search casts its
     * tag to int.
     */
    private View selectedCheck;

    public void back(View view)
    {
        finish();
    }

    /**
     * Resets all four options to white text on check_off, then gives v red text on check_on; v
     * must be one of the four tagged views.
     */
    public void checked(View v)
    {
        ((TextView) findViewById(R.id.check1)).setTextColor(Color.WHITE);
        ((TextView) findViewById(R.id.check1)).setBackgroundDrawable(getResources().getDrawable(R.drawable.check_off));
        ((TextView) findViewById(R.id.check2)).setTextColor(Color.WHITE);
        ((TextView) findViewById(R.id.check2)).setBackgroundDrawable(getResources().getDrawable(R.drawable.check_off));
        ((TextView) findViewById(R.id.check3)).setTextColor(Color.WHITE);
        ((TextView) findViewById(R.id.check3)).setBackgroundDrawable(getResources().getDrawable(R.drawable.check_off));
        ((TextView) findViewById(R.id.check4)).setTextColor(Color.WHITE);
        ((TextView) findViewById(R.id.check4)).setBackgroundDrawable(getResources().getDrawable(R.drawable.check_off));
        ((TextView) v).setTextColor(0xFFFF0000);
        ((TextView) v).setBackgroundDrawable(getResources().getDrawable(R.drawable.check_on));
        selectedCheck = v;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main3);
        // check1 is the default choice without calling checked, so its first look comes from the
        // layout alone.
        selectedCheck = findViewById(R.id.check1);
        findViewById(R.id.check1).setTag(1);
        findViewById(R.id.check2).setTag(2);
        findViewById(R.id.check3).setTag(3);
        findViewById(R.id.check4).setTag(4);

        // A nonzero "from" extra hides the choose section; without the extra the default 0 keeps
        // it visible.
        if (getIntent().getIntExtra("from", 0) != 0)
        {
            findViewById(R.id.choose).setVisibility(View.GONE);
        }

        findViewById(R.id.check).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // No stored user leads to LoginActivity, a vipTime of 0 leads to Main6Activity,
                // and any other user goes on to Main7Activity.
                if (App.getUserInfo() == null)
                {
                    MessageUtils.showToast(getActivity(), "请先登录或注册！");
                    startActivity(new Intent(getActivity(), LoginActivity.class));
                } else if (App.getUserInfo().getVipTime() == 0)
                {
                    MessageUtils.showToast(getActivity(), "请先激活会员！");
                    startActivity(new Intent(getActivity(), Main6Activity.class));
                } else
                {
                    startActivity(new Intent(getActivity(), Main7Activity.class));
                }
            }
        });
    }

    public void search(View view)
    {
        // The key is trimmed first, so input made only of spaces counts as empty and is rejected
        // below.
        String key = ((EditText) findViewById(R.id.search)).getText().toString().trim();
        if (TextUtils.isEmpty(key))
        {
            ((EditText) findViewById(R.id.search)).setError("请输入关键词");
            return;
        } else if (StringUtils.containsUnallowedKey(getActivity(), key))
        {
            ((EditText) findViewById(R.id.search)).setError("内容含有违规词");
            return;
        }
        Intent intent = new Intent();
        // The tag set in onCreate becomes the type, so choosing check3 sends typeViewId 3.
        intent.putExtra("typeViewId", (int) selectedCheck.getTag());
        intent.putExtra("key", key);
        // The caller gets RESULT_OK with the "typeViewId" and "key" extras only when both checks
        // above pass.
        setResult(RESULT_OK, intent);
        finish();
    }
}
