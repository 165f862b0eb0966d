/*
 * Shows the user's orders fetched with status "3" through DingDanAdapter in mode 4, and answers
 * the adapter's logistics and review actions. lazyLoad fetches only once the view exists and the
 * page has just been made visible, then clears the visible flag. wangLuo parses the nested order
 * arrays into objectList, builds a new adapter over it and registers this fragment as its DaiPing
 * listener. ping hands one order's item maps to PingJiaActivity, and wuLiu opens WuLiu for an
 * order.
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
import com.obvanix.chali.activity.my.WuLiu;
import com.obvanix.chali.activity.shopping.PingJiaActivity;
import com.obvanix.chali.adapter.my.DingDanAdapter;
import com.obvanix.chali.utils.StringUtils;

import java.io.Serializable;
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
 * 待评价
 */

public class DaiPingFragment extends Fragment implements DingDanAdapter.DaiPing {

    private View view;
    private ListView lv_show;
    private DingDanAdapter adapter;
    /**
     * One List<Map<String, String>> of item rows per order, replaced whole on each load; ping
     * reads it by row position.
     */
    private List<Object> objectList = new ArrayList<>();
    private LinearLayout ll_zan_wu;
    private boolean isUIVisible;
    private boolean isViewCreated;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_dai_ping, null);
        isViewCreated = true;
        // Safe before initView because wangLuo's results arrive through later callbacks; it
        // fetches only if the visible hint came first.
        lazyLoad();
        initView();
        initData();
        initLister();
        return view;
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // lazyLoad sees the isViewCreated left by onCreateView. If the hint comes before the view,
        // view is null, so the fetch waits and onCreateView's own lazyLoad does it.
        if (isVisibleToUser) {
            isUIVisible = true;
            lazyLoad();
            isViewCreated = view != null;
        } else {
            isUIVisible = false;
        }
    }

    public void lazyLoad() {
        if (isUIVisible && isViewCreated) {
            wangLuo();
            Log.e("fragment", "============>DaiPing");
            // Cleared so the page fetches once per time it becomes visible.
            isUIVisible = false;
        }
    }

    private void initView() {
        lv_show = (ListView) view.findViewById(R.id.lv_show);
        ll_zan_wu = (LinearLayout) view.findViewById(R.id.ll_zan_wu);
    }

    private void initData() {
    }

    private void initLister() {
    }

    private void wangLuo() {
        // Same request as the other order pages but with status "3"; the cache lifetime is 60000
        // ms, one minute.
        RequestParams params = new RequestParams(NameSpace.SHOW_SOME_ORDER);
        params.setCacheMaxAge(1000 * 60);
        params.addBodyParameter("phone", StringUtils.getPhone(getActivity()));
        params.addBodyParameter("token", StringUtils.getToken(getActivity()));
        params.addBodyParameter("status", "3");
        x.http().post(params, new Callback.CacheCallback<String>() {

            private boolean hasError = false;
            private String response;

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
                // The flag makes onFinished ignore any cached body.
                hasError = true;
                if (getActivity() == null) return;
                Toast.makeText(getActivity(), "服务器繁忙，请稍后重试", Toast.LENGTH_SHORT).show();
            }

            // Nothing is flagged here, so a cached body is still rendered after a cancel.
            @Override
            public void onCancelled(CancelledException e) {

            }

            @Override
            public void onFinished() {
                if (!hasError) {
                    if (response != null) {
                        Log.i("000000000000", response);
                        List<Object> list = new ArrayList<>();
                        try {
                            JSONObject jsonObject = new JSONObject(response);

                            String status = jsonObject.getString("status");

                            // Any other status yields an empty list and the empty-state layout.
                            if (status.equals("1")) {
                                // Each element of data is one order's array of items, and each
                                // item becomes a map of nine string fields. A missing key throws
                                // JSONException and keeps the old list on screen.
                                JSONArray jsonArray = new JSONArray(jsonObject.getString("data"));
                                for (int i = 0; i < jsonArray.length(); i++) {
                                    List<Map<String, String>> mapList = new ArrayList<>();
                                    JSONArray jsonArray1 = new JSONArray(jsonArray.getString(i));

                                    for (int j = 0; j < jsonArray1.length(); j++) {
                                        JSONObject jsonObject1 = new JSONObject(jsonArray1.getString(j));
                                        Map<String, String> map = new HashMap<>();

                                        map.put("img", jsonObject1.getString("img"));
                                        map.put("orderNumber", jsonObject1.getString("orderNumber"));
                                        map.put("goodsId", jsonObject1.getString("goodsId"));
                                        map.put("price", jsonObject1.getString("price"));
                                        map.put("count", jsonObject1.getString("count"));
                                        map.put("good_name", jsonObject1.getString("good_name"));
                                        map.put("vip", jsonObject1.getString("vip"));
                                        map.put("properties", jsonObject1.getString("properties"));
                                        map.put("coupon", jsonObject1.getString("coupon"));
                                        mapList.add(map);
                                    }
                                    list.add(mapList);
                                }
                            }
                            objectList = list;
                            // The adapter is built over the same list object as objectList.
                            adapter = new DingDanAdapter(objectList, getActivity(), 4);
                            lv_show.setAdapter(adapter);
                            if (objectList.size() == 0) {
                                ll_zan_wu.setVisibility(View.VISIBLE);
                                lv_show.setVisibility(View.GONE);
                            } else {
                                ll_zan_wu.setVisibility(View.GONE);
                                lv_show.setVisibility(View.VISIBLE);
                            }
                            // No notifyDataSetChanged follows because the adapter was just
                            // attached with its full list.
                            adapter.setDaiPing(DaiPingFragment.this);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        });
    }

    @Override
    public void del(String orderNumber, int position) {
    }

    /**
     * Puts EXPRESSINFO joined with the order number under the key "orderNumber", so WuLiu receives
     * the combined string, not the bare number; position is not used.
     */
    @Override
    public void wuLiu(String orderNumber, int position) {
        //物流
        startActivity(new Intent(getActivity(), WuLiu.class).putExtra("orderNumber", NameSpace.EXPRESSINFO + orderNumber));
    }

    /**
     * Sends the whole item list of the order at position, as built in wangLuo. The cast holds
     * because it is an ArrayList of HashMaps, both Serializable; size is not used.
     */
    @Override
    public void ping(String orderNumber, int position, int size) {
        //评价
        startActivity(new Intent(getActivity(), PingJiaActivity.class).putExtra("list", (Serializable) objectList.get(position)));
    }
}
