/*
 * Shows the tea-culture article list from the server. initData attaches the adapter to the empty
 * list first, and then wangLuo fills that same list and notifies the adapter. Because of this, the
 * item listener's position indexes the shown rows. Tapping a row passes its "artid" to TeaCulture.
 */
package com.obvanix.chali.activity.home;

import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.obvanix.chali.BaseActivity;
import com.obvanix.chali.R;
import com.obvanix.chali.adapter.Home.ChaWenHuaAdapter;
import com.obvanix.chali.utils.MyDialog;
import com.obvanix.chali.utils.NameSpace;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xutils.common.Callback;
import org.xutils.http.RequestParams;
import org.xutils.x;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 茶文化: the tea-culture articles; a tap opens the article in TeaCulture.
 */
public class ChaWenHua extends BaseActivity {

    private ImageView iv_left;
    private TextView tv_title;
    private ListView lv_show;
    /**
     * One map per article, with keys artid, img, title, subtitle and createDate, all kept as
     * strings. The adapter holds this list object, so it is cleared and refilled rather than
     * replaced.
     */
    private List<Map<String, String>> list = new ArrayList<>();
    private ChaWenHuaAdapter adapter;

    @Override
    protected void setView() {
        setContentView(R.layout.activity_cha_wen_hua);
    }

    @Override
    protected void initView() {
        iv_left = (ImageView) findViewById(R.id.iv_left);
        tv_title = (TextView) findViewById(R.id.tv_title);
        tv_title.setText("茶文化");
        lv_show = (ListView) findViewById(R.id.lv_show);
    }

    @Override
    protected void initData() {
        adapter = new ChaWenHuaAdapter(list, this);
        lv_show.setAdapter(adapter);
        // The dialog opened here is closed in wangLuo's onFinished.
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
        lv_show.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Passes the article id of the tapped row as "artid".
                startActivity(new Intent(ChaWenHua.this, TeaCulture.class)
                        .putExtra("artid", list.get(position).get("artid")));
            }
        });
    }

    private void wangLuo() {
        RequestParams params = new RequestParams(NameSpace.ALL_ART);
        x.http().post(params, new Callback.CommonCallback<String>() {
            @Override
            public void onSuccess(String result) {
                try {
                    JSONObject jsonObject = new JSONObject(result);
                    if (jsonObject.getString("status").equals("1")) {
                        // getString returns the text of the "data" array, which is then parsed
                        // back into a JSONArray.
                        JSONArray jsonArray = new JSONArray(jsonObject.getString("data"));
                        // Cleared first so a repeated load replaces the rows instead of appending
                        // duplicates.
                        list.clear();
                        for (int i = 0; i < jsonArray.length(); i++) {
                            JSONObject object = jsonArray.getJSONObject(i);
                            Map<String, String> map = new HashMap<>();
                            map.put("artid", object.getString("artid"));
                            map.put("img", object.getString("img"));
                            map.put("title", object.getString("title"));
                            map.put("subtitle", object.getString("subtitle"));
                            map.put("createDate", object.getString("createDate"));
                            list.add(map);
                        }
                        // The adapter is notified once, after all rows are added.
                        adapter.notifyDataSetChanged();
                    } else {
                        // Any other status shows the server's msg and leaves the list as it was.
                        Toast.makeText(ChaWenHua.this, jsonObject.getString("msg"), Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                Toast.makeText(ChaWenHua.this, "服务器繁忙，请稍后重试", Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onCancelled(CancelledException cex) {
            }

            @Override
            public void onFinished() {
                // Runs after success, error or cancel, so the dialog never stays open.
                MyDialog.closeDialog();
            }
        });
    }
}
