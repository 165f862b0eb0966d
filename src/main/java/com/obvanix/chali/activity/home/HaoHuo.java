/*
 * Shows a paged, pull-to-refresh list of goods loaded from the GOOD_GOODS endpoint and opens
 * HaoHuoDetails for a tapped row. Pulling down calls haoHuo with 0, and pulling up calls it with
 * the current list size. Each response's rows are appended to the shared list field, which the
 * adapter reads, so the adapter must stay built over that same list instance. Old rows are cleared
 * only when a successful reload response arrives.
 */
package com.obvanix.chali.activity.home;

import android.content.Intent;
import com.obvanix.chali.utils.NameSpace;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.obvanix.chali.BaseActivity;
import com.obvanix.chali.R;
import com.obvanix.chali.adapter.Home.HaoHuoAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xutils.http.RequestParams;
import org.xutils.x;

public class HaoHuo extends BaseActivity implements View.OnClickListener{
    private ImageView iv_left, iv_right;
    private TextView tv_right, tv_title;
    private PullToRefreshListView lv_show;
    private ListView listView;
    private HaoHuoAdapter adapter;
    /**
     * Shared backing store for the adapter. Each map holds the keys img, goodsId, count, title and
     * gid, copied from one response item. It is changed in place rather than replaced, because the
     * adapter holds this exact instance.
     */
    private List<Map<String, String>> list = new ArrayList<Map<String, String>>();
    private int page;
    @Override
    protected void setView() {
        setContentView(R.layout.activity_hao_huo);
    }

    @Override
    protected void initView() {
        iv_left = (ImageView) findViewById(R.id.iv_left);
        iv_right = (ImageView) findViewById(R.id.iv_right);
        tv_right = (TextView) findViewById(R.id.tv_right);
        tv_title = (TextView) findViewById(R.id.tv_title);
        tv_title.setText("有好货");
        lv_show = (PullToRefreshListView) findViewById(R.id.lv_show);
        // BOTH turns on two gestures: pull-down reloads from offset 0, and pull-up loads the next
        // block.
        lv_show.setMode(PullToRefreshBase.Mode.BOTH);
    }

    @Override
    protected void initData() {
        lv_show.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
                // A start offset of 0 marks a reload, and haoHuo clears the old rows only in this
                // case.
                haoHuo(0);
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
                // Uses the number of rows already loaded as the next start offset; for example,
                // with 10 rows loaded it requests start 10 and end 20.
                haoHuo(list.size());
            }
        });
        listView = lv_show.getRefreshableView();
        adapter = new HaoHuoAdapter(list, HaoHuo.this);
        lv_show.setAdapter(adapter);
        // Enters the refreshing state without scrolling, which triggers the listener. The list is
        // still empty here, so either callback passes 0 and the first page is loaded.
        lv_show.setRefreshing(false);
    }

    @Override
    protected void initLister() {
        iv_left.setOnClickListener(this);
        iv_right.setOnClickListener(this);
        // Clicked positions are shifted by one relative to list, so position 1 maps to index 0.
        // Both ids are forwarded, and gid is the one used for liking.
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                //               商品id  点赞用
                startActivity(new Intent(HaoHuo.this, HaoHuoDetails.class)
                        .putExtra("gid", list.get(position - 1).get("gid"))
                        .putExtra("goodsId", list.get(position - 1).get("goodsId")));
            }
        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_left:
                finish();
                break;
        }
    }

    /**
     * Posts start=size and end=size+10, so each call asks for the block of up to ten rows after
     * those already held; size 0 sends 0 and 10. Results are merged in onFinished, which runs
     * after either outcome.
     */
    private void haoHuo(final int size) {
        // 有好货的列表
        RequestParams params = new RequestParams(NameSpace.GOOD_GOODS);
        // Cached responses count as fresh for 1000 * 60 = 60,000 ms, which is one minute.
        params.setCacheMaxAge(1000 * 60);
        params.addBodyParameter("start", "" + size);
        params.addBodyParameter("end", "" + (size + 10));
        x.http().post(params, new org.xutils.common.Callback.CacheCallback<String>() {
            private String response = null;
            private boolean hasError = false;
            @Override
            public boolean onCache(String s) {
                response = s;
                // Returning false lets the network request continue. The cached body stays in
                // response and is parsed only if onSuccess does not replace it.
                return false;
            }

            @Override
            public void onSuccess(String s) {
                if (s != null) {
                    response = s;
                }
            }

            @Override
            public void onError(Throwable throwable, boolean b) {
                hasError = true;
                Toast.makeText(HaoHuo.this, "服务器繁忙，请稍后重试", Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onCancelled(CancelledException e) {

            }

            @Override
            public void onFinished() {
                // Stops the refresh indicator whatever the outcome, before any parsing.
                lv_show.onRefreshComplete();
                Log.i("0000000", String.valueOf(response));
                // Parses only when no error was reported and either the network or the cache
                // supplied a body.
                if (hasError == false && response != null) {
                    try {
                        JSONObject jsonObject = new JSONObject(response);
                        String status = jsonObject.getString("status");
                        String msg = jsonObject.getString("msg");
                        List<Map<String, String>> mapList = new ArrayList<Map<String, String>>();
                        if (status.equals("1")) {
                            JSONArray array = new JSONArray(jsonObject.getString("data"));
                            // The old rows are cleared only for a reload and only after status 1,
                            // so a failed reload leaves the previous rows showing.
                            if(size == 0){
                                list.clear();
                            }
                            for (int i = 0; i < array.length(); i++) {
                                Map<String, String> map = new HashMap<String, String>();
                                JSONObject object = new JSONObject(array.getString(i));
                                map.put("img", object.getString("image"));
                                map.put("goodsId", object.getString("goodsId"));
                                map.put("count", object.getString("count"));
                                map.put("title", object.getString("title"));
                                map.put("gid", object.getString("gid"));     // 点赞用
                                mapList.add(map);
                            }
                        } else {
                            Toast.makeText(HaoHuo.this, msg, Toast.LENGTH_SHORT).show();
                        }
                        // When status is not 1, mapList is empty and nothing is added, but the
                        // adapter is still notified.
                        list.addAll(mapList);
                        adapter.notifyDataSetChanged();
                    } catch (JSONException e) {
                        // A missing key in any item aborts before addAll, so none of that
                        // response's rows are shown.
                        e.printStackTrace();
                    }
                }
            }
        });
    }
}
