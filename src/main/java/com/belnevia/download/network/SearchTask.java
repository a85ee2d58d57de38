/*
 * Runs a keyword search against one of four web sources, chosen by searchType 1 to 4, and appends
 * each hit to the shared results list as a map with title, hash and size. load unpacks its
 * positional arguments into fields, starts the request for that source and installs pull-down and
 * pull-up listeners, each of which creates a new SearchTask. Every source's callback dismisses the
 * loading dialog and ends the layout's refresh and load-more states. On success it advances page
 * and parses the response, as HTML with Jsoup or as a JSON object wrapped in a jQuery(...) call.
 * It then shows the empty view only when results is still empty and tells the list adapter to
 * redraw. On error it sets page back to 0.
 */
package com.belnevia.download.network;

import android.util.Log;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.ListView;

import app.download.util.HttpUtils;
import app.download.util.StringUtils;

import com.belnevia.dowmload.R;
import com.belnevia.download.dialog.LoadingDialog;
import com.lcodecore.tkrefreshlayout.TwinklingRefreshLayout;
import com.lcodecore.tkrefreshlayout.RefreshListenerAdapter;

import dowmload.belnevia.com.ui.BaseActivity;

import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;
import org.json.JSONException;
import org.json.JSONObject;

public class SearchTask extends BaseTask<Object, Void> {

    BaseActivity activity;
    ListView listView;
    TwinklingRefreshLayout refreshLayout;
    /**
     * Owned by the caller and shared by every SearchTask made for the same search; each task
     * appends to it, and a pull-down clears it.
     */
    List<Map<String, String>> results;
    String keyword;
    int searchType;
    /**
     * Page number of the next request: load sets it one past its argument, success adds one and
     * error sets it back to 0.
     */
    int page;

    View emptyView;

    /**
     * Each search method puts a new dialog here; the callbacks dismiss whichever dialog the field
     * holds when they run.
     */
    LoadingDialog progressDialog;


    /**
     * Requests the results page for the current keyword and page. arg[0] must be the activity. The
     * single-argument URLEncoder.encode uses the platform default charset.
     */
    private void searchBturl(final Object[] arg) {
        progressDialog = new LoadingDialog((BaseActivity) arg[0], R.style.Dialog);
        progressDialog.show();

        emptyView.setVisibility(View.GONE);
        HttpUtils.get("https://www.bturl.cc/search/" + URLEncoder.encode(keyword) + "_click_" + page + ".html", new HttpUtils.HttpCallback() {

            @Override
            public void onError(int errorCode, String msg) {
                // Results from earlier pages stay on screen after a failed page; the empty view
                // appears only if nothing has been found at all.
                if (results.size() > 0) {
                    emptyView.setVisibility(View.GONE);
                } else {
                    emptyView.setVisibility(View.VISIBLE);
                }
                // After this, a pull-up passes page - 1 = -1 to load, which sets page back to 0
                // and requests page 0.
                page = 0;
                progressDialog.dismiss();
                refreshLayout.finishRefreshing();
                refreshLayout.finishLoadmore();
            }

            @Override
            public void onSuccess(String html) {
                Log.e("exce", html);
                progressDialog.dismiss();
                refreshLayout.finishRefreshing();
                refreshLayout.finishLoadmore();
                // page moves forward before parsing; if the page turns out to have no list, the
                // onError call below sets it back to 0.
                page++;

                Document document = Jsoup.parse(html);
                if (document.getElementsByClass("mlist").size() == 0) {
                        onError(0, "");
                    return;
                }
                // Only the li items of the first mlist container are read. Each item needs a T1
                // element, an anchor and at least two spans, or get throws
                // IndexOutOfBoundsException and the rest of the page is lost.
                Elements elements = document.getElementsByClass("mlist").get(0).getElementsByTag("li");

                for (int i = 0; i < elements.size(); i++) {
                    Element e = elements.get(i);

                    String title = e.getElementsByClass("T1").get(0).text();
                    String hash = StringUtils.extractHash(e.getElementsByTag("a").get(0).attr("href"));
                    String length = e.getElementsByTag("span").get(1).text();

                    Map<String, String> res = new HashMap<>();
                    res.put("title", title);
                    res.put("hash", hash);
                    res.put("size", length);
                    results.add(res);
                }


                if (results.size() > 0) {
                    emptyView.setVisibility(View.GONE);
                } else {
                    emptyView.setVisibility(View.VISIBLE);
                }

                // The list's adapter must be a BaseAdapter that draws from results; this call is
                // what makes the new rows appear.
                BaseAdapter adapter = (BaseAdapter) listView.getAdapter();
                adapter.notifyDataSetChanged();
            }
        });
    }
    /**
     * The response is parsed as JSON: the text between "jQuery(" and ");" must be an object whose
     * "data" object maps each hash, used as the key, to an object with title and size.
     */
    private void searchXhub(final Object[] arg) {
        progressDialog = new LoadingDialog((BaseActivity) arg[0], R.style.Dialog);

        emptyView.setVisibility(View.GONE);
        HttpUtils.get("http://api.xhub.cn/api.php?op=search_list&callback=jQuery&key=" + URLEncoder.encode(keyword) + "&page=" + page, new HttpUtils.HttpCallback() {

            @Override
            public void onError(int errorCode, String msg) {
                if (results.size() > 0) {
                    emptyView.setVisibility(View.GONE);
                } else {
                    emptyView.setVisibility(View.VISIBLE);
                }
                page = 0;
                progressDialog.dismiss();
                refreshLayout.finishRefreshing();
                refreshLayout.finishLoadmore();
            }

            @Override
            public void onSuccess(String html) {
                Log.e("exce", html);
                progressDialog.dismiss();
                refreshLayout.finishRefreshing();
                refreshLayout.finishLoadmore();
                page++;

                try {
                    JSONObject json = new JSONObject(StringUtils.substringBetween(html, "jQuery(", ");"));

                    // A response without data, or with JSON that cannot be parsed, goes to
                    // onError, which resets page to 0; the empty-view check and adapter refresh
                    // below still run afterwards.
                    if (json.has("data")) {
                        JSONObject data = json.getJSONObject("data");
                        Iterator<String> keys = data.keys();
                        while (keys.hasNext()) {
                            String k = keys.next();
                            JSONObject d = data.getJSONObject(k);
                            Map<String, String> res = new HashMap<>();
                            res.put("title", d.getString("title"));
                            res.put("hash", k);
                            res.put("size", d.getString("size"));
                            results.add(res);
                        }
                    } else {
                        onError(0, "");
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    onError(0, "");
                }


                if (results.size() > 0) {
                    emptyView.setVisibility(View.GONE);
                } else {
                    emptyView.setVisibility(View.VISIBLE);
                }

                BaseAdapter adapter = (BaseAdapter) listView.getAdapter();
                adapter.notifyDataSetChanged();
            }
        });
    }
    /**
     * Each matched item gives its title from the first anchor's title attribute, its hash from
     * that anchor's href and its size from its second b element.
     */
    private void searchBtrabbit(final Object[] arg) {
        progressDialog = new LoadingDialog((BaseActivity) arg[0], R.style.Dialog);

        emptyView.setVisibility(View.GONE);
        HttpUtils.get("https://www.btrabbit.biz/search/" + URLEncoder.encode(keyword) + "/default-" + page + ".html", new HttpUtils.HttpCallback() {

            @Override
            public void onError(int errorCode, String msg) {
                if (results.size() > 0) {
                    emptyView.setVisibility(View.GONE);
                } else {
                    emptyView.setVisibility(View.VISIBLE);
                }
                page = 0;
                progressDialog.dismiss();
                refreshLayout.finishRefreshing();
                refreshLayout.finishLoadmore();
            }

            @Override
            public void onSuccess(String html) {
                Log.e("exce", html);
                progressDialog.dismiss();
                refreshLayout.finishRefreshing();
                refreshLayout.finishLoadmore();
                page++;


                Document document = Jsoup.parse(html);
                if (document.getElementsByClass("search-item detail-width").size() == 0) {
                    onError(0, "");
                    return;
                }

                Elements elements = document.getElementsByClass("search-item detail-width");


                for (int i = 0; i < elements.size(); i++) {
                    Element e = elements.get(i);
                    String title = e.getElementsByTag("a").get(0).attr("title");
                    String hash = StringUtils.extractHash(e.getElementsByTag("a").get(0).attr("href"));
                    String length = e.getElementsByTag("b").get(1).text();

                    Map<String, String> res = new HashMap<>();
                    res.put("title", title);
                    res.put("hash", hash);
                    res.put("size", length);
                    results.add(res);
                }


                if (results.size() > 0) {
                    emptyView.setVisibility(View.GONE);
                } else {
                    emptyView.setVisibility(View.VISIBLE);
                }

                BaseAdapter adapter = (BaseAdapter) listView.getAdapter();
                adapter.notifyDataSetChanged();
            }
        });
    }
    /**
     * The page is parsed the same way as in searchBtrabbit; only the request path differs.
     */
    private void searchBtbook(final Object[] arg) {
        progressDialog = new LoadingDialog((BaseActivity) arg[0], R.style.Dialog);

        emptyView.setVisibility(View.GONE);
        HttpUtils.get("https://www.btbook.tv/search/" + URLEncoder.encode(keyword) + "/hits-" + page + ".html", new HttpUtils.HttpCallback() {

            @Override
            public void onError(int errorCode, String msg) {
                if (results.size() > 0) {
                    emptyView.setVisibility(View.GONE);
                } else {
                    emptyView.setVisibility(View.VISIBLE);
                }
                page = 0;
                progressDialog.dismiss();
                refreshLayout.finishRefreshing();
                refreshLayout.finishLoadmore();
            }

            @Override
            public void onSuccess(String html) {
                Log.e("exce", html);
                progressDialog.dismiss();
                refreshLayout.finishRefreshing();
                refreshLayout.finishLoadmore();
                page++;


                Document document = Jsoup.parse(html);
                if (document.getElementsByClass("search-item detail-width").size() == 0) {
                    onError(0, "");
                    return;
                }

                Elements elements = document.getElementsByClass("search-item detail-width");


                for (int i = 0; i < elements.size(); i++) {
                    Element e = elements.get(i);
                    String title = e.getElementsByTag("a").get(0).attr("title");
                    String hash = StringUtils.extractHash(e.getElementsByTag("a").get(0).attr("href"));
                    String length = e.getElementsByTag("b").get(1).text();

                    Map<String, String> res = new HashMap<>();
                    res.put("title", title);
                    res.put("hash", hash);
                    res.put("size", length);
                    results.add(res);
                }


                if (results.size() > 0) {
                    emptyView.setVisibility(View.GONE);
                } else {
                    emptyView.setVisibility(View.VISIBLE);
                }

                BaseAdapter adapter = (BaseAdapter) listView.getAdapter();
                adapter.notifyDataSetChanged();
            }
        });
    }

    // arg: activity, listView, refreshLayout, results, keyword, searchType, page, emptyView
    public Void load(final Object... arg) {
        // Each cast throws ClassCastException if the argument at that index has another type. A
        // searchType outside 1 to 4 starts no request, but the listeners are still installed.
        searchType = (int) arg[5];

        activity = (BaseActivity) arg[0];
        listView = (ListView) arg[1];
        refreshLayout = (TwinklingRefreshLayout) arg[2];
        results = (List<Map<String, String>>) arg[3];
        keyword = (String) arg[4];
        // arg[6] is the last page already shown, 0 for a fresh search, so a fresh search sets page
        // to 1.
        page = (int) arg[6] + 1;
        emptyView = (View) arg[7];
        // The search method chosen below replaces this dialog with its own.
        if (progressDialog == null) {
            progressDialog = new LoadingDialog(activity, R.style.Dialog);
        }

        if (searchType == 1) {
            searchBturl(arg);
        } else if (searchType == 2) {
            searchBtrabbit(arg);
        } else if (searchType == 3) {
            searchBtbook(arg);
        } else if (searchType == 4) {
            searchXhub(arg);
        }


        // The listeners are installed again on every load, so each new task replaces the previous
        // one. page already points past the page just shown: pull-up asks for the page after it,
        // pull-down clears the results and starts again at page 1.
        refreshLayout.setOnRefreshListener(new RefreshListenerAdapter() {
            @Override
            public void onRefresh(TwinklingRefreshLayout refreshLayout) {
                results.clear();
                // Passing 0 makes the new task request page 1 into the now empty list.
                new SearchTask().load(activity, listView, refreshLayout, results, keyword, searchType, 0, emptyView);
            }

            @Override
            public void onLoadMore(TwinklingRefreshLayout refreshLayout) {
                // load adds one back: after page 1 succeeds, page is 2, so this passes 1 and the
                // new task requests page 2.
                new SearchTask().load(activity, listView, refreshLayout, results, keyword, searchType, page - 1, emptyView);
            }
        });

        // load always returns null; the results arrive later through the HTTP callbacks.
        return null;
    }

}
