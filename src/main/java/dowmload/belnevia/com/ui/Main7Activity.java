/*
 * Search screen. The keyword from the search field goes to a remote search API, and the results
 * are parsed into title/hash/index/size maps in a shared list that the inner adapter renders. A
 * pull-to-refresh layout re-runs or extends the search. The page field holds the next page to
 * fetch: a new search or a refresh resets it to 1 and clears the list, and each successful
 * response increments it, so load-more appends the following page. Tapping a result needs a
 * logged-in user; it asks the API to resolve that entry and opens FullscreenActivity with the
 * returned url and cookie.
 */
package dowmload.belnevia.com.ui;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.ScaleAnimation;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import app.download.util.HttpUtils;
import app.download.util.Md5Util;
import app.download.util.MessageUtils;
import app.download.util.StringUtils;

import com.belnevia.dowmload.R;
import com.belnevia.download.App;
import com.belnevia.download.dialog.LoadingDialog;
import com.lcodecore.tkrefreshlayout.TwinklingRefreshLayout;
import com.lcodecore.tkrefreshlayout.RefreshListenerAdapter;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Main7Activity extends BaseActivity {

    /**
     * Stays 0 only until the first search or refresh sets it to 1.
     */
    private int page = 0;
    /**
     * Shared by the request callbacks and the adapter. Each change is followed by
     * notifyDataSetChanged.
     */
    private List<Map<String, String>> results = new ArrayList<>();
    private ListView listView;
    private TwinklingRefreshLayout refreshLayout;
    /**
     * Kept so that refresh and load-more repeat the last search.
     */
    private String keyword = "";

    /**
     * Opens a new loading dialog on each call, replacing the field. Both callbacks dismiss it and
     * end whichever refresh or load-more animation is running.
     */
    private void requestResults(String keyword, int p) {
        this.progressDialog = new LoadingDialog(getActivity(), R.style.Dialog);
        progressDialog.show();
        HashMap<String, String> params = new HashMap<>();
        // Request signature: MD5 of the salted timestamp in seconds
        String time = String.valueOf(new Date().getTime()).substring(0, 10);
        // For a millisecond clock such as 1234567890123, the 10-digit prefix is 1234567890. That
        // same string is both hashed and sent as time, and the digest is lowercased.
        String sign = Md5Util.md5("SIGN_PREFIX_PLACEHOLDER" + time + "SIGN_SUFFIX_PLACEHOLDER").toLowerCase();
        params.put("time", time);
        params.put("sign", sign);
        // The keyword is URL-encoded because it can hold spaces or non-ASCII text. time and sign
        // travel as extra parameters.
        HttpUtils.getWithParams("http://www.api-host.example/api/bt/?m=so&k=" + URLEncoder.encode(keyword) + "&p=" + p, params, new HttpUtils.HttpCallback() {
            @Override
            public void onError(int state, String msg) {
                progressDialog.dismiss();
                refreshLayout.finishRefreshing();
                refreshLayout.finishLoadmore();
                MessageUtils.showToast(getActivity(), "搜索失败！");
            }

            @Override
            public void onSuccess(String result) {
                progressDialog.dismiss();
                refreshLayout.finishRefreshing();
                refreshLayout.finishLoadmore();
                // Incremented before parsing, so a page whose body fails to parse still counts as
                // fetched.
                page++;
                try {
                    JSONObject jsonObject = new JSONObject(result);
                    // A response without btinfo throws JSONException and is handled as an error.
                    JSONArray array = jsonObject.getJSONArray("btinfo");
                    for (int i = 0; i < array.length(); i++) {
                        JSONObject object = array.getJSONObject(i);
                        Map<String, String> m = new HashMap<>();
                        m.put("title", object.getString("name"));
                        // Each hash value holds two parts split on "/". For example, "abc/2" gives
                        // hash "abc" and index "2".
                        m.put("hash", object.getString("hash").split("/")[0]);
                        m.put("index", object.getString("hash").split("/")[1]);
                        m.put("size", object.getString("size"));
                        results.add(m);
                    }
                    ((SearchResultAdapter) listView.getAdapter()).notifyDataSetChanged();
                } catch (JSONException e) {
                    e.printStackTrace();
                    // Reuses the error path to dismiss the dialog again, stop the refresh
                    // animations and show the failure toast.
                    onError(0, "");
                }
            }
        });
    }

    /**
     * Bound from the layout's onClick.
     */
    public void back(View view) {
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main7);
        // Created here so the field is non-null before any request; each request later replaces
        // it.
        progressDialog = new LoadingDialog(getActivity(), R.style.Dialog);
        listView = (ListView) findViewById(R.id.list);
        refreshLayout = (TwinklingRefreshLayout) findViewById(R.id.refresh);
        listView.setDividerHeight(0);
        // The adapter reads results directly, and the casts elsewhere rely on it being a
        // SearchResultAdapter.
        listView.setAdapter(new SearchResultAdapter());
        refreshLayout.setOnRefreshListener(new RefreshListenerAdapter() {
            @Override
            public void onRefresh(final TwinklingRefreshLayout refreshLayout) {
                // Refresh restarts at page 1 with an empty list, the same as a new search.
                page = 1;
                results.clear();
                ((SearchResultAdapter) listView.getAdapter()).notifyDataSetChanged();
                requestResults(keyword, page);
            }

            @Override
            public void onLoadMore(final TwinklingRefreshLayout refreshLayout) {
                // Uses the page left by the last successful response, so after page 1 loads this
                // asks for page 2.
                requestResults(keyword, page);
            }
        });
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
                // Without a user, the tap opens LoginActivity and sends no request.
                if (App.getUserInfo() == null) {
                    MessageUtils.showToast(getActivity(), "请先登录或注册！");
                    startActivity(new Intent(getActivity(), LoginActivity.class));
                    return;
                }
                progressDialog = new LoadingDialog(getActivity(), R.style.Dialog);
                progressDialog.show();
                HashMap<String, String> params = new HashMap<>();
                String time = String.valueOf(new Date().getTime()).substring(0, 10);
                String sign = Md5Util.md5("SIGN_PREFIX_PLACEHOLDER" + time + "SIGN_SUFFIX_PLACEHOLDER").toLowerCase();
                params.put("time", time);
                params.put("sign", sign);
                // hash and index come from the tapped row, the user from saved preferences, and
                // the token from the in-memory user info.
                HttpUtils.getWithParams("http://www.api-host.example/api/bt/?m=jx&user=" + getLoginUser() + "&token=" + App.getUserInfo().getToken() + "&hash=" + results.get(position).get("hash") + "&index=" + results.get(position).get("index"), params, new HttpUtils.HttpCallback() {
                    @Override
                    public void onError(int state, String msg) {
                        progressDialog.dismiss();
                        MessageUtils.showToast(getActivity(), "解析失败！");
                    }

                    @Override
                    public void onSuccess(String result) {
                        progressDialog.dismiss();
                        try {
                            JSONObject jsonObject = new JSONObject(result);
                            // Only ret 10000 counts as success; any other code leads to the
                            // failure toast.
                            if (jsonObject.getInt("ret") == 10000) {
                                Intent intent = new Intent(getActivity(), FullscreenActivity.class);
                                intent.putExtra("url", jsonObject.getJSONObject("data").getString("url"));
                                intent.putExtra("title", results.get(position).get("title"));
                                intent.putExtra("from", 1);
                                // url and cookie both come from data, and a missing one throws and
                                // ends in the failure toast.
                                intent.putExtra("cookie", jsonObject.getJSONObject("data").getString("cookie"));
                                startActivity(intent);
                            } else {
                                onError(0, "");
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            onError(0, "");
                        }
                    }
                });
            }
        });
    }

    LoadingDialog progressDialog;

    public void search(View view) {
        // The input is trimmed first, so whitespace-only input counts as empty.
        keyword = ((EditText) findViewById(R.id.search)).getText().toString().trim();
        // An empty keyword, or one flagged by StringUtils.containsUnallowedKey, shows an error on
        // the field and sends no request.
        if (TextUtils.isEmpty(keyword)) {
            ((EditText) findViewById(R.id.search)).setError("请输入关键词");
            return;
        } else if (StringUtils.containsUnallowedKey(getActivity(), keyword)) {
            ((EditText) findViewById(R.id.search)).setError("内容含有违规词");
            return;
        }
        // Same reset as refresh: page 1, a cleared list, then a new request.
        page = 1;
        results.clear();
        ((SearchResultAdapter) listView.getAdapter()).notifyDataSetChanged();
        requestResults(keyword, page);
    }

    class SearchResultAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return results.size();
        }

        @Override
        public Object getItem(int position) {
            // Returns null; the click handler reads results by position instead.
            return null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            // Rows are reused, and only the title and size are set again for each position.
            if (convertView == null) {
                convertView = View.inflate(getActivity(), R.layout.list_item2, null);
            }
            TextView title = (TextView) convertView.findViewById(R.id.title);
            TextView size = (TextView) convertView.findViewById(R.id.size);
            title.setText(results.get(position).get("title"));
            size.setText(results.get(position).get("size"));
            // Each time a row is bound, including reused rows, it grows from scale 0 to full size
            // over 300 ms, about the view's top-left corner at pixel point 0,0.
            ScaleAnimation scaleAnimation = new ScaleAnimation(0.f, 1.f, 0.f, 1.f, 0, 0);
            scaleAnimation.setDuration(300);
            convertView.startAnimation(scaleAnimation);
            return convertView;
        }
    }
}
