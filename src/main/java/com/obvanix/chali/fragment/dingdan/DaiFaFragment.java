/*
 * Shows the orders the some-orders endpoint returns for status "1" in a plain ListView, with a
 * placeholder when there are none. The request runs once per lazy load, when the view exists and
 * the page has become visible, and has no paging. Each reply builds a new list of orders, each a
 * list of item maps, plus a new DingDanAdapter with third argument 2 that gets this fragment as
 * its DaiFa handler. Its one action, Tui, opens the PingLun screen for the chosen order.
 */
package com.obvanix.chali.fragment.dingdan;

import android.content.Intent;
import com.obvanix.chali.utils.NameSpace;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import com.obvanix.chali.R;
import com.obvanix.chali.activity.shopping.PingLun;
import com.obvanix.chali.adapter.my.DingDanAdapter;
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

public class DaiFaFragment extends Fragment implements DingDanAdapter.DaiFa {
    private ListView listView;
    private DingDanAdapter adapter;
    /**
     * Replaced, not appended to, on every reply that parses, and handed to a new adapter each
     * time.
     */
    private List<Object> objectList = new ArrayList<>();
    private LinearLayout ll_zan_wu;
    private boolean isViewCreated;

    private View view;
    private boolean isUIVisible;

    public DaiFaFragment() {
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_dai_fa, null);
        isViewCreated = true;
        // The load is asynchronous, so initView below has found listView and ll_zan_wu before
        // onFinished uses them.
        lazyLoad();
        initView();
        initData();
        initLister();
        return view;
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (isVisibleToUser) {
            isUIVisible = true;
            lazyLoad();
            // Records whether the view exists; a visible hint that arrives before onCreateView
            // leaves the first load to the lazyLoad call in onCreateView.
            isViewCreated = view != null;
        } else {
            isUIVisible = false;
        }
    }

    public void lazyLoad() {
        // Clears only isUIVisible after loading, so the next load needs a fresh visible hint.
        if (isViewCreated && isUIVisible) {
            wangLuo();
            Log.e("fragment", "============>" + "DaiFa");
            isUIVisible = false;
        }
    }

    private void initView() {
        listView = (ListView) view.findViewById(R.id.listview);
        ll_zan_wu = (LinearLayout) view.findViewById(R.id.ll_zan_wu);

    }

    private void initData() {

    }

    private void initLister() {
    }


    private void wangLuo() {
        RequestParams requestParams = new RequestParams(NameSpace.SHOW_SOME_ORDER);
        requestParams.setCacheMaxAge(1000 * 60);
        requestParams.addBodyParameter("phone", StringUtils.getPhone(getActivity()));
        requestParams.addBodyParameter("token", StringUtils.getToken(getActivity()));
        // Asks only for orders with status "1"; with no start or end sent, all matching orders
        // come in one reply.
        requestParams.addBodyParameter("status", "1");
        x.http().post(requestParams, new Callback.CacheCallback<String>() {
            private String response;
            private boolean hasError = false;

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
                hasError = true;
                if (getActivity() == null) return;
                Toast.makeText(getActivity(), "服务器繁忙，请稍后重试", Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onCancelled(CancelledException cex) {

            }

            @Override
            public void onFinished() {
                if (!hasError && response != null) {
                    Log.i("000000000000", response);
                    // Parsed into a local list first; a JSONException on any item drops the whole
                    // reply and leaves the earlier list and adapter in place.
                    List<Object> list = new ArrayList<Object>();
                    try {
                        JSONObject jsonObject = new JSONObject(response);
                        // Any other status leaves the list empty, so the placeholder is shown
                        // below.
                        if (jsonObject.getString("status").equals("1")) {
                            JSONArray jsonArray = new JSONArray(jsonObject.getString("data"));
                            for (int i = 0; i < jsonArray.length(); i++) {
                                List<Map<String, String>> objs = new ArrayList<>();
                                JSONArray jsonArray1 = new JSONArray(jsonArray.getString(i));
                                for (int j = 0; j < jsonArray1.length(); j++) {
                                    JSONObject jsonObject1 = new JSONObject(jsonArray1.getString(j));
                                    // Item maps here hold nine keys; refund and status, which
                                    // AllFragment reads, are not parsed.
                                    Map<String, String> map1 = new HashMap<String, String>();
                                    map1.put("img", jsonObject1.getString("img"));
                                    map1.put("orderNumber", jsonObject1.getString("orderNumber"));
                                    map1.put("goodsId", jsonObject1.getString("goodsId"));
                                    map1.put("price", jsonObject1.getString("price"));
                                    map1.put("count", jsonObject1.getString("count"));
                                    map1.put("good_name", jsonObject1.getString("good_name"));
                                    map1.put("vip", jsonObject1.getString("vip"));
                                    map1.put("properties", jsonObject1.getString("properties"));
                                    map1.put("coupon", jsonObject1.getString("coupon"));
                                    objs.add(map1);
                                }
                                list.add(objs);
                            }
                        }
                        objectList = list;
                        // A new adapter is built on each reply, so the DaiFa handler is set again
                        // below; until the first reply, adapter is null.
                        adapter = new DingDanAdapter(objectList, getActivity(), 2);
                        listView.setAdapter(adapter);
                        if (objectList.size() == 0) {
                            ll_zan_wu.setVisibility(View.VISIBLE);
                            listView.setVisibility(View.GONE);
                        } else {
                            ll_zan_wu.setVisibility(View.GONE);
                            listView.setVisibility(View.VISIBLE);
                        }
                        adapter.setDaiFa(DaiFaFragment.this);
                        adapter.notifyDataSetChanged();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        });

    }


    /**
     * Opens PingLun with key 1 for the given order; position is not used.
     */
    @Override
    public void Tui(String orderNumber, int position) {
        startActivity(new Intent(getActivity(), PingLun.class).putExtra("orderNumber", orderNumber).putExtra("key", 1));
    }
}
