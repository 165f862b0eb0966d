/*
 * Shows a two-level category list in a dialog, fetched by an xUtils POST to the category endpoint
 * with a 60-second cache. The response is parsed into group maps, each holding its child rows
 * under "map", and these feed an expandable list. A loading dialog opens before the request and
 * closes on error or after parsing. Tapping a child sends its type id to the host activity, which
 * is LieBiao when type is 1 and ReXiao otherwise, and then closes the dialog. Only one group stays
 * expanded at a time.
 */
package com.obvanix.chali.activity;

import android.annotation.SuppressLint;
import com.obvanix.chali.utils.NameSpace;
import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.obvanix.chali.R;
import com.obvanix.chali.activity.home.LieBiao;
import com.obvanix.chali.activity.home.ReXiao;
import com.obvanix.chali.adapter.ZheDieListAdapter;
import com.obvanix.chali.utils.MyDialog;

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
 * The lint check is suppressed for the constructor that takes an argument; that constructor also
 * stores type in the arguments so onCreate can restore it after the system recreates the fragment
 * through the empty constructor.
 */
@SuppressLint("ValidFragment")
public class LieBiaoDialogFragment extends DialogFragment implements View.OnClickListener {

    private View view;
    private View view_back;
    private TextView tv_title;
    private ImageView iv_left;
    private ExpandableListView expandableListView;
    /**
     * 1 sends the selection to LieBiao; any other value sends it to ReXiao.
     */
    public int type;
    /**
     * Each group map has type_id, name and pid, plus "map" holding a list of child maps keyed
     * json_type_id, json_name, json_icon and json_pid; the field is null until jieXi runs.
     */
    private List<Map<String, Object>> lists;
    /**
     * Null until initAdapter runs after a parse.
     */
    private ZheDieListAdapter adapter;

    public LieBiaoDialogFragment() {
    }

    public LieBiaoDialogFragment(int type) {
        this.type = type;
        Bundle bundle = new Bundle();
        bundle.putInt("type", type);
        setArguments(bundle);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Requires arguments holding "type"; the empty constructor on its own sets none, and
        // getArguments() would then return null.
        type = getArguments().getInt("type");

        /**
         * 动画效果
         */
        setStyle(DialogFragment.STYLE_NORMAL, R.style.RightTo);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        getLayoutInflater(savedInstanceState);
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(50000000));
        view = inflater.inflate(R.layout.lie_biao_dialog, null);
        // initView must run before initListenter, which attaches listeners to the views it finds.
        initView();
        initData();
        initListenter();
        // Back on key-down closes the dialog through dismiss and is consumed; key-up and other keys
        // pass through.
        getDialog().setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                boolean handled = false;
                if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
                    LieBiaoDialogFragment.this.dismiss();
                    handled = true;
                }
                return handled;
            }
        });
        return view;
    }

    private void initView() {
        view_back = view.findViewById(R.id.view_back);
        tv_title = (TextView) view.findViewById(R.id.tv_title);
        iv_left = (ImageView) view.findViewById(R.id.iv_left);
        expandableListView = (ExpandableListView) view.findViewById(R.id.expandableListView);
        expandableListView.setGroupIndicator(null);
        tv_title.setText("全部分类");
        // This loading dialog is closed in onError or by jieXi, whether the body parses or not.
        MyDialog.showDiaLog(getActivity());
        wangluo();
    }

    private void initData() {

    }

    private void initListenter() {
        iv_left.setOnClickListener(this);
        view_back.setOnClickListener(this);
        //展开列表点击事件
        expandableListView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
            @Override
            public boolean onChildClick(ExpandableListView expandableListView, View view, int groupPosition, int childPosition, long id) {
                adapter.setSelectedItem(groupPosition, childPosition);
                adapter.notifyDataSetChanged();
                // The cast depends on jieXi storing a List of string maps under "map"; the child's
                // json_type_id is what gets passed on.
                String type_id = ((List<Map<String, String>>) lists.get(groupPosition).get("map")).get(childPosition).get("json_type_id");
                // getActivity() must be a LieBiao when type is 1 and a ReXiao otherwise, or the
                // cast throws ClassCastException.
                if (type == 1) {
                    ((LieBiao) getActivity()).getLieBiao(type_id);
                } else {
                    ((ReXiao) getActivity()).getLieBiao(type_id);
                }
                LieBiaoDialogFragment.this.dismiss();
                // Returning true marks the child click as handled.
                return true;
            }
        });

        //关闭其它展开列表
        expandableListView.setOnGroupExpandListener(new ExpandableListView.OnGroupExpandListener() {
            @Override
            public void onGroupExpand(int groupPosition) {
                // Example: expanding group 2 of 4 collapses groups 0, 1 and 3.
                for (int j = 0; j < adapter.getGroupCount(); j++) {
                    if (groupPosition != j) {
                        expandableListView.collapseGroup(j);
                    }
                }
            }
        });
    }

    /**
     * Sizes the dialog window to the screen width and full height, anchored at the bottom;
     * getDialog() must already exist when this is called.
     */
    public void initStart() {
        DisplayMetrics dm = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);
        WindowManager.LayoutParams params =
                getDialog().getWindow().getAttributes();
        /**
         * 宽度填满屏幕
         */
        params.width = dm.widthPixels;
        //高度填满屏幕
        params.height = WindowManager.LayoutParams.MATCH_PARENT;
        //设置底部
        params.gravity = Gravity.BOTTOM;
        getDialog().getWindow().setAttributes(params);
    }

    private void wangluo() {
        RequestParams requestParams = new RequestParams(NameSpace.CATEGORY_LIST);
        // 1000 * 60 ms gives a cache lifetime of 60 seconds.
        requestParams.setCacheMaxAge(1000 * 60);
        x.http().post(requestParams, new Callback.CacheCallback<String>() {

            // Holds the cached body first; a non-null network body then replaces it, so fresh data
            // wins over cache.
            private String response = null;
            private boolean hasError = false;

            @Override
            public boolean onCache(String s) {
                response = s;
                // Returning false lets the network request go ahead; the cached body is kept as a
                // fallback.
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
                // Setting this stops onFinished from parsing, even when a cached body was
                // received.
                hasError = true;
                MyDialog.closeDialog();
                // Skips the toast if the fragment is no longer attached.
                if (getActivity() == null) return;
                Toast.makeText(getActivity(), "服务器繁忙，请稍后重试", Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onCancelled(CancelledException e) {

            }

            @Override
            public void onFinished() {
                if (getActivity() == null) return;
                // onFinished runs after success or error; parsing happens only when there was no
                // error and some body arrived.
                if (!hasError && response != null) {
                    Log.i("sagasgasgasgasg:", response);
                    jieXi(response);
                }
            }
        });
    }

    private void jieXi(String string) {
        try {
            // A new list on each parse means a repeated load replaces the groups instead of
            // appending to them.
            lists = new ArrayList<>();
            JSONObject jsonObject = new JSONObject(string);
            String status = jsonObject.getString("status");
            String msg = jsonObject.getString("msg");
            // Any status other than "1" shows the server msg, and the adapter is still built, over
            // an empty list.
            if (status.equals("1")) {
                // "data" is read as a string and parsed again, and each element is likewise
                // re-parsed from its string form.
                JSONArray array = new JSONArray(jsonObject.getString("data"));
                for (int i = 0; i < array.length(); i++) {
                    Map<String, Object> map = new HashMap<>();
                    JSONObject object = new JSONObject(array.getString(i));
                    String type_id = object.getString("type_id");
                    String name = object.getString("name");
                    String pid = object.getString("pid");
                    map.put("type_id", type_id);
                    map.put("name", name);
                    map.put("pid", pid);
                    JSONArray jsonArray = new JSONArray(object.getString("subcategories"));
                    List<Map<String, String>> mapList = new ArrayList<>();
                    for (int j = 0; j < jsonArray.length(); j++) {
                        Map<String, String> stringMap = new HashMap<>();
                        JSONObject json = new JSONObject(jsonArray.getString(j));
                        String json_type_id = json.getString("type_id");
                        String json_name = json.getString("name");
                        String json_icon = json.getString("icon");
                        String json_pid = json.getString("pid");
                        stringMap.put("json_type_id", json_type_id);
                        stringMap.put("json_name", json_name);
                        stringMap.put("json_icon", json_icon);
                        stringMap.put("json_pid", json_pid);
                        mapList.add(stringMap);
                    }
                    map.put("map", mapList);
                    lists.add(map);
                }
            } else {
                Toast.makeText(getActivity(), msg, Toast.LENGTH_SHORT).show();
            }
            initAdapter();
            MyDialog.closeDialog();
        } catch (JSONException e) {
            e.printStackTrace();
            MyDialog.closeDialog();
            Toast.makeText(getActivity(), "服务器繁忙，请稍后重试", Toast.LENGTH_SHORT).show();
        }
    }

    private void initAdapter() {
        adapter = new ZheDieListAdapter(lists, getActivity());
        expandableListView.setAdapter(adapter);
    }

    @Override
    public void onClick(View view) {
        // The left icon and the backdrop view both close the dialog.
        switch (view.getId()) {
            case R.id.iv_left:
                LieBiaoDialogFragment.this.dismiss();
                break;
            case R.id.view_back:
                LieBiaoDialogFragment.this.dismiss();
                break;
        }
    }
}
