/*
 * Shows the wallet balance and a paged history of records taken from USER_MONEY, in a
 * pull-to-refresh list. wangluo(size) asks for the window from size to size+10. Pulling down
 * clears the list and reloads from 0, and pulling up asks for the next window starting at the
 * current count. Every reply also updates the balance text, and status "-1" or "-2" marks the user
 * as logged out. The text buttons open ChongJinE for recharge and TiXian for withdrawal.
 */
package com.obvanix.chali.activity.my.wallet;

import android.content.Intent;
import com.obvanix.chali.utils.NameSpace;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.obvanix.chali.BaseActivity;
import com.obvanix.chali.R;
import com.obvanix.chali.adapter.my.JiFenAdapter;
import com.obvanix.chali.utils.MyDialog;
import com.obvanix.chali.utils.StringUtils;
import com.obvanix.chali.view.CircleImageView;
import com.squareup.picasso.Picasso;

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

public class MyWalletActivity extends BaseActivity implements View.OnClickListener {
    private PullToRefreshListView lv_show;
    private CircleImageView civ_qq;
    private ImageView iv_back;
    JiFenAdapter adapter;
    /**
     * Backs the adapter and grows by one page per pull-up. Its size is the offset of the next
     * request.
     */
    List<Map<String, String>> list = new ArrayList<>();
    private ListView listView;
    private TextView tv_num, tv_ka, tv_chong, tv_ti_xian;

    @Override
    protected void setView() {
        setContentView(R.layout.activity_my_wallet);
    }

    @Override
    protected void initView() {
        iv_back = (ImageView) findViewById(R.id.iv_back);
        civ_qq = (CircleImageView) findViewById(R.id.civ_qq);
        tv_num = (TextView) findViewById(R.id.tv_num);
        lv_show = (PullToRefreshListView) findViewById(R.id.lv_show);
        // BOTH turns on pull-down and pull-up, mapped to the two refresh callbacks below.
        lv_show.setMode(PullToRefreshBase.Mode.BOTH);
        tv_chong = (TextView) findViewById(R.id.tv_chong);
        tv_ti_xian = (TextView) findViewById(R.id.tv_ti_xian);
        MyDialog.showDiaLog(MyWalletActivity.this);
        // The avatar URL comes from the "user" preferences under "headimg". The loadingerr
        // drawable is shown if loading fails.
        Picasso.with(MyWalletActivity.this).load(getSharedPreferences("user", MODE_PRIVATE).getString("headimg", null)).error(R.drawable.loadingerr).into(civ_qq);
        // The list is still empty here, so this first request asks for start 0, end 10.
        wangluo(list.size());
    }

    @Override
    protected void initData() {
        lv_show.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
                // Clearing first makes the list show as empty while the first page reloads.
                list.clear();
                adapter.notifyDataSetChanged();
                wangluo(0);
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
                // Continues from the current count. For example, with 10 records loaded this asks
                // for start 10, end 20.
                wangluo(list.size());
            }
        });
        listView = lv_show.getRefreshableView();
        adapter = new JiFenAdapter(list, this,2);
        listView.setAdapter(adapter);
        lv_show.setRefreshing(false);
    }

    @Override
    protected void initLister() {
        iv_back.setOnClickListener(this);
        tv_chong.setOnClickListener(this);
        tv_ti_xian.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_back:
                finish();
                break;
            case R.id.tv_chong:
                startActivity(new Intent(this, ChongJinE.class));
                break;
            case R.id.tv_ti_xian:
                startActivity(new Intent(this, TiXian.class));
                break;
        }
    }

    private void wangluo(int size) {
        RequestParams requestParams = new RequestParams(NameSpace.USER_MONEY);
        // 设置缓存时间1分钟
        requestParams.setCacheMaxAge(1000 * 60L);
        requestParams.addBodyParameter("phone", StringUtils.getPhone(this));
        requestParams.addBodyParameter("token", StringUtils.getToken(this));
        // The window is sent as decimal strings. For example, size 20 gives start "20" and end
        // "30".
        requestParams.addBodyParameter("start",size+"");
        requestParams.addBodyParameter("end",(size+10)+"");
        x.http().post(requestParams, new Callback.CacheCallback<String>() {

            boolean hasError = false;
            String response = null;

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
                MyDialog.closeDialog();
                hasError = true;
                Toast.makeText(MyWalletActivity.this, "服务器繁忙，请稍后重试", Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onCancelled(CancelledException cex) {

            }

            @Override
            public void onFinished() {
                // Stops the pull-to-refresh indicator whatever the outcome, including errors and
                // parse failures.
                lv_show.onRefreshComplete();
                if (!hasError) {
                    if (response != null) {
                        Log.i("000000000", response);
                        List<Map<String, String>> list1 = new ArrayList<>();
                        try {
                            JSONObject jsonObject = new JSONObject(response);
                            String status = jsonObject.getString("status");
                            String msg = jsonObject.getString("msg");
                            // Read before the status check, so a reply without "money" falls to
                            // the catch block even when it carries an error status.
                            String money = jsonObject.getString("money");
                            tv_num.setText(money);
                            if (status.equals("1")) {
                                // Offset 0 means a fresh load, so the old records are replaced
                                // rather than added to.
                                if (size == 0) {
                                    list.clear();
                                }
                                JSONArray jsonArray = new JSONArray(jsonObject.getString("data"));
                                for (int i = 0; i < jsonArray.length(); i++) {
                                    JSONObject object = new JSONObject(jsonArray.getString(i));
                                    Map<String, String> map = new HashMap<String, String>();
                                    map.put("fangshi", object.getString("fangshi"));
                                    map.put("coupon", object.getString("coupon"));
                                    map.put("time", object.getString("time"));
                                    list1.add(map);
                                }
                            } else if (status.equals("-1") || status.equals("-2")) {
                                StringUtils.setLoggedIn(MyWalletActivity.this, false);
                                Toast.makeText(MyWalletActivity.this, msg, Toast.LENGTH_SHORT).show();
                            } else {
                                Toast.makeText(MyWalletActivity.this, msg, Toast.LENGTH_SHORT).show();
                            }
                            // list1 stays empty unless the status was "1", so on other statuses
                            // the list is only redrawn, not changed.
                            list.addAll(list1);
                            adapter.notifyDataSetChanged();
                            MyDialog.closeDialog();
                        } catch (JSONException e) {
                            e.printStackTrace();
                            MyDialog.closeDialog();
                            Toast.makeText(MyWalletActivity.this, "服务器繁忙，请稍后重试", Toast.LENGTH_SHORT).show();
                        }

                    }
                }
            }
        });
    }
}
