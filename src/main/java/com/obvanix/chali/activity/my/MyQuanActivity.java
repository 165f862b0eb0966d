/*
 * Shows the signed-in user's coupons fetched from the server and, when opened with key 1, lets the
 * user pick one to apply to an order total passed in as "jia". setView reads key, initView sizes
 * the no-coupon button and reads jia, and initLister wires the clicks. onStart shows the loading
 * dialog and calls wangluo each time the screen becomes visible, so the list also reloads after
 * returning from LingQuan. wangluo refills the shared list field that the item-click handler reads
 * by position.
 */
package com.obvanix.chali.activity.my;

import android.content.Intent;
import com.obvanix.chali.utils.NameSpace;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.obvanix.chali.BaseActivity;
import com.obvanix.chali.R;
import com.obvanix.chali.adapter.my.QuanAdapter;
import com.obvanix.chali.utils.HightAndWidth;
import com.obvanix.chali.utils.MyDialog;
import com.obvanix.chali.utils.StringUtils;
import com.obvanix.chali.view.NoListview;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xutils.http.RequestParams;
import org.xutils.x;

public class MyQuanActivity extends BaseActivity {

    private ImageView iv_left;
    private ImageView iv_right;
    private TextView tv_right;
    private TextView tv_title;
    private LinearLayout ll_shi_yong;
    private TextView tv_shi_yong;
    private NoListview lv_show;
    /**
     * Rebuilt on every load, so it always wraps the list from the latest response.
     */
    QuanAdapter adapter;
    /**
     * One map per coupon with keys mode, due_time, condition, kid, state and status, in server
     * order; the item-click handler indexes it by list position.
     */
    private List<Map<String, String>> list;
    /**
     * 1 means the screen was opened to choose a coupon; the default 0 only browses.
     */
    private int key;
    /**
     * Order amount, read only when key is 1, used both as the minimum-spend check and as the base
     * for discount coupons.
     */
    private double jia;

    @Override
    protected void setView() {
        setContentView(R.layout.activity_my_quan);
        key=getIntent().getIntExtra("key",0);
    }

    @Override
    protected void initView() {
        iv_left = (ImageView) findViewById(R.id.iv_left);
        iv_right = (ImageView) findViewById(R.id.iv_right);
        tv_right = (TextView) findViewById(R.id.tv_right);
        tv_title = (TextView) findViewById(R.id.tv_title);
        tv_title.setText("我的优惠券");
        tv_right.setText("去领取");
        tv_right.setTextColor(ContextCompat.getColor(this, R.color.red));
        tv_right.setVisibility(View.VISIBLE);
        lv_show = (NoListview) findViewById(R.id.lv_show);
        ll_shi_yong = (LinearLayout) findViewById(R.id.ll_shi_yong);
        tv_shi_yong = (TextView) findViewById(R.id.tv_shi_yong);
        // Fixes the button at 80% of the screen width, e.g. a 1080-pixel-wide screen gives 864.
        LinearLayout.LayoutParams layout=( LinearLayout.LayoutParams)tv_shi_yong.getLayoutParams();//获取当前控件的布局对象
        layout.height= LinearLayout.LayoutParams.WRAP_CONTENT;//设置当前控件布局的高度
        layout.width= (int) (HightAndWidth.getWidth(MyQuanActivity.this)*0.8);//设置当前控件布局的宽度
        tv_shi_yong.setLayoutParams(layout);//将设置好的布局参数应用到控件中
        // Picking mode: the no-coupon button and the amount are only needed when a result will be
        // returned.
        if(key==1){
            jia=getIntent().getDoubleExtra("jia",0.0);
            ll_shi_yong.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The dialog is closed in onError or in onFinished after parsing.
        MyDialog.showDiaLog(MyQuanActivity.this);
        wangluo();
    }

    @Override
    protected void initData() {

    }

    @Override
    protected void initLister() {
        iv_left.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        tv_right.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the screen for claiming coupons; when it closes, onStart runs again and
                // reloads the list.
                startActivityForResult(new Intent(MyQuanActivity.this,LingQuan.class),1);
            }
        });
        tv_shi_yong.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Choosing no coupon returns a reduction of 0.0 and no kid, so the caller must
                // accept a missing kid.
                setResult(RESULT_OK,new Intent().putExtra("jian",0.0));
                finish();
            }
        });
        // Item taps only return a result in picking mode; in browse mode the rows do nothing.
        if(key==1){
            lv_show.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                    double cons=Double.parseDouble(list.get(position).get("condition"));
                    String status=list.get(position).get("status");
                    // Minimum spend: with condition "100" and jia 80.0 the toast names the
                    // threshold and nothing is returned.
                    if(cons>jia){
                        Toast.makeText(MyQuanActivity.this, "满"+cons+"可用", Toast.LENGTH_SHORT).show();
                        return;
                    }else{
                        double jian=0;
                        // Status "1" marks a discount coupon whose mode is the price fraction
                        // paid: jia 200 and mode "0.8" give a reduction of 200 × 0.2 = 40.
                        if(status.equals("1")){//折扣
                             jian= StringUtils.getDouble(jia*(1-Double.valueOf(list.get(position).get("mode"))));
                        }else {
                             jian= StringUtils.getDouble(Double.valueOf(list.get(position).get("mode")));
                        }
                        setResult(RESULT_OK,new Intent().putExtra("jian",jian).putExtra("kid",list.get(position).get("kid")));

                        finish();
                    }

                }
            });

        }


    }

    private void wangluo() {
        RequestParams params = new RequestParams(NameSpace.USER_KUPONKI);
        // Cached responses are kept for one minute (60,000 ms).
        params.setCacheMaxAge(1000 * 60);
        params.addBodyParameter("phone", StringUtils.getPhone(this));
        params.addBodyParameter("token", StringUtils.getToken(this));
        x.http().post(params, new org.xutils.common.Callback.CacheCallback<String>() {
            private String response = null;
            private boolean skipResult = false;

            @Override
            public boolean onCache(String result) {
                this.response = result;
                return false;
            }

            @Override
            public void onSuccess(String result) {
                if (result != null) {
                    this.response = result;
                }
            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                MyDialog.closeDialog();
                Toast.makeText(MyQuanActivity.this, "服务器繁忙，请稍后重试", Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onCancelled(CancelledException cex) {

            }

            @Override
            public void onFinished() {
                // Works on whichever body arrived last, fresh or cached.
                if (!skipResult && response != null) {
                    // A fresh empty list means any status other than "1" leaves the list view
                    // empty once the adapter is set below.
                    list = new ArrayList<>();
                    Log.i("0000000000", response);
                    try {
                        JSONObject j = new JSONObject(response);
                        String status = j.getString("status");

                        if (status.equals("1")) {
                            JSONArray ja = new JSONArray(j.getString("data"));
                            for (int i = 0; i < ja.length(); i++) {
                                JSONObject jao = new JSONObject(ja.getString(i));
                                Map<String, String> map = new HashMap<String, String>();
                                map.put("mode", jao.getString("mode"));
                                map.put("due_time", jao.getString("due_time"));
                                map.put("condition", jao.getString("condition"));
                                map.put("kid", jao.getString("kid"));
                                map.put("state", jao.getString("state"));
                                map.put("status", jao.getString("status"));

                                list.add(map);
                            }

                        } else if (status.equals("-1") || status.equals("-1")) {
                            StringUtils.setLoggedIn(MyQuanActivity.this, false);
                        } else {
                            Toast.makeText(MyQuanActivity.this, "暂无", Toast.LENGTH_SHORT).show();
                        }
                        adapter = new QuanAdapter(list, MyQuanActivity.this);
                        lv_show.setAdapter(adapter);
                        MyDialog.closeDialog();
                    } catch (JSONException e) {
                        e.printStackTrace();
                        MyDialog.closeDialog();
                        Toast.makeText(MyQuanActivity.this, "服务器繁忙，请稍后重试", Toast.LENGTH_SHORT).show();
                    }


                }
            }

        });
    }
}
