/*
 * Loads goods into a pull-to-refresh list from the fragment_qiang_one layout by POSTing the
 * argument values time and unix to NameSpace.GET_BANIC_BUY. Pulls from either end call wangluo,
 * whose xUtils callback keeps the cached or network body and parses it in onFinished into rows for
 * XianShiAdapter, which shares the list. Tapping a row opens GoodsDetails with that row's goodsId.
 * initView, initData and initLister must run in that order, because each one uses a view field
 * assigned by the step before it.
 */
package com.obvanix.chali.fragment.snapup;

import android.annotation.SuppressLint;
import com.obvanix.chali.utils.NameSpace;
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
 * The lint check against non-default fragment constructors is silenced; time and unix are also
 * kept in the arguments bundle, so a fragment the system recreates still has them.
 */
@SuppressLint("ValidFragment")
public class OneQiangFragment extends Fragment {
   private View view;
    private ListView listView;
    private PullToRefreshListView pull_to_refresh_list;
    /**
     * Each row is a map with the keys number, thumbnail, originalPrice, goodsId, price, name and
     * stock. This same object is given to XianShiAdapter, so it is changed in place and then
     * notifyDataSetChanged is called.
     */
    private List<Map<String,String>> list=new ArrayList<>();
    private XianShiAdapter adapter;
    /**
     * These are filled by the two-argument constructor but overwritten from the arguments in every
     * wangluo call, so the bundle decides what is sent.
     */
    private String time;
    private String unix;
    public OneQiangFragment(String time,String unix){
        this.time=time;
        this.unix=unix;
        Bundle args=new Bundle();
        args.putString("time",time);
        args.putString("unix",unix);
        setArguments(args);
    }
    /**
     * This constructor sets no arguments, and wangluo reads time and unix through getArguments, so
     * a bundle must be supplied before the first refresh.
     */
    public OneQiangFragment(){
    }
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        view=inflater.inflate(R.layout.fragment_qiang_one,null,false);
        initView();
        initData();
        initLister();
        return view;
    }

    private void initView() {
        pull_to_refresh_list= (PullToRefreshListView) view.findViewById(R.id.pull_to_refresh_list);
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
                // A pull from the bottom passes the row count, for example 12 with twelve rows
                // shown. A pull from the top passes 0.
                wangluo(list.size());
            }
        });
      listView=pull_to_refresh_list.getRefreshableView();
        adapter=new XianShiAdapter(list,getActivity());
        listView.setAdapter(adapter);
        // This enters the refreshing state without a user pull, and the library then calls the
        // listener above, so the first load is started here.
        pull_to_refresh_list.setRefreshing(false);
    }

    private void initLister() {
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
              // The list's first row is the pull header, so position is one above the list index;
              // position 1 opens entry 0.
              startActivity(new Intent(getActivity(), GoodsDetails.class).putExtra("goods_id",list.get(position-1).get("goodsId")));
            }
        });
    }
    /**
     * page affects only the clear for page 0; the body posted holds just unixTime and time.
     */
    private void wangluo(final int page) {
        RequestParams params=new RequestParams(NameSpace.GET_BANIC_BUY);
        // 1000 * 60 means 60 000 ms, so a cached reply for these parameters can be offered for one
        // minute.
        params.setCacheMaxAge(1000 * 60);
        time=getArguments().getString("time");
        unix=getArguments().getString("unix");
        params.addBodyParameter("unixTime",unix);
        params.addBodyParameter("time",time);
        // This logs the two values actually posted, which were read from the arguments just above.
        Log.i("fafasfaf",unix+"?????"+time);
        x.http().post(params, new Callback.CacheCallback<String>() {
            private String content = null;
            private boolean hasError = false;
            @Override
            public boolean onCache(String result) {

                content = result;
                // Returning false saves the cached text without accepting it, so the request still
                // goes to the network and a non-null onSuccess body replaces content.
                return false;
            }

            @Override
            public void onSuccess(String result) {
                // 获得信息
                if (result != null) {
                    content = result;

                }

            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                // hasError stops onFinished from parsing, so a cached body received before the
                // failure is not displayed.
                hasError = true;
                pull_to_refresh_list.onRefreshComplete();
                if (getActivity() == null) return;
                Toast.makeText(getActivity(), "服务器繁忙，请稍后重试", Toast.LENGTH_SHORT).show();

            }

            @Override
            public void onCancelled(CancelledException cex) {

            }

            @Override
            public void onFinished() {

                // onFinished runs after success, error or cancel. A cancel leaves hasError false,
                // so any cached body is still parsed.
                if (!hasError) {
                    if (content != null) {
                        Log.i("000000000",content);
                        try {
                            List<Map<String,String>> linshi=new ArrayList<>();
                            JSONObject josn=new JSONObject(content);
                            String status = josn.getString("status");
                            // msg is never used, but getString throws when the key is missing, so
                            // such a reply lands in the catch.
                            String msg = josn.getString("msg");
                            // With any other status, linshi stays empty, so the existing rows
                            // remain.
                            if(status.equals("1")){

                              JSONArray jsonArray=new JSONArray(josn.getString("qianggou"));
                                // This clear runs for every page when status is "1", so list then
                                // holds only this reply's rows; the page check repeats it for 0.
                                list.clear();
                                if(page==0){
                                    list.clear();
                                }
                                // Each field is read with getString, so a missing key throws and
                                // ends parsing in the catch below.
                                for (int i=0;i<jsonArray.length();i++){
                                    Map<String,String> goods=new HashMap<>();
                                    JSONObject json2=new JSONObject(jsonArray.getString(i));
                                    goods.put("number",json2.getString("number"));
                                    goods.put("thumbnail",json2.getString("thumbnail"));
                                    goods.put("originalPrice",json2.getString("originalPrice"));
                                    goods.put("goodsId",json2.getString("goodsId"));
                                    goods.put("price",json2.getString("price"));
                                    goods.put("name",json2.getString("name"));
                                    goods.put("stock",json2.getString("stock"));

                                    linshi.add(goods);
                                }
                            }
                            // Here the indicator is stopped before the rows are added, or in the
                            // catch below when parsing fails.
                            pull_to_refresh_list.onRefreshComplete();
                                // The whole array must parse before anything is added, so one
                                // failing element adds no rows.
                                list.addAll(linshi);
                                adapter.notifyDataSetChanged();

                        } catch (JSONException e) {
                            e.printStackTrace();
                            pull_to_refresh_list.onRefreshComplete();
                        }
                    }
                }
            }
        });
    }
}
