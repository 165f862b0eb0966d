/*
 * Shows the user's own comments in a pull-to-refresh list that can be pulled from both ends.
 * Pulling down reloads from offset 0 and replaces the list; pulling up asks for the next ten from
 * the current list size and appends them. Each request collects its response in the callback and
 * parses it only on finish. Every comment row also copies the user's avatar and nickname from the
 * response's "user" object. The adapter is built on the shared list field, so rows are added by
 * changing that list and calling notifyDataSetChanged.
 */
package com.obvanix.chali.activity.my;

import android.util.Log;
import com.obvanix.chali.utils.NameSpace;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.obvanix.chali.BaseActivity;
import com.obvanix.chali.R;
import com.obvanix.chali.adapter.my.MyPingLunAdapter;
import com.obvanix.chali.utils.StringUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xutils.common.Callback;
import org.xutils.http.RequestParams;
import org.xutils.x;

public class MyPingLun extends BaseActivity {

    private ImageView iv_left;
    private TextView tv_title;
    PullToRefreshListView pull_to_refresh_list;
    private ListView listView;
    /**
     * The one list the adapter shows; it is cleared on a successful reload from 0 and extended
     * after each load.
     */
    List<Map<String, Object>> list = new ArrayList<>();
    MyPingLunAdapter adapter;

    @Override
    protected void setView() {
        setContentView(R.layout.activity_my_ping_lun);
    }

    @Override
    protected void initView() {
        iv_left = (ImageView) findViewById(R.id.iv_left);
        tv_title = (TextView) findViewById(R.id.tv_title);
        tv_title.setText("我的评论");

        pull_to_refresh_list = (PullToRefreshListView) findViewById(R.id.pull_to_refresh_list);
        // BOTH turns on pull-down and pull-up, so the two callbacks below are both live.
        pull_to_refresh_list.setMode(PullToRefreshBase.Mode.BOTH);
    }

    @Override
    protected void initData() {
        pull_to_refresh_list.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
                wangLuo(0);
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
                // The current row count is the next offset; with 23 rows the request asks for
                // start 23 and end 33.
                wangLuo(list.size());
            }
        });
        listView = pull_to_refresh_list.getRefreshableView();
        adapter = new MyPingLunAdapter(list, this);
        listView.setAdapter(adapter);
        wangLuo(0);
        // Shows the refreshing indicator for the first load started on the line above.
        pull_to_refresh_list.setRefreshing(true);

    }

    @Override
    protected void initLister() {
        iv_left.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    /**
     * page is an item offset, not a page number: start is page and end is page+10, a window of
     * ten.
     */
    private void wangLuo(final int page) {
        RequestParams params = new RequestParams(NameSpace.MY_ASSESS);
        params.setCacheMaxAge(1000 * 60);
        params.addBodyParameter("phone", StringUtils.getPhone(this));
        params.addBodyParameter("token", StringUtils.getToken(this));
        params.addBodyParameter("start", "" + page);
        params.addBodyParameter("end", "" + (page + 10));
        x.http().post(params, new Callback.CacheCallback<String>() {
            private String response = null;
            private boolean hasError = false;

            @Override
            public boolean onCache(String result) {
                response = result;
                return false;
            }

            @Override
            public void onSuccess(String result) {
                if (result != null) {
                    response = result;
                }
            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                hasError = true;
                pull_to_refresh_list.onRefreshComplete();
                Toast.makeText(MyPingLun.this, "服务器繁忙，请稍后重试", Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onCancelled(Callback.CancelledException cex) {

            }

            @Override
            public void onFinished() {
                // hasError set in onError skips parsing here, since onError has already ended the
                // refresh and shown a toast.
                if (!hasError) {
                    if (response != null) {
                        Log.i("000000000000", response);
                        try {
                            JSONObject jsonObject = new JSONObject(response);
                            String status = jsonObject.getString("status");
                            String msg = jsonObject.getString("msg");
                            List<Map<String, Object>> mList = new ArrayList<Map<String, Object>>();
                            if (status.equals("1")) {
                                JSONObject user = new JSONObject(jsonObject.getString("user"));
                                JSONArray data = new JSONArray(jsonObject.getString("data"));
                                // The list is cleared only when a reload from 0 succeeds, so a
                                // failed pull-down leaves the old rows shown.
                                if (page == 0) {
                                    list.clear();
                                }
                                for (int i = 0; i < data.length(); i++) {
                                    // "data" holds arrays of comments; the two loops flatten them
                                    // into one row per comment.
                                    JSONArray jsonArray = new JSONArray(data.getString(i));
                                    for (int j = 0; j < jsonArray.length(); j++) {
                                        String hImg = user.getString("headimg");
                                        String name = user.getString("nickName");
                                        Map<String, Object> map = new HashMap<String, Object>();
                                        map.put("headimg", hImg);
                                        map.put("nickName", name);
                                        JSONObject pingLun = new JSONObject(jsonArray.getString(j));
                                        String url = pingLun.getString("image");
                                        // An empty or "null" image field becomes an empty
                                        // JSONArray, so the "image" key always holds a JSONArray.
                                        if (url == null || url.equals("") || url.equals("null")) {
                                            JSONArray jsonArray1 = new JSONArray();
                                            map.put("image", jsonArray1);
                                        } else {
                                            JSONArray jsonArray1 = new JSONArray(pingLun.getString("image"));
                                            map.put("image", jsonArray1);
                                        }
                                        map.put("img", pingLun.getString("img"));
                                        map.put("orderNumber", pingLun.getString("orderNumber"));
                                        map.put("ling", pingLun.getString("ling"));
                                        map.put("goodName", pingLun.getString("goodName"));
                                        map.put("goodsId", pingLun.getString("goodsId"));
                                        map.put("count", pingLun.getString("count"));
                                        map.put("comment", pingLun.getString("comment"));
                                        map.put("time", pingLun.getString("time"));
                                        map.put("properties", pingLun.getString("properties"));
                                        mList.add(map);
                                    }
                                }
                            } else if (status.equals("-1") || status.equals("-2")) {
                                // Statuses -1 and -2 mark the user as logged out and show the
                                // server's message.
                                StringUtils.setLoggedIn(MyPingLun.this, false);
                                Toast.makeText(MyPingLun.this, msg, Toast.LENGTH_SHORT).show();
                            } else {
                                Toast.makeText(MyPingLun.this, msg, Toast.LENGTH_SHORT).show();
                            }
                            // Ends the refresh for every status; mList is empty unless the status
                            // was "1", so only a success adds rows.
                            pull_to_refresh_list.onRefreshComplete();
                            list.addAll(mList);
                            adapter.notifyDataSetChanged();
                        } catch (JSONException e) {
                            e.printStackTrace();
                            // On bad JSON the refresh indicator is closed, but the rows added
                            // before the error are dropped because mList is never merged.
                            pull_to_refresh_list.onRefreshComplete();
                        }
                    }
                }
            }
        });
    }
}
