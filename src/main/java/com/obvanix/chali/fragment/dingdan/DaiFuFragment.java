/*
 * Lists the user's orders fetched with status "0" through DingDanAdapter in mode 1, and handles
 * the adapter's pay and cancel actions. Loading is lazy: onCreateView and setUserVisibleHint both
 * call lazyLoad, which fires wangLuo only once the view exists and the page has just been made
 * visible. wangLuo parses the response into a new list, assigns it to objectList and builds a new
 * adapter over that same list object. This lets zhiFu and exit, which get a row position from the
 * adapter, act on the rows the ListView shows. exit removes the cancelled row once the server
 * answers status "1".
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
import com.obvanix.chali.activity.home.FuKuan;
import com.obvanix.chali.adapter.my.DingDanAdapter;
import com.obvanix.chali.utils.FindPay;
import com.obvanix.chali.utils.MyDialog;
import com.obvanix.chali.utils.StringUtils;
import com.obvanix.chali.utils.paypsd.PoprPassword;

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
 * 待付款
 */

public class DaiFuFragment extends Fragment implements DingDanAdapter.DaiFu {

    private View view;
    private ListView lv_show;
    private LinearLayout ll_zan_wu;
    private DingDanAdapter adapter;
    /**
     * One entry per order, each a List<Map<String, String>> of that order's item rows. wangLuo
     * replaces it whole, and the adapter holds the same list object, so a remove here shows up
     * after notifyDataSetChanged.
     */
    private List<Object> objectList = new ArrayList<>();
    /**
     * isViewCreated and isUIVisible must both be true for lazyLoad to fetch; isUIVisible is
     * cleared after each fetch, so one show of the page gives at most one request.
     */
    private boolean isViewCreated;
    private boolean isUIVisible;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_dai_fu, null);
        isViewCreated = true;
        // lazyLoad runs before initView, but wangLuo only starts an asynchronous request, so
        // lv_show and ll_zan_wu are found before its callbacks use them. A fetch happens here only
        // if setUserVisibleHint(true) arrived earlier while the view was still null.
        lazyLoad();
        FindPay.findPay(getActivity());
        initView();
        initData();
        initLister();
        return view;
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // Example: the hint comes before onCreateView, so isUIVisible becomes true, lazyLoad skips
        // because isViewCreated is false, and isViewCreated stays false because view is null.
        // onCreateView then sets isViewCreated, and its own lazyLoad call does the fetch.
        if (isVisibleToUser) {
            isUIVisible = true;
            lazyLoad();
            // Set after lazyLoad, so the check above uses the value left by onCreateView or an
            // earlier hint; once view is assigned this stays true.
            isViewCreated = view != null;
        } else {
            // Hiding the page drops a fetch that was still waiting for the view.
            isUIVisible = false;
        }
    }

    public void lazyLoad() {
        if (isViewCreated && isUIVisible) {
            wangLuo();
            Log.e("fragment", "============>DaiFu");
            // Cleared so a second lazyLoad call does not send another request until the page is
            // shown again.
            isUIVisible = false;
        }
    }

    private void initView() {
        lv_show = (ListView) view.findViewById(R.id.lv_show);
        ll_zan_wu = (LinearLayout) view.findViewById(R.id.ll_zan_wu);
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    private void initData() {
    }

    private void initLister() {
    }

    private void wangLuo() {
        // Posts phone, token and status "0" to SHOW_SOME_ORDER; the status picks the order group
        // (DaiShouFragment sends "2", DaiPingFragment "3"). 1000 * 60 ms gives the cached response
        // a one-minute lifetime.
        RequestParams params = new RequestParams(NameSpace.SHOW_SOME_ORDER);
        params.setCacheMaxAge(1000 * 60);
        params.addBodyParameter("phone", StringUtils.getPhone(getActivity()));
        params.addBodyParameter("token", StringUtils.getToken(getActivity()));
        params.addBodyParameter("status", "0");
        x.http().post(params, new Callback.CacheCallback<String>() {

            private boolean hasError = false;
            private String response;

            // Keeps the cached body but returns false, so the network request still goes out and
            // onSuccess can overwrite it.
            @Override
            public boolean onCache(String s) {
                response = s;
                return false;
            }

            @Override
            public void onSuccess(String s) {
                // A null body leaves any cached body in place.
                if (s != null) {
                    response = s;
                }
            }

            @Override
            public void onError(Throwable throwable, boolean b) {
                // The flag makes onFinished throw away any cached body already stored; the toast
                // is skipped when the fragment has no activity.
                hasError = true;
                if (getActivity() == null) return;
                Toast.makeText(getActivity(), "服务器繁忙，请稍后重试", Toast.LENGTH_SHORT).show();
            }

            // Cancellation sets no flag, so onFinished still renders whatever onCache stored.
            @Override
            public void onCancelled(CancelledException e) {

            }

            // Runs after success, error or cancel, so all parsing and view updates happen here
            // once.
            @Override
            public void onFinished() {
                if (!hasError) {
                    if (response != null) {
                        Log.i("000000000000", response);
                        List<Object> list = new ArrayList<>();
                        try {
                            JSONObject jsonObject = new JSONObject(response);

                            String status = jsonObject.getString("status");

                            // Any status other than "1" leaves list empty, which the code below
                            // shows as the empty-state layout.
                            if (status.equals("1")) {
                                // data is an array of arrays: each inner array is one order and
                                // each of its elements one item. Example: [[a,b],[c]] gives list
                                // two entries, holding two maps and one map.
                                JSONArray jsonArray = new JSONArray(jsonObject.getString("data"));
                                for (int i = 0; i < jsonArray.length(); i++) {
                                    List<Map<String, String>> mapList = new ArrayList<>();
                                    JSONArray jsonArray1 = new JSONArray(jsonArray.getString(i));

                                    for (int j = 0; j < jsonArray1.length(); j++) {
                                        JSONObject jsonObject1 = new JSONObject(jsonArray1.getString(j));
                                        Map<String, String> map = new HashMap<>();

                                        // getString throws JSONException if any of these nine keys
                                        // is missing; that ends the whole parse before objectList
                                        // is replaced, so the previous list and adapter stay on
                                        // screen.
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
                            // objectList and the adapter get the same list object, which exit
                            // relies on when it removes a row.
                            objectList = list;
                            adapter = new DingDanAdapter(list, getActivity(), 1);
                            lv_show.setAdapter(adapter);
                            // An empty result shows ll_zan_wu in place of the list.
                            if (objectList.size() == 0) {
                                ll_zan_wu.setVisibility(View.VISIBLE);
                                lv_show.setVisibility(View.GONE);
                            } else {
                                ll_zan_wu.setVisibility(View.GONE);
                                lv_show.setVisibility(View.VISIBLE);
                            }
                            // Registers this fragment so the adapter's pay and cancel actions
                            // reach zhiFu and exit.
                            adapter.setDaiFu(DaiFuFragment.this);
                            adapter.notifyDataSetChanged();
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        });

    }

    @Override
    public void zhiFu(String orderNumber, int position, String coupon) {
        // Opens FuKuan with the order number and the coupon under the key "zhifu". It then builds
        // a PoprPassword with the shared list, adapter and row position; the new object is not
        // kept in a field.
        startActivity(new Intent(getActivity(), FuKuan.class).putExtra("orderNumber", orderNumber).putExtra("zhifu", coupon));
        new PoprPassword(getActivity(), coupon, orderNumber, 1, objectList, adapter, position);
    }

    @Override
    public void exit(final String orderNumber, final int position) {
        // Shows the dialog that onError and onFinished close again.
        MyDialog.showDiaLog(getActivity());
        // Asks CANCEL_ORDER to cancel orderNumber; position is final so the callback can use it.
        RequestParams params = new RequestParams(NameSpace.CANCEL_ORDER);
        params.setCacheMaxAge(1000 * 60);
        params.addBodyParameter("phone", StringUtils.getPhone(getActivity()));
        params.addBodyParameter("token", StringUtils.getToken(getActivity()));
        params.addBodyParameter("orderNumber", orderNumber);
        x.http().post(params, new Callback.CacheCallback<String>() {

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
                if (getActivity() == null) return;
                MyDialog.closeDialog();
                Toast.makeText(getActivity(), "服务器繁忙，请稍后重试", Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onCancelled(CancelledException e) {

            }

            @Override
            public void onFinished() {
                // Stops when the fragment has no activity, since every step below needs
                // getActivity for toasts or the login flag.
                if (getActivity() == null) return;
                if (!hasError) {
                    if (response != null) {
                        Log.i("00000000000", response);
                        try {
                            JSONObject jsonObject = new JSONObject(response);
                            String status = jsonObject.getString("status");
                            String msg = jsonObject.getString("msg");
                            // Status "1" drops the row at position from the shared list; position
                            // indexes the list as it stood when the adapter reported the action.
                            if (status.equals("1")) {
                                objectList.remove(position);
                                adapter.notifyDataSetChanged();
                            } else if (status.equals("-1") || status.equals("-2")) {
                                StringUtils.setLoggedIn(getActivity(), false);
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
            }
        });
    }
}
