/*
 * Lists every review of the goods named in "goods_id"; tv_kong is shown while the list is empty.
 * The reply may come from the cache or the network. onCache and onSuccess only keep the latest
 * text in str, and onFinished parses it once unless onError has set isBoolean. Each review becomes
 * a map of its fields as strings, with "image" replaced by its parsed JSONArray for the adapter.
 */
package com.obvanix.chali.activity.shopping;

import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.obvanix.chali.BaseActivity;
import com.obvanix.chali.R;
import com.obvanix.chali.adapter.my.MyPingLunAdapter;
import com.obvanix.chali.utils.MyDialog;
import com.obvanix.chali.utils.NameSpace;
import com.obvanix.chali.utils.StringUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xutils.common.Callback;
import org.xutils.http.RequestParams;
import org.xutils.x;

/*
    全部评价：一件商品的所有评论
 */
public class AllPingLun extends BaseActivity {

    private ImageView iv_left;
    private TextView tv_title;
    private ListView lv_show;
    private TextView tv_kong;
    private String goods_id;
    /**
     * The adapter holds this list object, so it is refilled in place.
     */
    private List<Map<String, Object>> list = new ArrayList<>();
    private MyPingLunAdapter adapter;

    @Override
    protected void setView() {
        setContentView(R.layout.activity_all_ping_lun);
        // Appended to the comment URL in wangLuo.
        goods_id = getIntent().getStringExtra("goods_id");
    }

    @Override
    protected void initView() {
        iv_left = (ImageView) findViewById(R.id.iv_left);
        tv_title = (TextView) findViewById(R.id.tv_title);
        tv_title.setText("全部评价");
        lv_show = (ListView) findViewById(R.id.lv_show);
        tv_kong = (TextView) findViewById(R.id.tv_kong);
        // The empty view shows until rows arrive, and stays if the goods has no reviews.
        lv_show.setEmptyView(tv_kong);
    }

    @Override
    protected void initData() {
        adapter = new MyPingLunAdapter(list, this);
        lv_show.setAdapter(adapter);
        MyDialog.showDiaLog(this);
        wangLuo();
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

    private void wangLuo() {
        RequestParams params = new RequestParams(NameSpace.GOOD_COMMENT + goods_id);
        // The reply is cached for one minute.
        params.setCacheMaxAge(1000 * 60);
        x.http().post(params, new Callback.CacheCallback<String>() {
            private String str = null;
            private boolean isBoolean = false;

            @Override
            public boolean onCache(String result) {
                str = result;
                // Returning false keeps the cached text in str while xUtils still asks the
                // network; a network answer then overwrites it in onSuccess.
                return false;
            }

            @Override
            public void onSuccess(String result) {
                // A null result keeps any cached text already in str.
                if (result != null) {
                    str = result;
                }
            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                // Stops onFinished from parsing, even if a cached answer was stored.
                isBoolean = true;
                MyDialog.closeDialog();
                Toast.makeText(AllPingLun.this, StringUtils.FAN_MANG, Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onCancelled(CancelledException cex) {

            }

            @Override
            public void onFinished() {
                // Runs once per request, after success, error or cancel. There is nothing to parse
                // when neither the cache nor the network gave text.
                if (!isBoolean && str != null) {
                    Log.i("000000000000", str);
                    try {
                        JSONObject jsonObject = new JSONObject(str);
                        String status = jsonObject.getString("status");
                        String msg = jsonObject.getString("msg");
                        if (status.equals("1")) {
                            JSONArray data = new JSONArray(jsonObject.getString("data"));
                            list.clear();
                            for (int i = 0; i < data.length(); i++) {
                                // Each element is read as text and parsed again as an object.
                                JSONObject pingLun = new JSONObject(data.getString(i));
                                Map<String, Object> map = new HashMap<String, Object>();
                                Iterator<String> keys = pingLun.keys();
                                while (keys.hasNext()) {
                                    String key = keys.next();
                                    // Every field is stored as its string form, including "image"
                                    // for now.
                                    map.put(key, pingLun.getString(key));
                                }
                                // The image text becomes a real array; for example,
                                // ["a.jpg","b.jpg"] becomes a two-element JSONArray.
                                map.put("image", new JSONArray(pingLun.getString("image")));
                                list.add(map);
                            }
                            adapter.notifyDataSetChanged();
                        } else {
                            // Any other status shows the server's msg and leaves the list
                            // unchanged.
                            Toast.makeText(AllPingLun.this, msg, Toast.LENGTH_SHORT).show();
                        }
                        MyDialog.closeDialog();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }
}
