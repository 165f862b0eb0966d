/*
 * Shows a list of coupons the user can claim and lets them claim one. When the screen is created
 * it shows a progress dialog and posts phone and token to the coupon-list endpoint. The reply is
 * parsed into one string map per coupon and bound to a LingQuanAdapter, which calls back into ling
 * with a row position. ling posts that row's kid to the claim endpoint and removes the row when
 * the server answers status 1. Both the back arrow and the key path set RESULT_OK before the
 * screen closes.
 */
package com.obvanix.chali.activity.my;

import android.util.Log;
import com.obvanix.chali.utils.NameSpace;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.obvanix.chali.BaseActivity;
import com.obvanix.chali.R;
import com.obvanix.chali.adapter.my.LingQuanAdapter;
import com.obvanix.chali.utils.MyDialog;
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

public class LingQuan extends BaseActivity implements LingQuanAdapter.Ling {
    private ListView lv_show;
    private ImageView iv_left;
    private TextView tv_title;
    /**
     * Rows from the last coupon-list reply, each map holding mode, due_time, condition, kid and
     * status. Every fetch replaces it, and ling uses adapter positions directly as indexes into
     * it.
     */
    private List<Map<String, String>> list;
    /**
     * A new adapter is created by every fetch, and ling uses it to redraw after a claimed row is
     * removed.
     */
    private LingQuanAdapter adapter;

    @Override
    protected void setView() {
        setContentView(R.layout.activity_ling_quan);
    }

    @Override
    protected void initView() {
        lv_show = (ListView) findViewById(R.id.lv_show);
        iv_left = (ImageView) findViewById(R.id.iv_left);
        tv_title = (TextView) findViewById(R.id.tv_title);
        tv_title.setText("领劵中心");
        // The dialog stays up until onError or onFinished closes it.
        MyDialog.showDiaLog(this);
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
                // This is the same RESULT_OK as the key path, so the caller gets one result
                // however the screen is left.
                setResult(RESULT_OK);
                finish();
            }
        });
    }

    /**
     * 任意按键时先设置返回结果
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        setResult(RESULT_OK);
        // Returning the superclass result keeps normal key handling, so back still closes the
        // screen after the result is set.
        return super.onKeyDown(keyCode, event);
    }


    private void wangluo() {
        // The cache max age below is 60 * 1000 = 60000 ms, one minute, so a cached reply younger
        // than that can reach onCache.
        RequestParams params = new RequestParams(NameSpace.KUPONKI);
        //设置缓存
        params.setCacheMaxAge(60 * 1000);
        params.addBodyParameter("phone", StringUtils.getPhone(this));
        params.addBodyParameter("token", StringUtils.getToken(this));
        // In xUtils a CacheCallback gets onCache first, and returning false from it still lets the
        // network request run. response first holds any cached text, and onSuccess replaces it
        // when a fresh body arrives.
        x.http().post(params, new Callback.CacheCallback<String>() {
            private String response = null;
            private boolean skip = false;

            //从缓存中得到数据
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
                // onFinished still runs after a network failure and parses a cached response if
                // onCache supplied one, so the list can still appear after this toast.
                MyDialog.closeDialog();
                Toast.makeText(LingQuan.this, "服务器繁忙，请稍后重试", Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onCancelled(CancelledException cex) {

            }

            @Override
            public void onFinished() {
                // With no body from either cache or network there is nothing to bind, and the
                // dialog is left as it is.
                if (skip || null == response) {
                    return;
                }
                Log.i("0000000000", response);
                // A fresh list is made on every completion, so a status other than 1 still binds
                // an empty adapter below and clears any earlier rows.
                list = new ArrayList<>();
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    String status = jsonObject.getString("status");
                    if (status.equals("1")){
                        // data is read as a string and parsed again, so it must hold a JSON array.
                        // Each element must carry all five keys, because getString throws
                        // JSONException on a missing one, and the parse then drops to the catch
                        // without binding an adapter.
                        JSONArray array = new JSONArray(jsonObject.getString("data"));
                        for (int i=0; i<array.length(); i++){
                            JSONObject object = new JSONObject(array.getString(i));
                            Map<String ,String> map = new HashMap<String ,String>();
                            map.put("mode",object.getString("mode"));
                            map.put("due_time",object.getString("due_time"));
                            map.put("condition",object.getString("condition"));
                            map.put("kid",object.getString("kid"));
                            map.put("status",object.getString("status"));
                            list.add(map);
                        }
                    }else if (status.equals("-1") || status.equals("-1")) {
                        // The same status -1 makes MyDiZhiActivity ask the user to log in again.
                        // Here false is stored through StringUtils.setLoggedIn.
                        StringUtils.setLoggedIn(LingQuan.this, false);
                    } else {
                        Toast.makeText(LingQuan.this, "暂无", Toast.LENGTH_SHORT).show();
                    }
                    // The Ling callback is registered only after list has been filled here, so
                    // ling indexes into the list this fetch built.
                    adapter = new LingQuanAdapter(list, LingQuan.this);
                    lv_show.setAdapter(adapter);
                    adapter.setLing(LingQuan.this);
                    MyDialog.closeDialog();
                } catch (JSONException e) {
                    e.printStackTrace();
                    MyDialog.closeDialog();
                    Toast.makeText(LingQuan.this, "服务器繁忙，请稍后重试", Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    /**
     * 领取优惠券
     */
    @Override
    public void ling(final int position) {
        RequestParams params = new RequestParams(NameSpace.GET_KUPONKI);
        //设置缓存
        params.setCacheMaxAge(60 * 1000);
        params.addBodyParameter("phone", StringUtils.getPhone(this));
        params.addBodyParameter("token", StringUtils.getToken(this));
        // position is the adapter row and is used directly as an index into list, so it must be
        // below list.size().
        params.addBodyParameter("id", list.get(position).get("kid"));
        x.http().post(params, new Callback.CacheCallback<String>() {
            private String response = null;
            private boolean skip = false;

            //从缓存中得到数据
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
                Toast.makeText(LingQuan.this, "服务器繁忙，请稍后重试", Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onCancelled(CancelledException cex) {

            }

            @Override
            public void onFinished() {
                if (skip || null == response) {
                    return;
                }
                Log.i("00000000", response);
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    String status = jsonObject.getString("status");
                    // msg is required even on success: without it getString throws, and the catch
                    // shows the busy toast instead of the claim result.
                    String msg = jsonObject.getString("msg");
                    if (status.equals("1")){
                        // Removing the claimed coupon locally and notifying the adapter updates
                        // the screen without a new fetch.
                        list.remove(position);
                        adapter.notifyDataSetChanged();
                    }else if (status.equals("-1") || status.equals("-1")) {
                        StringUtils.setLoggedIn(LingQuan.this, false);
                    }
                    MyDialog.closeDialog();
                    // The server's msg is shown for every status that parsed, success included.
                    Toast.makeText(LingQuan.this,msg,Toast.LENGTH_SHORT).show();
                } catch (JSONException e) {
                    e.printStackTrace();
                    MyDialog.closeDialog();
                    Toast.makeText(LingQuan.this, "服务器繁忙，请稍后重试", Toast.LENGTH_SHORT).show();
                }
            }
        });
    }
}
