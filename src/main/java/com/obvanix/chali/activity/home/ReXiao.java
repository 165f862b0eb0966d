/*
 * Shows a two-column, pull-to-refresh grid of goods fetched page by page from one of four list
 * endpoints, and lets the user re-sort it. The intent's "key" extra picks the endpoint, and a
 * later getLieBiao call switches to the category endpoint (key 4) with a type id. Each sort
 * control (the three-entry spinner, the sales label and the price toggle) stores a value in
 * sortType and reloads from offset 0. Pull-down reloads, and pull-up appends from the current item
 * count. wangluo posts the request, and its callback parses the reply into maps held in list,
 * which backs the grid adapter and the item click that opens a goods detail screen.
 */
package com.obvanix.chali.activity.home;

import android.content.Intent;
import com.obvanix.chali.utils.NameSpace;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshGridView;
import com.obvanix.chali.BaseActivity;
import com.obvanix.chali.R;
import com.obvanix.chali.activity.LieBiaoDialogFragment;
import com.obvanix.chali.adapter.Home.GridViewAdapter;
import com.obvanix.chali.utils.MyDialog;
import com.obvanix.chali.view.MySpinner;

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

public class ReXiao extends BaseActivity implements  View.OnClickListener {
    private ImageView iv_jia;
    private TextView tv_three;
    private ImageView iv_shai;
    private LinearLayout ll_shai;
    private PullToRefreshGridView pull_to_refresh_gridview;
    private GridView gv_show;
    private GridViewAdapter adapter;
    private MySpinner sp_one;
    private List<String> data_list1;
    private LieBiao.MyAdapter myAdapter1;
    /**
     * Handed to the grid adapter in initData and afterwards only changed in place through clear
     * and addAll, never reassigned.
     */
    private List<Map<String,String>> list=new ArrayList<>();
    private List<Map<String,String>> getList=new ArrayList<>();
    private ImageView iv_back;
    int page=0;
    private ImageView iv_sou;

    /**
     * Selects the endpoint in wangluo (1 to 4), and also decides which paging parameter is sent
     * and where the price comes from; getLieBiao sets it to 4.
     */
    int key;
    int type=1;
    private TextView tv_shai;
    private LieBiaoDialogFragment lieBiaoDialogFragment=null;

    /**
     * Price-sort toggle state: 0 means no price sort, 1 ascending (priceUp), 2 descending
     * (priceDown).
     */
    private int jia=0;

    private TextView tv_jia;
    private LinearLayout ll_jia;
    /**
     * Sent as the "sort" body parameter; holds one of sort, newDown, commentDown, salesVolume,
     * priceUp or priceDown.
     */
    String sortType;
    @Override
    protected void setView() {
        setContentView(R.layout.activity_re_xiao);
        // Key is 0 when the extra is missing.
        key=getIntent().getIntExtra("key",0);
        sortType="sort";
    }

    @Override
    protected void initView() {
        sp_one = (MySpinner)findViewById(R.id.sp_one);
        tv_three = (TextView) findViewById(R.id.tv_three);
        tv_shai = (TextView) findViewById(R.id.tv_shai);
        iv_sou = (ImageView)findViewById(R.id.iv_sou);
        iv_back = (ImageView)findViewById(R.id.iv_back);
        ll_shai = (LinearLayout) findViewById(R.id.ll_shai);
        iv_shai = (ImageView) findViewById(R.id.iv_shai);
        ll_jia = (LinearLayout) findViewById(R.id.ll_jia);
        tv_jia = (TextView) findViewById(R.id.tv_jia);
        iv_jia = (ImageView) findViewById(R.id.iv_jia);
        pull_to_refresh_gridview= (PullToRefreshGridView) findViewById(R.id.pull_to_refresh_gridview);
        // BOTH enables pull-down and pull-up, which drive the two refresh callbacks registered in
        // initData.
        pull_to_refresh_gridview.setMode(PullToRefreshBase.Mode.BOTH);
    }

    /**
     * Uses the views looked up in initView, so initView has to run before this method.
     */
    @Override
    protected void initData() {
         data_list1=new ArrayList<>();
         data_list1.add("综合");
         data_list1.add("新品");
         data_list1.add("评论");
         // The spinner's adapter is told the selected position through setPositions; onClick
         // passes -1 when a sort outside the spinner takes over.
         myAdapter1=new LieBiao.MyAdapter(data_list1,this,0);
         sp_one.setAdapter(myAdapter1);

        sp_one.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Position 0 maps to "sort", 1 to "newDown" and 2 to "commentDown"; any other
                // position keeps the previous sortType.
                switch (position)
                {
                    case 0:
                        sortType="sort";
                        break;
                    case 1:
                        sortType="newDown";
                        break;
                    case 2:
                        sortType="commentDown";
                        break;
                }
                // A spinner choice reloads from offset 0, puts the price toggle back to 0 with its
                // black label and plain icon, and turns the sales label black.
                wangluo(0,sortType);
                jia=0;
                tv_jia.setTextColor(ContextCompat.getColor(ReXiao.this,R.color.black));
                iv_jia.setImageResource(R.drawable.xiao);
                myAdapter1.setPositions(position);
                myAdapter1.notifyDataSetChanged();
                tv_three.setTextColor(ContextCompat.getColor(ReXiao.this,R.color.black));
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        pull_to_refresh_gridview.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<GridView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<GridView> refreshView) {
                MyDialog.showDiaLog(ReXiao.this);
                //下拉刷新
                wangluo(0,sortType);
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<GridView> refreshView) {
                //上拉加载更多
                MyDialog.showDiaLog(ReXiao.this);
                // The number of items already shown is the offset, so with 20 items loaded the
                // next request starts at 20 and its items are appended.
                wangluo(list.size(),sortType);
            }
        });

        gv_show=pull_to_refresh_gridview.getRefreshableView();

        gv_show.setNumColumns(2);

        adapter=new GridViewAdapter(list,this,1);

        gv_show.setAdapter(adapter);

        pull_to_refresh_gridview.setRefreshing(false);

        gv_show.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The tapped position indexes list directly, and that item's goods_id is passed on
                // as the "goods_id" extra.
                startActivity(new Intent(getApplicationContext(), GoodsDetails.class)
                        .putExtra("goods_id",list.get(position).get("goods_id")));
            }
        });
    }

    @Override
    protected void initLister() {
        iv_back.setOnClickListener(this);
        ll_jia.setOnClickListener(this);
        ll_shai.setOnClickListener(this);
        tv_three.setOnClickListener(this);
        iv_sou.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId())
        {

            // Sales sort clears the spinner's marker and the price toggle, turns this label red
            // and reloads from offset 0.
            case R.id.tv_three:
                jia=0;
                tv_jia.setTextColor(ContextCompat.getColor(ReXiao.this,R.color.black));
                iv_jia.setImageResource(R.drawable.xiao);
                sortType="salesVolume";
                myAdapter1.setPositions(-1);
                myAdapter1.notifyDataSetChanged();
                tv_three.setTextColor(ContextCompat.getColor(ReXiao.this,android.R.color.holo_red_dark));

                wangluo(0,sortType);
                break;
            case R.id.iv_back:
                finish();
                if (lieBiaoDialogFragment != null) {
                    lieBiaoDialogFragment.dismiss();
                }
                break;
            case R.id.iv_sou:
                startActivity(new Intent(this,SouSuo.class));

                break;
            case R.id.ll_jia:
                tv_three.setTextColor(ContextCompat.getColor(ReXiao.this,R.color.black));
                myAdapter1.setPositions(-1);
                myAdapter1.notifyDataSetChanged();
                tv_jia.setTextColor(ContextCompat.getColor(ReXiao.this,R.color.red));
                // Taps cycle the toggle: from 0 it goes to 1 (priceUp), then to 2 (priceDown),
                // then back to 1. Only the other sort controls set it to 0.
                if (jia==0 || jia==2)
                {
                    //升序
                    iv_jia.setImageResource(R.drawable.xiao_up);
                    sortType="priceUp";
                    jia=1;
                }
                else if (jia==1)
                {
                    //降序
                    iv_jia.setImageResource(R.drawable.xiao_down);
                    sortType="priceDown";
                    jia=2;
                }
                wangluo(0,sortType);
                break;
            case R.id.ll_shai:
                jia=0;
                tv_shai.setTextColor(ContextCompat.getColor(ReXiao.this,R.color.red));
                iv_shai.setImageResource(R.drawable.ako);
                // The dialog is created once. Later taps show the same instance again rather than
                // a new one.
                if (lieBiaoDialogFragment==null)
                {
                    lieBiaoDialogFragment=new LieBiaoDialogFragment(2);

                    lieBiaoDialogFragment.show(getSupportFragmentManager(),"activity_lie_biao");
                }
                else
                {
                    lieBiaoDialogFragment.show(getSupportFragmentManager(),"activity_lie_biao");
                }
                break;
        }
    }



    String type_id;
    /**
     * Switches the screen to the category endpoint: key becomes 4 and stays 4. typeId is kept for
     * the "typeId" parameter, then the list reloads from offset 0 with the current sort.
     */
    public void getLieBiao(String typeId) {
                //回调
        key=getKey();

        type_id=typeId;
        //重新请求数据
        wangluo(0,sortType);
    }

    private int getKey() {
        return 4;
    }

    /**
     * page is the item offset to start from. 0 means a fresh load that replaces the list once the
     * reply parses, and any other value appends. The sortType parameter shadows the field, and
     * callers pass the field.
     */
    private void wangluo(final int page,String sortType) {
        RequestParams requestParams=null;
        // Only keys 1 to 4 choose an endpoint.
        if (key==1)
        {
            //热销
            requestParams=new  RequestParams(NameSpace.GET_ALL_HOT_GOOD);
        }
        else if (key==2)
        {
            //新品
            requestParams=new  RequestParams(NameSpace.GET_ALL_NEW_GOOD);
        }
        else if (key==3)
        {
            //特价
            requestParams=new  RequestParams(NameSpace.GET_ALL_CHEAP);
        }
        else if (key==4)
        {
            //筛选列表
            requestParams=new  RequestParams(NameSpace.GOODSBY_CATEID);
        }
        // Replies are cached for 60000 ms, one minute, and onCache below receives the cached copy.
        requestParams. setCacheMaxAge(60000);
        if (key==4)
        {
            requestParams.addBodyParameter("typeId",type_id);
        }
        // start is the offset and the second bound is offset plus 10, sent as limit for the
        // category endpoint and as end for the others. For example, page 20 gives start 20 and
        // limit or end 30.
        requestParams.addBodyParameter("start",""+page);
        if (key==4) {
            requestParams.addBodyParameter("limit", "" + (page + 10));
        }
        else {
            requestParams.addBodyParameter("end", "" + (page + 10));
        }
        requestParams.addBodyParameter("sort",sortType);
        // A cached body arrives through onCache. Returning false there lets the network request
        // still run, and a non-null body in onSuccess overwrites it, so onFinished parses the most
        // recent body.
        x.http().post(requestParams, new Callback.CacheCallback<String>() {
            // hasError marks a failed request so onFinished skips parsing. response holds
            // whichever body arrived last.
            boolean hasError=false;
            String response=null;
            @Override
            public boolean onCache(String result) {
                response=result;
                return false;
            }

            @Override
            public void onSuccess(String result) {
                if (result!=null)
                {
                    response=result;
                }
            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                // The dialog and the refresh must be closed here because onFinished does nothing
                // after an error.
                MyDialog.closeDialog();
                pull_to_refresh_gridview.onRefreshComplete();
                hasError=true;
                Toast.makeText(ReXiao.this, "服务器繁忙，请稍后重试", Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onCancelled(CancelledException cex) {

            }

            @Override
            public void onFinished() {
                if (!hasError) {
                    if (response!=null)
                    {
                        Log.i("000000000000",response);
                        try {
                            JSONObject jsonObject=new JSONObject(response);
                            // status and msg are both read with getString, so a reply lacking
                            // either throws JSONException and goes to the catch branch; only
                            // status "1" yields items.
                            String status=jsonObject.getString("status");
                            jsonObject.getString("msg");
                            List<Map<String, String>> list1 = new ArrayList<Map<String, String>>();
                            // For any other status list1 stays empty and list is not cleared, so
                            // the grid keeps its current items.
                            if (status.equals("1"))
                            {

                                 JSONArray jsonArray=new JSONArray(jsonObject.getString("data"));

                                for (int i=0;i<jsonArray.length();i++)
                                {

                                    JSONObject jsonMap=new JSONObject(jsonArray.getString(i));

                                    Map<String,String> map=new HashMap<String, String>();
                                    map.put("countCom",jsonMap.getString("countCom"));

                                    map.put("thumbnail",jsonMap.getString("thumbnail"));

                                    map.put("originalPrice",jsonMap.getString("originalPrice"));

                                    // Read for every item, even on key 3 where it is not used, so
                                    // each item must carry ifAttribute or parsing fails.
                                    String ifAttribute=jsonMap.getString("ifAttribute");
                                    //判断是否打折了
                                    if (key==3)
                                    {
                                        map.put("price",jsonMap.getString("cxPrice"));
                                    }
                                    else
                                    {
                                        //判断是否有ifPrice值
                                        if (ifAttribute.equals("1"))
                                        {
                                            map.put("price",jsonMap.getString("ifPrice"));
                                        }
                                        else
                                        {
                                            map.put("price",jsonMap.getString("price"));
                                        }
                                    }

                                    map.put("name",jsonMap.getString("name"));

                                    map.put("goods_id",jsonMap.getString("goods_id"));

                                    list1.add(map);
                                }

                                    // The old items are cleared only once every item has parsed,
                                    // so a failed reload keeps what is on screen.
                                    if (page==0)
                                    {
                                        ReXiao.this.list.clear();
                                    }
                            }
                            // Also runs when status is not "1", adding nothing, so the refresh
                            // indicator and loading dialog close in both cases.
                            ReXiao.this.list.addAll(list1);
                            adapter.notifyDataSetChanged();
                            pull_to_refresh_gridview.onRefreshComplete();
                            MyDialog.closeDialog();
                        } catch (JSONException e) {
                            // On a parse failure the refresh indicator and loading dialog are
                            // closed here and a busy-server message is shown.
                            e.printStackTrace();
                            pull_to_refresh_gridview.onRefreshComplete();
                            MyDialog.closeDialog();
                            Toast.makeText(ReXiao.this, "服务器繁忙，请稍后重试", Toast.LENGTH_SHORT).show();
                        }
                    }

                }
            }
        });
    }
}
