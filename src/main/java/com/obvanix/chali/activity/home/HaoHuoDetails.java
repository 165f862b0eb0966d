/*
 * Shows one good's web page and its like count, and lets a logged-in user like it once. The gid
 * extra drives the web URL and both requests, while goodsId is only forwarded to GoodsDetails.
 * Each time the screen starts, wangLuo fetches the count and whether the user already liked the
 * good, and stores that in type. onClick reads type to decide whether a tap calls zan. A
 * successful zan then sets type to 1 and raises the displayed count by one.
 */
package com.obvanix.chali.activity.home;

import android.content.Intent;
import com.obvanix.chali.utils.NameSpace;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.obvanix.chali.BaseActivity;
import com.obvanix.chali.R;
import com.obvanix.chali.activity.login.LoginActivity;
import com.obvanix.chali.utils.MyDialog;
import com.obvanix.chali.utils.MyWebViewClient;
import com.obvanix.chali.utils.StringUtils;

import org.json.JSONException;
import org.json.JSONObject;
import org.xutils.http.RequestParams;
import org.xutils.x;

public class HaoHuoDetails extends BaseActivity implements View.OnClickListener{
    private TextView tv_right, tv_title, tv_xiang, tv_num;
    private ImageView iv_left, iv_right, iv_zan;
    private WebView web_show;
    private String goodsId, gid;
    /**
     * Like state read by onClick: 0 means not liked, 1 means liked, and 3 follows a non-1 status
     * from the state request. As an int field it starts at 0, so a tap before wangLuo finishes is
     * treated as not liked.
     */
    private int type;
    @Override
    protected void setView() {
        setContentView(R.layout.activity_hao_huo_details);
        goodsId = getIntent().getStringExtra("goodsId");
        gid = getIntent().getStringExtra("gid");
        // Without a login, the screen hands off to LoginActivity and closes itself, because both
        // requests post the stored phone and token.
        if(StringUtils.isLoggedIn(HaoHuoDetails.this) == false){
            startActivity(new Intent(HaoHuoDetails.this, LoginActivity.class));
            finish();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Runs on every start, so the count and like state are fetched again when the user
        // returns, for example from LoginActivity or GoodsDetails.
        wangLuo();
    }

    @Override
    protected void initView() {
        iv_left = (ImageView) findViewById(R.id.iv_left);
        iv_right = (ImageView) findViewById(R.id.iv_right);
        tv_right = (TextView) findViewById(R.id.tv_right);
        tv_title = (TextView) findViewById(R.id.tv_title);
        tv_title.setText("好货详情");
        web_show = (WebView) findViewById(R.id.web_show);
        iv_zan = (ImageView) findViewById(R.id.iv_zan);
        tv_num = (TextView) findViewById(R.id.tv_num);
        tv_xiang = (TextView) findViewById(R.id.tv_xiang);
    }

    @Override
    protected void initData() {
        web_show.getSettings().setJavaScriptEnabled(true);
        // The page URL is the GID base string followed by the gid extra.
        web_show.loadUrl(NameSpace.GID + gid);
        web_show.setWebViewClient(new MyWebViewClient());
    }

    @Override
    protected void initLister() {
        iv_left.setOnClickListener(this);
        tv_xiang.setOnClickListener(this);
        iv_zan.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_zan:
//                type: 0 未点赞, 1 已点赞, 其他 请求失败
                if (type == 0) {
                    // The progress dialog opened here is closed by zan's callback, either in
                    // onError or after a response is parsed.
                    MyDialog.showDiaLog(this);
                    zan();
                 } else if(type == 1){
                    Toast.makeText(HaoHuoDetails.this, "请不要重复点赞", Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(HaoHuoDetails.this, "服务器繁忙，请稍后重试", Toast.LENGTH_SHORT).show();
                }
                break;
            case R.id.tv_xiang:
                // Passes goodsId under the key goods_id, not gid.
                startActivity(new Intent(getApplicationContext(), GoodsDetails.class).putExtra("goods_id", goodsId));
                break;
            case R.id.iv_left:
                finish();
                break;
        }
    }

    /**
     * Posts status 1 with the user's phone, token and gid to record a like. On status 1 it shows
     * the liked icon, adds one to the number in tv_num (7 becomes 8) and sets type to 1, so later
     * taps only warn. On any other status it shows the server's msg.
     */
    private void zan() {
//  对该商品点赞
        RequestParams params = new RequestParams(NameSpace.LIKE);
        // Cached responses count as fresh for one minute (60,000 ms).
        params.setCacheMaxAge(1000 * 60);
        params.addBodyParameter("phone", StringUtils.getPhone(this));
        params.addBodyParameter("token", StringUtils.getToken(this));
        params.addBodyParameter("status", "1");
        params.addBodyParameter("gid", gid);
        x.http().post(params, new org.xutils.common.Callback.CacheCallback<String>() {
            private String response = null;
            private boolean hasError = false;
            @Override
            public boolean onCache(String s) {
                response = s;
                // Returning false keeps the network request going; the cached body is used only if
                // no network body replaces it.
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
                MyDialog.closeDialog();
                Toast.makeText(HaoHuoDetails.this, "服务器繁忙，请稍后重试", Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onCancelled(CancelledException e) {

            }

            @Override
            public void onFinished() {
                if (hasError == false && response != null) {
                    Log.i("000000000", response);
                    try {
                        JSONObject jsonObject = new JSONObject(response);
                        String status = jsonObject.getString("status");
                        String msg = jsonObject.getString("msg");
                        if(status.equals("1")){
//                            点赞之后  点赞数变化
                            iv_zan.setImageResource(R.drawable.youhaohuo_zan1);
                            // Builds on the count last written by wangLuo instead of asking the
                            // server again.
                            int num = Integer.valueOf(tv_num.getText().toString()) + 1;
                            tv_num.setText("" + num);
                            type = 1;
                        }else {
                            Toast.makeText(HaoHuoDetails.this, msg, Toast.LENGTH_SHORT).show();
                        }
                        MyDialog.closeDialog();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }
    /**
     * Posts phone, token and gid to AFTER_LOGIN_GG, then reads data.COUNT and data.state to set
     * tv_num, the icon and type. For COUNT 5 and state 1 it shows 5, the liked icon and type 1.
     * For state 0 or null it shows the unliked icon and type 0. Any status other than 1 shows 0,
     * the unliked icon and type 3.
     */
    private void wangLuo() {
//  拿到点赞数和有没有赞过
        RequestParams params = new RequestParams(NameSpace.AFTER_LOGIN_GG);
        params.setCacheMaxAge(1000 * 60);
        params.addBodyParameter("phone", StringUtils.getPhone(this));
        params.addBodyParameter("token", StringUtils.getToken(this));
        params.addBodyParameter("gid", gid);
        x.http().post(params, new org.xutils.common.Callback.CacheCallback<String>() {
            private boolean hasError = false;
            private String response = null;
            @Override
            public boolean onCache(String s) {
                response = s;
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
                // After an error, type keeps its previous value, so a later tap acts on the last
                // known state.
                Toast.makeText(HaoHuoDetails.this, "服务器繁忙，请稍后重试", Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onCancelled(CancelledException e) {

            }

            @Override
            public void onFinished() {
                if (hasError == false && response != null) {
                    Log.i("00000000000", response);
                    try {
                        JSONObject jsonObject = new JSONObject(response);
                        String status = jsonObject.getString("status");
                        if (status.equals("1")) {
                            // data is read as a string and then parsed again as an object.
                            JSONObject object = new JSONObject(jsonObject.getString("data"));
                            String count = object.getString("COUNT");
                            String state = object.getString("state");
                            // getString turns a JSON null into the text null, so that text and an
                            // empty string both display 0.
                            if(count.equals("null") || count.equals("") || count == null){
                                tv_num.setText("0");
                            }else {
                                tv_num.setText(count);
                            }
                            if(state.equals("0") || state.equals("null") || state == null){
//                  没点过赞
                                type = 0;
                                iv_zan.setImageResource(R.drawable.youhaohuo_zan);
                            }else{
//                  有过点赞
                                type = 1;
                                iv_zan.setImageResource(R.drawable.youhaohuo_zan1);
                            }
                        }else {
                            // 3 is neither 0 nor 1, so onClick answers later taps with the busy
                            // message instead of sending a like.
                            type = 3;
                            tv_num.setText("0");
                            iv_zan.setImageResource(R.drawable.youhaohuo_zan);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }
}
