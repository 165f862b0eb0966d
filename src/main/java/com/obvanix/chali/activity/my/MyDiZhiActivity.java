/*
 * Lists the user's delivery addresses and lets them add one, delete one, pick a default, or choose
 * one to return to the caller. Each onStart shows a progress dialog and posts phone and token to
 * the address-list endpoint. The reply's status is kept in a field, and its data array becomes
 * DiZhi rows bound to a DiZhiAdapter along with the int extra key. The adapter calls back through
 * MoRen: setMoRen and delete post the row's addr_id to their endpoints, and onClickListener hands
 * the row back as the activity result. The stored status also decides which extra the add button
 * passes to NewDiZhiActivity.
 */
package com.obvanix.chali.activity.my;

import android.content.Intent;
import com.obvanix.chali.utils.NameSpace;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.obvanix.chali.BaseActivity;
import com.obvanix.chali.R;
import com.obvanix.chali.adapter.my.DiZhiAdapter;
import com.obvanix.chali.bean.DiZhi;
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

public class MyDiZhiActivity extends BaseActivity implements View.OnClickListener, DiZhiAdapter.MoRen {
    private ImageView iv_left;
    private ImageView iv_right;
    private TextView tv_right;
    private TextView tv_title;
    private ListView ll_show;
    /**
     * Rows of the latest address list. Every fetch rebuilds it, and the adapter positions given to
     * the MoRen callbacks index it directly.
     */
    private List<DiZhi> list;
    /**
     * Status string of the latest address-list reply. It is null until the first reply is parsed,
     * and onClick treats null as neither "-1" nor "1".
     */
    private String status;
    /**
     * Read from the launching intent's "key" extra, 0 when absent, and only passed on to each new
     * DiZhiAdapter.
     */
    private int key;
    private DiZhiAdapter adapter;

    @Override
    protected void setView() {
        setContentView(R.layout.activity_my_di_zhi);
        key = getIntent().getIntExtra("key", 0);
    }

    @Override
    protected void initView() {
        iv_left = (ImageView) findViewById(R.id.iv_left);
        iv_right = (ImageView) findViewById(R.id.iv_right);
        tv_right = (TextView) findViewById(R.id.tv_right);
        tv_title = (TextView) findViewById(R.id.tv_title);
        tv_title.setText("收货地址");
        tv_right.setText("添加");
        tv_right.setVisibility(View.VISIBLE);
        ll_show = (ListView) findViewById(R.id.ll_show);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Fetching in onStart rather than once makes the list reload each time the screen becomes
        // visible again, for example after returning from NewDiZhiActivity.
        MyDialog.showDiaLog(this);
        wangluo();
    }

    @Override
    protected void initData() {
    }

    @Override
    protected void initLister() {
        iv_left.setOnClickListener(this);
        tv_right.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_left:
                finish();
                break;
            case R.id.tv_right:
                // After a reply with status "1" the add screen gets the status extra "0". Before
                // any reply (status null), or after any status other than "1" or "-1", it gets
                // "1". A "-1" reply blocks adding with a re-login toast. Both launches use request
                // code 1.
                if ("-1".equals(status)) {
                    Toast.makeText(this, "请重新登陆", Toast.LENGTH_SHORT).show();
                } else {
                    if ("1".equals(status)) {
                        startActivityForResult(new Intent(this, NewDiZhiActivity.class).putExtra("status", "0"), 1);
                    } else {
                        startActivityForResult(new Intent(this, NewDiZhiActivity.class).putExtra("status", "1"), 1);
                    }
                }
                break;
        }
    }

    private void wangluo() {
        // Replies are cached for up to 60 * 1000 ms, one minute. Because onCache returns false the
        // network call still runs, and onSuccess overwrites the cached text when it gets a body,
        // so onFinished parses the fresher body.
        RequestParams params = new RequestParams(NameSpace.ADDR_LIST);
        // 设置缓存
        params.setCacheMaxAge(60 * 1000);
        params.addBodyParameter("phone", StringUtils.getPhone(this));
        params.addBodyParameter("token", StringUtils.getToken(this));
        x.http().post(params, new Callback.CacheCallback<String>() {
            private String response = null;
            private boolean skip = false;

            // 从缓存中得到数据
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
                // onFinished still follows, and if a cached body was delivered it binds that one
                // instead.
                MyDialog.closeDialog();
                Toast.makeText(MyDiZhiActivity.this,"服务器繁忙，请稍后重试",Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onCancelled(CancelledException cex) {

            }

            @Override
            public void onFinished() {
                // With no body from cache or network, the previous list and adapter stay
                // untouched.
                if (skip || null == response) {
                    return;
                }
                Log.i("0000000000", response);
                try {
                    // The list is built before parsing, so a non-"1" status binds an empty adapter
                    // and clears earlier rows. If parsing throws midway, the catch leaves the old
                    // adapter on screen.
                    list = new ArrayList<>();
                    JSONObject jsonobject = new JSONObject(response);
                    // Stored in the field so onClick can gate the add button on the last reply.
                    status = jsonobject.getString("status");
                    // msg is read before branching, so a reply without msg falls into the catch
                    // even when status is "1".
                    String msg = jsonobject.getString("msg");
                    if (status.equals("-1")) {
                        StringUtils.setLoggedIn(MyDiZhiActivity.this, false);
                    } else if (status.equals("1")) {
                        JSONArray array = new JSONArray(jsonobject.getString("data"));
                        for (int i = 0; i < array.length(); i++) {
                            Map<String, String> map = new HashMap<>();
                            JSONObject object = new JSONObject(array.getString(i));
                            map.put("area", object.getString("area"));
                            map.put("phone", object.getString("phone"));
                            map.put("name", object.getString("name"));
                            map.put("defau", object.getString("defau"));
                            map.put("addr", object.getString("addr"));
                            map.put("addr_id", object.getString("addr_id"));
                            // Each element needs all six keys because getString throws on a
                            // missing one. Rows keep the order of the response array.
                            list.add(new DiZhi(object.getString("name"),object.getString("phone"),object.getString("area"),object.getString("addr"),object.getString("addr_id"),object.getString("defau")));
                        }
                    } else if (status.equals("-1") || status.equals("-2")) {
                        StringUtils.setLoggedIn(MyDiZhiActivity.this, false);
                        Toast.makeText(MyDiZhiActivity.this, msg, Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(MyDiZhiActivity.this, msg, Toast.LENGTH_SHORT).show();
                    }
                    adapter = new DiZhiAdapter(list, MyDiZhiActivity.this, key);
                    ll_show.setAdapter(adapter);
                    // The MoRen callback is attached only after list is filled, so its positions
                    // index a populated list.
                    adapter.SetMoRen(MyDiZhiActivity.this);
                    adapter.notifyDataSetChanged();
                    MyDialog.closeDialog();
                } catch (Exception e) {
                    e.printStackTrace();
                    MyDialog.closeDialog();
                    Toast.makeText(MyDiZhiActivity.this, "服务器繁忙，请稍后重试", Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    @Override
    public void setMoRen(int position,boolean checked) {
        // With checked true only the chosen row gets defau "1" and every other row gets "0", so
        // locally at most one address is the default. Unchecked, only that row is set to "0".
        if (checked){
            for(int i=0;i<list.size();i++){
                if (i == position){
                    list.get(i).setDefau("1");
                }else{
                    list.get(i).setDefau("0");
                }
            }
        }else{
            list.get(position).setDefau("0");
        }
        // Refreshing before the request makes the checkbox change show at once, ahead of the
        // server reply.
        adapter.notifyDataSetChanged();
        // The dialog is shown after the local update and is closed in onError or onFinished.
        MyDialog.showDiaLog(this);
        RequestParams params = new RequestParams(NameSpace.MODIFY_DEFAU);
        //设置缓存
        params.setCacheMaxAge(60 * 1000);
        params.addBodyParameter("phone", StringUtils.getPhone(this));
        params.addBodyParameter("token", StringUtils.getToken(this));
        // Only the row's addr_id is sent. Whether checked or not, the default is applied only
        // on the device.
        params.addBodyParameter("id", list.get(position).getAddr_id());
        // The reply does not touch list. On "1" nothing more happens, on "-1" the user is marked
        // logged out, and in every parsed case the server's msg is toasted.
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
                Toast.makeText(MyDiZhiActivity.this,"服务器繁忙，请稍后重试",Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onCancelled(CancelledException cex) {

            }

            @Override
            public void onFinished() {
                if (skip || null == response) {
                    return;
                }
                Log.i("0000000000", response);
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    String status = jsonObject.getString("status");
                    String msg = jsonObject.getString("msg");
                    if (status.equals("-1")) {
                        StringUtils.setLoggedIn(MyDiZhiActivity.this, false);
                    } else if (status.equals("1")) {

                    }
                    MyDialog.closeDialog();
                    Toast.makeText(MyDiZhiActivity.this, msg, Toast.LENGTH_SHORT).show();
                } catch (JSONException e) {
                    e.printStackTrace();
                    MyDialog.closeDialog();
                    Toast.makeText(MyDiZhiActivity.this, "服务器繁忙，请稍后重试", Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    @Override
    public void delete(final int position) {
        MyDialog.showDiaLog(this);
        RequestParams params = new RequestParams(NameSpace.DELETE_ADDR);
        //设置缓存
        params.setCacheMaxAge(60 * 1000);
        params.addBodyParameter("phone", StringUtils.getPhone(this));
        params.addBodyParameter("token", StringUtils.getToken(this));
        // position must still point at the row the user acted on, since addr_id and defau are both
        // read from it here.
        params.addBodyParameter("id", list.get(position).getAddr_id());
        // The row's current defau value is sent along with its addr_id.
        params.addBodyParameter("defau", list.get(position).getDefau());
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
                Toast.makeText(MyDiZhiActivity.this,"服务器繁忙，请稍后重试",Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onCancelled(CancelledException cex) {

            }

            @Override
            public void onFinished() {
                if (skip || null == response) {
                    return;
                }
                Log.i("0000000000", response);
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    String status = jsonObject.getString("status");
                    String msg = jsonObject.getString("msg");
                    if (status.equals("-1")) {
                        MyDialog.closeDialog();
                        StringUtils.setLoggedIn(MyDiZhiActivity.this, false);
                    } else if (status.equals("1")) {
                        MyDialog.closeDialog();
                        // The local remove gives immediate feedback. wangluo then refetches and
                        // replaces list and adapter with the server's data, so position only needs
                        // to be valid until this point. The reload runs with the dialog already
                        // closed.
                        list.remove(position);
                        adapter.notifyDataSetChanged();
                        wangluo();
                    } else {
                        MyDialog.closeDialog();
                    }
                    // msg is toasted for every parsed status, after each branch has closed the
                    // dialog.
                    Toast.makeText(MyDiZhiActivity.this, msg, Toast.LENGTH_SHORT).show();
                } catch (JSONException e) {
                    e.printStackTrace();
                    MyDialog.closeDialog();
                    Toast.makeText(MyDiZhiActivity.this, "服务器繁忙，请稍后重试", Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    @Override
    public void onClickListener(int position) {
        // dizhi is area and addr joined with no separator: area "X District" and addr "No. 5" give
        // "X DistrictNo. 5". The caller that started this screen for a result receives name,
        // phone, dizhi and addrId, and the screen then finishes.
        setResult(RESULT_OK,new Intent().putExtra("name",list.get(position).getName())
                .putExtra("phone",list.get(position).getPhone())
                .putExtra("dizhi",list.get(position).getArea() + list.get(position).getAddr())
                .putExtra("addrId",list.get(position).getAddr_id()));
        finish();
    }
}
