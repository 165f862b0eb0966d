/*
 * Shows every order of the logged-in user in a pull-to-refresh list, fetched ten at a time from
 * the all-orders endpoint with the phone and token read through StringUtils. The fragment
 * registers itself for the adapter's four action interfaces, so row buttons call back here to pay,
 * cancel, delete, confirm receipt, track or review an order. Cancel, delete and confirm each post
 * the order number and, on a status of "1", remove that entry from objectList and refresh the
 * adapter; a status of "-1" or "-2" marks the user as logged out. Loading starts lazily, once the
 * view exists and the page has been made visible.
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

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.obvanix.chali.R;
import com.obvanix.chali.activity.home.FuKuan;
import com.obvanix.chali.activity.my.WuLiu;
import com.obvanix.chali.activity.shopping.PingLun;
import com.obvanix.chali.adapter.my.DingDanAdapter;
import com.obvanix.chali.utils.FindPay;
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

public class AllFragment extends Fragment implements DingDanAdapter.DaiFu, DingDanAdapter.DaiFa, DingDanAdapter.DaiShou, DingDanAdapter.DaiPing {

    private ListView listView;
    private DingDanAdapter adapter;
    /**
     * Each entry is one order, held as a List of Map<String,String> with one map per item. It is
     * handed to the adapter in initView and then changed in place (cleared, appended, entries
     * removed), each change followed by notifyDataSetChanged.
     */
    private List<Object> objectList = new ArrayList<>();
    private LinearLayout ll_zan_wu;
    private PullToRefreshListView lv_show;
    /**
     * Set once the view is inflated; together with isUIVisible it gates lazyLoad.
     */
    private boolean isViewCreted;

    private View view;
    /**
     * Set by setUserVisibleHint when the page becomes visible and cleared after lazyLoad fires, so
     * one visible hint triggers at most one load.
     */
    private boolean isUIVisible;

    public AllFragment() {
    }

    /**
     * Inflates with no parent and returns the view for the framework to add to the container. It
     * loads at once only if a visible hint has already arrived; otherwise the first load waits for
     * the next visible hint.
     */
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_all, null);
        isViewCreted = true;
        lazyLoad();

        return view;
    }

    /**
     * Runs on every start, so initView rebuilds the adapter over the same objectList and
     * re-registers this fragment as its handler each time the fragment comes back.
     */
    @Override
    public void onStart() {
        super.onStart();
        FindPay.findPay(getActivity());
        initView();
        initData();
        initLister();
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (isVisibleToUser) {
            isUIVisible = true;
            lazyLoad();
            // Records whether the view exists yet: if the visible hint arrives before
            // onCreateView, view is null, the flag stays false, and the lazyLoad call in
            // onCreateView does the first load.
            isViewCreted = view != null;
        } else {
            isUIVisible = false;
        }
    }

    /**
     * Loads the first page (offset 0) only when both flags are true, then clears isUIVisible so a
     * repeat call without a new visible hint does nothing.
     */
    public void lazyLoad() {
        if (isUIVisible && isViewCreted) {
            wangLuo(0);
            Log.e("fragment", "============>" + "All");
            isViewCreted = true;
            isUIVisible = false;
        }
    }

    private void initView() {
        lv_show = (PullToRefreshListView) view.findViewById(R.id.lv_show);
        ll_zan_wu = (LinearLayout) view.findViewById(R.id.ll_zan_wu);
        // BOTH turns on pull-down to reload from the start and pull-up to append the next page.
        lv_show.setMode(PullToRefreshBase.Mode.BOTH);
        lv_show.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
                wangLuo(0);
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
                // The offset is the number of orders already held: with 20 loaded, the request
                // sends start 20 and end 30.
                wangLuo(objectList.size());
            }
        });
        listView = lv_show.getRefreshableView();
        // The third argument is 0 here; DaiFaFragment passes 2 for its list.
        adapter = new DingDanAdapter(objectList, getActivity(), 0);
        listView.setAdapter(adapter);
        adapter.setDaiFu(this);
        adapter.setDaiFa(this);
        adapter.setDaiShou(this);
        adapter.setDaiPing(this);
        lv_show.setRefreshing(false);
    }

    private void initData() {

    }

    private void initLister() {

    }

    // page is the start offset; each request asks for the next 10 orders
    private void wangLuo(int page) {
        RequestParams requestParams = new RequestParams(NameSpace.ALL_ORDER);
        // Cached responses are kept for 1000 * 60 ms, one minute.
        requestParams.setCacheMaxAge(1000 * 60);
        requestParams.addBodyParameter("phone", StringUtils.getPhone(getActivity()));
        requestParams.addBodyParameter("token", StringUtils.getToken(getActivity()));
        requestParams.addBodyParameter("start", "" + page);
        requestParams.addBodyParameter("end", "" + (page + 10));
        x.http().post(requestParams, new Callback.CacheCallback<String>() {
            // Per-request state: hasError marks a failed call and response holds the latest body
            // from cache or network; onFinished reads both.
            private boolean hasError = false;
            private String response;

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
                // The flag is set first so onFinished skips parsing even when the fragment is
                // detached and no toast can be shown.
                hasError = true;
                if (getActivity() == null) return;
                Toast.makeText(getActivity(), "服务器繁忙，请稍后重试", Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onCancelled(CancelledException cex) {

            }

            @Override
            public void onFinished() {
                // The refresh indicator is stopped before any parsing, so it ends on errors and
                // bad JSON too.
                lv_show.onRefreshComplete();
                if (!hasError && response != null) {
                    Log.i("000000000000", response);
                    // Parsed orders collect in this local list and reach objectList only after the
                    // whole array parses, so a JSONException on any item leaves the shown list
                    // untouched.
                    List<Object> list = new ArrayList<Object>();
                    try {
                        JSONObject jsonObject = new JSONObject(response);
                        // "data" is read as a string and parsed again: an array of orders, each
                        // itself an array of item objects. Every key listed below must be present,
                        // or getString throws and the whole reply is dropped.
                        if (jsonObject.getString("status").equals("1")) {
                            JSONArray jsonArray = new JSONArray(jsonObject.getString("data"));
                            for (int i = 0; i < jsonArray.length(); i++) {
                                List<Map<String, String>> mapList = new ArrayList<>();
                                JSONArray jsonArray1 = new JSONArray(jsonArray.getString(i));
                                for (int j = 0; j < jsonArray1.length(); j++) {
                                    JSONObject jsonObject1 = new JSONObject(jsonArray1.getString(j));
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
                                    map1.put("refund", jsonObject1.getString("refund"));
                                    map1.put("status", jsonObject1.getString("status"));
                                    mapList.add(map1);
                                }
                                list.add(mapList);
                            }
                            // Only a successful first-page reply clears old orders; a failing
                            // status leaves them in place and adds nothing.
                            if (page == 0) objectList.clear();
                        }
                        // Pages are appended in arrival order, so a pull-up after a first page of
                        // ten puts the next batch behind those ten.
                        objectList.addAll(list);
                        // The placeholder replaces the list only when no orders are held at all,
                        // for example after a first page that returned none.
                        if (objectList.size() == 0) {
                            ll_zan_wu.setVisibility(View.VISIBLE);
                            lv_show.setVisibility(View.GONE);
                        } else {
                            ll_zan_wu.setVisibility(View.GONE);
                            lv_show.setVisibility(View.VISIBLE);
                        }
                        adapter.notifyDataSetChanged();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        });

    }


    @Override
    public void zhiFu(String orderNumber, int position, String coupon) {
        // Opens the payment screen with the order number, passing the coupon value under the
        // "zhifu" extra.
        startActivity(new Intent(getActivity(), FuKuan.class).putExtra("orderNumber", orderNumber).putExtra("zhifu", coupon));
        Double.parseDouble(FindPay.getMoney());
    }

    @Override
    public void exit(String orderNumber, int position) {
        // The progress dialog is closed in onError, or in onFinished once the reply has been
        // handled.
        MyDialog.showDiaLog(getActivity());
        RequestParams requestParams = new RequestParams(NameSpace.CANCEL_ORDER);
        requestParams.setCacheMaxAge(1000 * 60);
        requestParams.addBodyParameter("phone", StringUtils.getPhone(getActivity()));
        requestParams.addBodyParameter("token", StringUtils.getToken(getActivity()));
        requestParams.addBodyParameter("orderNumber", orderNumber);
        x.http().post(requestParams, new Callback.CacheCallback<String>() {
            private boolean hasError = false;
            private String response = null;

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
                MyDialog.closeDialog();
                Toast.makeText(getActivity(), "服务器繁忙，请稍后重试", Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onCancelled(CancelledException cex) {

            }

            @Override
            public void onFinished() {
                // Skips all UI work once the fragment has been detached from its activity.
                if (getActivity() == null) return;
                if (!hasError && response != null) {
                    Log.i("00000000000", response);
                    try {
                        JSONObject jsonObject = new JSONObject(response);
                        String status = jsonObject.getString("status");
                        String msg = jsonObject.getString("msg");
                        // On "1" the order is removed at the position the adapter reported, so
                        // that index must still match objectList when the reply arrives.
                        if (status.equals("1")) {
                            objectList.remove(position);
                            adapter.notifyDataSetChanged();
                        } else {
                            // "-1" and "-2" clear the stored login state through StringUtils; the
                            // server message is still shown below.
                            if (status.equals("-1") || status.equals("-2")) {
                                StringUtils.setLoggedIn(getActivity(), false);
                            }
                        }
                        MyDialog.closeDialog();
                        // The server's msg is shown for success and failure alike.
                        Toast.makeText(getActivity(), msg, Toast.LENGTH_SHORT).show();
                    } catch (JSONException e) {
                        e.printStackTrace();
                        MyDialog.closeDialog();
                        Toast.makeText(getActivity(), "服务器繁忙，请稍后重试", Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });
    }


    /**
     * Opens PingLun with key 1 for this order; ping uses key 2 to review a single item.
     */
    @Override
    public void Tui(String orderNumber, int position) {
        startActivity(new Intent(getActivity(), PingLun.class).putExtra("orderNumber", orderNumber).putExtra("key", 1));
    }

    /**
     * Same request and reply handling as exit, but posted to the remove-order endpoint.
     */
    @Override
    public void del(String orderNumber, int position) {
        MyDialog.showDiaLog(getActivity());
        RequestParams requestParams = new RequestParams(NameSpace.REMOVE_ORDER);
        requestParams.setCacheMaxAge(1000 * 60);
        requestParams.addBodyParameter("phone", StringUtils.getPhone(getActivity()));
        requestParams.addBodyParameter("token", StringUtils.getToken(getActivity()));
        requestParams.addBodyParameter("orderNumber", orderNumber);
        x.http().post(requestParams, new Callback.CacheCallback<String>() {
            boolean hasError = false;
            String response = null;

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
                MyDialog.closeDialog();
                Toast.makeText(getActivity(), "服务器繁忙，请稍后重试", Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onCancelled(CancelledException cex) {

            }

            @Override
            public void onFinished() {
                if (getActivity() == null) return;
                if (!hasError && response != null) {
                    Log.i("00000000000", response);
                    try {
                        JSONObject jsonObject = new JSONObject(response);
                        String status = jsonObject.getString("status");
                        String msg = jsonObject.getString("msg");
                        if (status.equals("1")) {
                            objectList.remove(position);
                            adapter.notifyDataSetChanged();
                        } else {
                            if (status.equals("-1") || status.equals("-2")) {
                                StringUtils.setLoggedIn(getActivity(), false);
                            }
                        }
                        MyDialog.closeDialog();
                        Toast.makeText(getActivity(), msg, Toast.LENGTH_SHORT).show();
                    } catch (JSONException e) {
                        e.printStackTrace();
                        MyDialog.closeDialog();
                        Toast.makeText(getActivity(), "服务器繁忙，请稍后重试", Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });
    }

    /**
     * The extra named orderNumber carries NameSpace.EXPRESSINFO with the order number appended,
     * not the bare number.
     */
    @Override
    public void wuLiu(String orderNumber, int position) {
        startActivity(new Intent(getActivity(), WuLiu.class).putExtra("orderNumber", NameSpace.EXPRESSINFO + orderNumber));
    }

    @Override
    public void ping(String orderNumber, int position, int size) {
        // Only a one-item order opens the review screen; for any other size this method does
        // nothing.
        if (size == 1) {
            // Reads goodsId from the first item map of the order at this position in objectList.
            String goodsId = (String) ((Map) ((List) objectList.get(position)).get(0)).get("goodsId");
            startActivity(new Intent(getActivity(), PingLun.class).putExtra("key", 2).putExtra("goodsId", goodsId).putExtra("orderNumber", orderNumber));
        }
    }

    /**
     * Confirms the order through the CONFIRM endpoint; on success the order leaves this list, as
     * after a cancel or delete.
     */
    @Override
    public void ok(String orderNumber, int position) {
        MyDialog.showDiaLog(getActivity());
        RequestParams requestParams = new RequestParams(NameSpace.CONFIRM);
        requestParams.setCacheMaxAge(1000 * 60);
        requestParams.addBodyParameter("phone", StringUtils.getPhone(getActivity()));
        requestParams.addBodyParameter("token", StringUtils.getToken(getActivity()));
        requestParams.addBodyParameter("orderNumber", orderNumber);
        x.http().post(requestParams, new Callback.CacheCallback<String>() {
            boolean hasError = false;
            String response = null;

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
                MyDialog.closeDialog();
                Toast.makeText(getActivity(), "服务器繁忙，请稍后重试", Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onCancelled(CancelledException cex) {

            }

            @Override
            public void onFinished() {
                if (getActivity() == null) return;
                if (!hasError && response != null) {
                    Log.i("00000000000", response);
                    try {
                        JSONObject jsonObject = new JSONObject(response);
                        String status = jsonObject.getString("status");
                        String msg = jsonObject.getString("msg");
                        if (status.equals("1")) {
                            objectList.remove(position);
                            adapter.notifyDataSetChanged();
                        } else {
                            if (status.equals("-1") || status.equals("-2")) {
                                StringUtils.setLoggedIn(getActivity(), false);
                            }
                        }
                        MyDialog.closeDialog();
                        Toast.makeText(getActivity(), msg, Toast.LENGTH_SHORT).show();
                    } catch (JSONException e) {
                        e.printStackTrace();
                        MyDialog.closeDialog();
                        Toast.makeText(getActivity(), "服务器繁忙，请稍后重试", Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });
    }

}
