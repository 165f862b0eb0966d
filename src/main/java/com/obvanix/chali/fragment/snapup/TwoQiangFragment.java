/*
 * Shows one time slot of a sale list in a pull-to-refresh list that can be pulled from either end,
 * filled from the GET_BANIC_BUY endpoint. onCreateView runs three steps in order. It finds the
 * list view, installs the refresh listener and the adapter, and then attaches the row click
 * handler, which needs the listView that is only set in initData. Each pull gesture calls wangluo,
 * which posts the slot's time and unix values and, when the request finishes, parses the returned
 * items into the shared list the adapter renders. Tapping a row opens GoodsDetails with that row's
 * goodsId.
 */
package com.obvanix.chali.fragment.snapup;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.obvanix.chali.R;
import com.obvanix.chali.activity.home.GoodsDetails;
import com.obvanix.chali.adapter.XianShiAdapter;
import com.obvanix.chali.utils.NameSpace;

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
 * The lint check is silenced because the fragment declares a constructor with arguments next to
 * the no-argument one.
 */
@SuppressLint("ValidFragment")
public class TwoQiangFragment extends Fragment {
    private PullToRefreshListView pull_to_refresh_list;
    private ListView listView;
    private View view;
    /**
     * Backing data shared by the adapter, the click handler and the request callback; each map
     * holds the seven string fields read from one returned item.
     */
    private List<Map<String,String>> list=new ArrayList<Map<String,String>>();
    private XianShiAdapter adapter;
    private String time,unix;
    public TwoQiangFragment(String time,String unix) {
        this.time=time;
        this.unix=unix;
        // The values also go into the arguments bundle, because the fields alone are lost when the
        // framework re-creates the fragment through the no-argument constructor.
        Bundle args=new Bundle();
        args.putString("time",time);
        args.putString("unix",unix);
        setArguments(args);
    }
    public TwoQiangFragment() {
    }

    @SuppressWarnings("ResourceType")
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Inflated with no parent and not attached, since the fragment manager attaches the
        // returned view itself.
        view = inflater.inflate(R.layout.fragment_qiang_two, null, false);
        initView();
        initData();
        initLister();
        return view;
    }
    private void initView() {
        pull_to_refresh_list= (PullToRefreshListView) view.findViewById(R.id.pull_to_refresh_list);
        // BOTH enables pull-down, which reloads with offset 0, and pull-up, which passes the
        // current row count.
        pull_to_refresh_list.setMode(PullToRefreshBase.Mode.BOTH);
    }

    private void initData() {
        pull_to_refresh_list.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {

                wangluo(0);
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
                // The count of loaded rows, e.g. 10 after a first load of 10; wangluo only
                // compares it with 0.
                wangluo(list.size());
            }
        });
        listView = pull_to_refresh_list.getRefreshableView();
        adapter=new XianShiAdapter(list,getActivity());
        listView.setAdapter(adapter);
        // Starts the refreshing state without an animated scroll, so the listener registered above
        // performs the first load; it comes after setAdapter so parsed rows have an adapter to
        // notify.
        pull_to_refresh_list.setRefreshing(false);
    }

    private void initLister() {
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The position is shifted down by one, so tapping position 1 reads list index 0.
                startActivity(new Intent(getActivity(), GoodsDetails.class)
                .putExtra("goods_id",list.get(position-1).get("goodsId")));
            }
        });
    }

    private void wangluo(final int page){
        RequestParams params=new RequestParams(NameSpace.GET_BANIC_BUY);
        // A cached response may be used for up to 1000*60 = 60,000 ms.
        params.setCacheMaxAge(1000*60);
        // The fields are refreshed from the arguments bundle before every request.
        time=getArguments().getString("time");
        unix=getArguments().getString("unix");
        params.addBodyParameter("unixTime",unix);
        params.addBodyParameter("time",time);
        x.http().post(params, new Callback.CacheCallback<String>() {
            // Per-request state: the callback keeps the latest body from the cache or the network
            // and whether an error occurred, and all parsing waits for onFinished.
            private String response=null;
            private boolean hasError=false;
            @Override
            public boolean onCache(String result) {
                response=result;
                // Returning false keeps the network request going rather than settling for the
                // cached copy; a later onSuccess body overwrites it.
                return false;
            }

            @Override
            public void onSuccess(String result) {
                if (result!=null){
                    response=result;
                }
            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                // The flag stops onFinished from parsing a cached body, and the refresh indicator
                // is cleared before the activity check so it still stops spinning after the
                // fragment detaches.
                hasError=true;
                pull_to_refresh_list.onRefreshComplete();
                if (getActivity() == null) return;
                Toast.makeText(getActivity(),"\u670d\u52a1\u5668\u7e41\u5fd9\uff0c\u8bf7\u7a0d\u540e\u91cd\u8bd5",Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onCancelled(CancelledException cex) {

            }

            @Override
            public void onFinished() {
                if (!hasError&&response!=null){
                    Log.i("000000000",response);
                    try {
                        // Rows are collected separately and appended in one step, so the adapter
                        // is notified once; if status is not "1", nothing is added but the
                        // indicator still completes.
                        List<Map<String,String>> lists=new ArrayList<Map<String, String>>();
                        JSONObject jsonObject=new JSONObject(response);
                        String status=jsonObject.getString("status");
                        String msg=jsonObject.getString("msg");
                        if (status.equals("1")){
                            list.clear();
                            // The items array sits under the qianggou key; it is read as a string
                            // and parsed again.
                            JSONArray jsonArray=new JSONArray(jsonObject.getString("qianggou"));
                            if (page==0){
                                list.clear();
                            }
                            for (int i=0;i<jsonArray.length();i++){
                                Map<String,String> map=new HashMap<String, String>();
                                JSONObject object=new JSONObject(jsonArray.getString(i));
                                // getString throws JSONException if any of these seven keys is
                                // missing, which abandons the whole response at the catch below.
                                map.put("number",object.getString("number"));
                                map.put("thumbnail",object.getString("thumbnail"));
                                map.put("originalPrice",object.getString("originalPrice"));
                                map.put("goodsId",object.getString("goodsId"));
                                map.put("price",object.getString("price"));
                                map.put("name",object.getString("name"));
                                map.put("stock",object.getString("stock"));
                                lists.add(map);
                            }
                        }
                        list.addAll(lists);
                        adapter.notifyDataSetChanged();
                        pull_to_refresh_list.onRefreshComplete();
                    } catch (JSONException e) {
                        e.printStackTrace();
                        // Completes the refresh on malformed JSON so the list does not stay in its
                        // loading state.
                        pull_to_refresh_list.onRefreshComplete();
                    }

                }
            }
        });
    }
}
