/*
 * Loads the category tree from the server once and shows it as an expandable list: each category
 * is a group, and its subcategories are the children. initData posts the request behind the
 * loading dialog, and onSuccess turns the JSON into lists. That list is both the adapter's data
 * and the source the child-click listener reads to build the LieBiao intent. The dialog closes in
 * onFinished on success, error or cancel.
 */
package com.obvanix.chali.activity.home;

import android.content.Intent;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.obvanix.chali.BaseActivity;
import com.obvanix.chali.R;
import com.obvanix.chali.adapter.ZheDieListAdapter;
import com.obvanix.chali.utils.MyDialog;
import com.obvanix.chali.utils.NameSpace;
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

/**
 * 全部分类: every category with its subcategories; a subcategory opens its goods in LieBiao
 * (key 1: the group's subcategories as "sss" and the chosen one's "position").
 */
public class AllFeiLeiActivity extends BaseActivity {

    private ImageView iv_left;
    private TextView tv_title;
    private ExpandableListView elv_show;
    /**
     * One entry per category: "name" holds its name and "map" holds an ArrayList of HashMaps with
     * "json_type_id" and "json_name", one per subcategory. Only onSuccess fills it, and the click
     * listener indexes it directly by groupPosition.
     */
    private List<Map<String, Object>> lists = new ArrayList<>();

    @Override
    protected void setView() {
        setContentView(R.layout.activity_all_fei_lei);
    }

    @Override
    protected void initView() {
        iv_left = (ImageView) findViewById(R.id.iv_left);
        tv_title = (TextView) findViewById(R.id.tv_title);
        elv_show = (ExpandableListView) findViewById(R.id.elv_show);
        tv_title.setText("全部分类");
    }

    @Override
    protected void initData() {
        MyDialog.showDiaLog(this);
        RequestParams params = new RequestParams(NameSpace.CATEGORY_LIST);
        x.http().post(params, new Callback.CommonCallback<String>() {
            @Override
            public void onSuccess(String result) {
                try {
                    JSONObject jsonObject = new JSONObject(result);
                    // Any status other than "1" shows the server's msg and returns before the
                    // adapter is set, so the list stays empty.
                    if (!jsonObject.getString("status").equals("1")) {
                        Toast.makeText(AllFeiLeiActivity.this, jsonObject.getString("msg"), Toast.LENGTH_SHORT).show();
                        return;
                    }
                    JSONArray array = jsonObject.getJSONArray("data");
                    for (int i = 0; i < array.length(); i++) {
                        JSONObject group = array.getJSONObject(i);
                        JSONArray subs = group.getJSONArray("subcategories");
                        // Concrete ArrayList and HashMap types are used because the click listener
                        // passes this list as a Serializable extra, and both types are
                        // Serializable.
                        ArrayList<HashMap<String, String>> children = new ArrayList<>();
                        for (int j = 0; j < subs.length(); j++) {
                            HashMap<String, String> child = new HashMap<>();
                            child.put("json_type_id", subs.getJSONObject(j).getString("type_id"));
                            child.put("json_name", subs.getJSONObject(j).getString("name"));
                            children.add(child);
                        }
                        Map<String, Object> map = new HashMap<>();
                        map.put("name", group.getString("name"));
                        map.put("map", children);
                        lists.add(map);
                    }
                    // The adapter is set only after lists is complete, so no notifyDataSetChanged
                    // call is needed.
                    elv_show.setAdapter(new ZheDieListAdapter(lists, AllFeiLeiActivity.this));
                    // Every group is expanded so all subcategories show without a tap; for
                    // example, three categories expand groups 0, 1 and 2.
                    for (int i = 0; i < lists.size(); i++) {
                        elv_show.expandGroup(i);
                    }
                } catch (JSONException e) {
                    // If parsing fails partway, no adapter is set and nothing is shown.
                    e.printStackTrace();
                }
            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                // Only the toast is shown here; the dialog is closed in onFinished, which also
                // runs after an error.
                Toast.makeText(AllFeiLeiActivity.this, StringUtils.FAN_MANG, Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onCancelled(CancelledException cex) {
            }

            @Override
            public void onFinished() {
                MyDialog.closeDialog();
            }
        });
    }

    @Override
    protected void initLister() {
        iv_left.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        elv_show.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
            @Override
            public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
                // The whole subcategory list of the tapped group is sent along with the index. For
                // example, tapping the third subcategory of group 0 sends group 0's list and
                // position 2.
                startActivity(new Intent(AllFeiLeiActivity.this, LieBiao.class)
                        .putExtra("key", 1)
                        .putExtra("sss", (ArrayList<?>) lists.get(groupPosition).get("map"))
                        .putExtra("position", childPosition));
                // Returning true marks the click as handled.
                return true;
            }
        });
    }
}
