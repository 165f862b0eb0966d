/*
 * Shows the user's points total and the list of point records. initView opens a loading dialog,
 * sends the request, and loads the avatar from the "user" preferences into the round image. The
 * request callback collects the response and parses it only once the call finishes; it then fills
 * the total and the list adapter and closes the dialog. A status of -1 or -2 marks the user as
 * logged out.
 */
package com.obvanix.chali.activity.my;

import android.util.Log;
import com.obvanix.chali.utils.NameSpace;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.obvanix.chali.BaseActivity;
import com.obvanix.chali.R;
import com.obvanix.chali.adapter.my.JiFenAdapter;
import com.obvanix.chali.utils.MyDialog;
import com.obvanix.chali.utils.PicassoRoundTransform;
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

public class MyJiFenActivity extends BaseActivity {
    private ImageView iv_back;
    private CircleImageView civ_qq;
    private TextView tv_num;
    private ListView lv_show;
    PullToRefreshListView pullToRefreshListView;
    @Override
    protected void setView() {
        setContentView(R.layout.activity_my_ji_fen);
    }

    @Override
    protected void initView() {
        iv_back = (ImageView)findViewById(R.id.iv_back);
        civ_qq = (CircleImageView)findViewById(R.id.civ_qq);
        tv_num = (TextView)findViewById(R.id.tv_num);
        lv_show = (ListView)findViewById(R.id.lv_show);
        MyDialog.showDiaLog(this);
        wangluo();
        // The avatar URL is read from the "headimg" key of the "user" preferences; if it is
        // missing or cannot load, the error drawable is shown.
        Picasso.with(this)
                .load(getSharedPreferences("user", MODE_PRIVATE).getString("headimg", null))
                .transform(new PicassoRoundTransform())
                .error(R.drawable.loadingerr)
                .into(civ_qq);
    }

    @Override
    protected void initData() {

    }

    @Override
    protected void initLister() {
        iv_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }
    private void wangluo() {
        RequestParams params = new RequestParams(NameSpace.USER_INTEGRAL);
        // Cache lifetime is 1000*60 ms, one minute.
        params.setCacheMaxAge(1000 * 60);
        params.addBodyParameter("phone", StringUtils.getPhone(this));
        params.addBodyParameter("token", StringUtils.getToken(this));

        // Posts the phone and token; the callback fields response and hasError carry state from
        // the early callbacks to onFinished, where all parsing happens.
        x.http().post(params, new Callback.CacheCallback<String>() {
            String response = null;
            boolean hasError = false;

            @Override
            public boolean onCache(String result) {
                response = result;
                // Returning false keeps the cached text but still lets the network request run, so
                // the network result can replace it in onSuccess.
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
                // Setting hasError makes onFinished skip parsing, so after a failure only this
                // toast and the closed dialog remain.
                hasError = true;
                Toast.makeText(MyJiFenActivity.this, "服务器繁忙，请稍后重试", Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onCancelled(Callback.CancelledException cex) {

            }

            @Override
            public void onFinished() {
                if (!hasError) {
                    if (response != null) {
                        Log.i("000000000", response);
                        List<Map<String, String>> list = new ArrayList<Map<String, String>>();
                        try {
                            JSONObject jsonObject = new JSONObject(response);
                            String status = jsonObject.getString("status");
                            // Status "1" means success: "points" goes to the total, and each
                            // element of "data" becomes one row map with the keys fangshi,
                            // orderNumber, time and coupon.
                            if (status.equals("1")) {
                                String points = jsonObject.getString("points");
                                tv_num.setText(points);
                                JSONArray jsonArray = new JSONArray(jsonObject.getString("data"));
                                for (int i = 0; i < jsonArray.length(); i++) {
                                    JSONObject jsonObject1 = new JSONObject(jsonArray.getString(i));
                                    Map<String, String> map = new HashMap<>();
                                    map.put("fangshi", jsonObject1.getString("fangshi"));
                                    map.put("orderNumber", jsonObject1.getString("orderNumber"));
                                    map.put("time", jsonObject1.getString("time"));
                                    map.put("coupon", jsonObject1.getString("coupon"));
                                    list.add(map);
                                }
                            } else {
                                if (status.equals("-1") || status.equals("-2")) {
                                    StringUtils.setLoggedIn(MyJiFenActivity.this, false);
                                }
                            }
                            // Runs for every status, so a failed status still sets an adapter,
                            // with an empty list.
                            lv_show.setAdapter(new JiFenAdapter(list,MyJiFenActivity.this,1));
                            MyDialog.closeDialog();
                        } catch (JSONException e) {
                            e.printStackTrace();
                            MyDialog.closeDialog();
                            Toast.makeText(MyJiFenActivity.this, "服务器繁忙，请稍后重试", Toast.LENGTH_SHORT).show();
                        }
                    }
                }

            }
        });
    }
}
