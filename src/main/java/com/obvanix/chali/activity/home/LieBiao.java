/*
 * Shows a two-column grid of goods for a category or a search word, with sort controls above it
 * and more goods loaded on pull-up. setView reads the launch extras into key and type_id, and
 * these decide whether wangLuo posts to the category endpoint or the search endpoint. The spinner,
 * the sales label and the price toggle each set sortType and call wangLuo from offset 0, while a
 * pull-up calls it from the current item count. wangLuo's callback parses each response into maps,
 * clears getList on a fresh start, appends the new rows and refreshes the grid adapter. Tapping a
 * cell opens its details by goods_id.
 */
package com.obvanix.chali.activity.home;

import android.content.Context;
import com.obvanix.chali.utils.NameSpace;
import android.content.Intent;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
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

/*
 * 列表
 * */
public class LieBiao extends BaseActivity implements View.OnClickListener{
    private ImageView iv_back, iv_sou, iv_shai, iv_jia;    //返回，搜索，筛选，箭头
    private TextView tv_shai, tv_jia, tv_three;                        //筛选，价格，销量
    private MySpinner sp_one;                              //综合、新品、评论下拉框
    private List<String> data_list1;                        //存储下拉框的内容
    private MyAdapter myAdapter1;
    private GridViewAdapter adapter;
    private LinearLayout ll_shai, ll_jia;        //筛选、价格
    private List<Map<String, String>> list = new ArrayList<>();        //下载的主界面的数据类型
    /**
     * Rows actually shown in the grid. wangLuo only changes it in place with clear and addAll and
     * never reassigns it, so the adapter built over it in initLister stays in step after
     * notifyDataSetChanged.
     */
    private List<Map<String, String>> getList = new ArrayList<>();
    private PullToRefreshGridView pull_to_refresh_gridview;
    private GridView gv_show;
    /**
     * key picks the data source as set in setView (1 home entry, 2 category, 3 search); page is
     * the start offset of the last pull-up request.
     */
    int key, page = 0;
    /**
     * Holds a category id for keys 1 and 2 but the search word for key 3; wangLuo sends it as
     * "typeId" or "word" to match.
     */
    String type_id;
    String name;
    /**
     * Takes one of the six values assigned in this class (sort, newDown, commentDown, salesVolume,
     * priceUp, priceDown) and is sent as the "sort" body parameter.
     */
    String sortType;//sort   newDown  commentDown

    int type = 1;//下拉方式    1初始化    2刷新

    private LieBiaoDialogFragment lieBiaoDialogFragment = null;

    @Override
    protected void setView() {
        setContentView(R.layout.activity_lie_biao);
        key = getIntent().getIntExtra("key", 0);
        sortType = "sort";
        if (key == 1) {        //首页的数据类型
            // For key 1 the caller passes the whole list of home entries plus the tapped position,
            // and the type id is taken from that entry's json_type_id.
            list = (List<Map<String, String>>) getIntent().getSerializableExtra("sss");
            int position = getIntent().getIntExtra("position", 0);
            type_id = list.get(position).get("json_type_id");
        } else if (key == 2) {
            type_id = getIntent().getStringExtra("typeId");
            name = getIntent().getStringExtra("name");
        } else if (key == 3) {
            // For a search the word itself is stored in type_id, and wangLuo sends it under
            // "word".
            type_id = getIntent().getStringExtra("word");
        }
    }

    @Override
    protected void initView() {

        //综合下拉框
        sp_one= (MySpinner) findViewById(R.id.sp_one);
        tv_three= (TextView) findViewById(R.id.tv_three);
        tv_shai= (TextView) findViewById(R.id.tv_shai);
        //搜索
        iv_sou= (ImageView) findViewById(R.id.iv_sou);
        //返回
        iv_back= (ImageView) findViewById(R.id.iv_back);
        //筛选
        ll_shai= (LinearLayout) findViewById(R.id.ll_shai);
        iv_shai= (ImageView) findViewById(R.id.iv_shai);
        //价格
        ll_jia= (LinearLayout) findViewById(R.id.ll_jia);
        tv_jia= (TextView) findViewById(R.id.tv_jia);
        iv_jia= (ImageView) findViewById(R.id.iv_jia);
        //GridView
        pull_to_refresh_gridview= (PullToRefreshGridView) findViewById(R.id.pull_to_refresh_gridview);
        // PULL_FROM_END enables only pull-up loading, which is why onPullDownToRefresh below has
        // no body.
        pull_to_refresh_gridview.setMode(PullToRefreshBase.Mode.PULL_FROM_END);
    }

    @Override
    protected void initData() {
        //综合下拉框
        data_list1 = new ArrayList<>();
        data_list1.add("综合");
        data_list1.add("新品");
        data_list1.add("评论");
        // Starting highlight is index 0, so the first label is red and matches the "sort" value
        // set in setView.
        myAdapter1 = new MyAdapter(data_list1, this, 0);
        sp_one.setAdapter(myAdapter1);
        sp_one.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Spinner position maps to a sort key: 0 gives sort, 1 gives newDown, 2 gives
                // commentDown.
                switch (position){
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
                // A new sort restarts at offset 0, so onFinished clears getList before adding
                // rows. The price toggle goes back to off with a black label and neutral arrow,
                // and the sales label is unhighlighted, so only the chosen spinner item stays red.
                wangLuo(0,sortType);
                jia=0;
                tv_jia.setTextColor(ContextCompat.getColor(LieBiao.this, R.color.black));
                iv_jia.setImageResource(R.drawable.xiao);
                myAdapter1.setPositions(position);
                myAdapter1.notifyDataSetChanged();
                tv_three.setTextColor(ContextCompat.getColor(LieBiao.this,R.color.black));
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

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
        //刷新监听器
        pull_to_refresh_gridview.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<GridView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<GridView> refreshView) {

            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<GridView> refreshView) {
                MyDialog.showDiaLog(LieBiao.this);
                // The next page starts after what is already loaded: with 20 items shown, wangLuo
                // sends start 20.
                page = getList.size();
                wangLuo(page,sortType);
            }
        });

        //GridView
        gv_show=pull_to_refresh_gridview.getRefreshableView();
        gv_show.setNumColumns(2);
        adapter=new GridViewAdapter(getList,this,1);
        gv_show.setAdapter(adapter);
        pull_to_refresh_gridview.setRefreshing(false);
        gv_show.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // position indexes getList directly, one row per grid cell, and that row's
                // goods_id is passed to the details screen.
                startActivity(new Intent(getApplicationContext(),GoodsDetails.class).putExtra("goods_id",getList.get(position).get("goods_id")));
            }
        });
    }

    /**
     * Price sort state: 0 off, 1 ascending, 2 descending. The spinner, sales and filter handlers
     * reset it to 0.
     */
    private int jia = 0;

    @Override
    public void onClick(View view) {
        switch (view.getId()){
            case R.id.tv_three:
                // Sales sort clears the price toggle and the spinner highlight (index -1 matches
                // no row), so only the sales label turns red.
                jia=0;
                tv_jia.setTextColor(ContextCompat.getColor(LieBiao.this, R.color.black));
                iv_jia.setImageResource(R.drawable.xiao);
                sortType="salesVolume";
                myAdapter1.setPositions(-1);
                myAdapter1.notifyDataSetChanged();
                tv_three.setTextColor(ContextCompat.getColor(LieBiao.this,android.R.color.holo_red_dark));
                wangLuo(0,sortType);
                break;
            //返回
            case R.id.iv_back:
                finish();
                // The filter dialog exists only if the filter was tapped at least once.
                if (lieBiaoDialogFragment != null) {
                    lieBiaoDialogFragment.dismiss();
                }
                break;
            //搜索
            case R.id.iv_sou:
                // If this screen was opened from a search (key 3), the search button closes it and
                // returns there instead of opening another search screen.
                if (key == 3) {
                    finish();
                    if (lieBiaoDialogFragment != null) {
                        lieBiaoDialogFragment.dismiss();
                    }
                } else {
                    startActivity(new Intent(this, SouSuo.class));
                }
                break;
            case R.id.ll_jia:
                tv_three.setTextColor(ContextCompat.getColor(LieBiao.this,R.color.black));
                myAdapter1.setPositions(-1);
                myAdapter1.notifyDataSetChanged();

                tv_jia.setTextColor(ContextCompat.getColor(this, R.color.red));
                // Each tap flips the direction: from off or descending it goes to ascending, from
                // ascending to descending, so the taps run off → priceUp → priceDown → priceUp.
                if (jia==0||jia==2){
                    iv_jia.setImageResource(R.drawable.xiao_up);
                    sortType="priceUp";
                    jia=1;
                }else if (jia==1){
                    iv_jia.setImageResource(R.drawable.xiao_down);
                    sortType="priceDown";
                    jia=2;
                }
                wangLuo(0,sortType);

                break;
            //筛选
            case R.id.ll_shai:
                // Resets the price state so the next price tap starts with ascending.
                jia=0;
                tv_shai.setTextColor(ContextCompat.getColor(this, R.color.red));
                iv_shai.setImageResource(R.drawable.ako);
                // The dialog fragment is built once; later taps show the same instance again
                // instead of a new one.
                if (lieBiaoDialogFragment == null) {
                    lieBiaoDialogFragment = new LieBiaoDialogFragment(1);
                    lieBiaoDialogFragment.show(getSupportFragmentManager(), "activity_lie_biao");
                } else {
                    lieBiaoDialogFragment.show(getSupportFragmentManager(), "activity_lie_biao");
                }
                break;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

    }

    /**
     * Reloads the grid for another category id. getKey forces key to 1, so wangLuo uses the
     * category endpoint even if the screen came from a search; it restarts at offset 0 with the
     * current sort.
     */
    public void getLieBiao(String typeId) {
        key = getKey();
        type_id = typeId;
        wangLuo(0,sortType);
    }

    private int getKey() {
        return 1;
    }


    /**
     * Posts one page request and merges the result into getList. i is the start offset, and 0
     * means a fresh list that replaces the current rows.
     */
    private void wangLuo(final int i,String sortType) {
        RequestParams params=null;
        if (key==1||key==2){//key = 1，首页  key=2，分类
             params=new RequestParams(NameSpace.GOODSBY_CATEID);
            // 1000*60 ms means a cached reply can be reused for up to one minute.
            params.setCacheMaxAge(1000*60);
            params.addBodyParameter("typeId",type_id);
        }else if (key==3){//key=3,搜索
            params=new RequestParams(NameSpace.SEARCH);
            params.setCacheMaxAge(1000*60);
            params.addBodyParameter("word",type_id);
        }
        params.addBodyParameter("start",i+"");
        // limit is sent as i+10; for example, i 20 sends start 20 and limit 30.
        params.addBodyParameter("limit",i+10+"");
        params.addBodyParameter("sort",sortType);
        x.http().post(params, new Callback.CacheCallback<String>() {
            private boolean hasError = false;

            private String response=null;

            @Override
            public boolean onCache(String s) {
                response=s;
                // Returning false keeps the cached text only as a fallback: xUtils still goes to
                // the network, and a non-null reply in onSuccess overwrites it.
                return false;
            }

            @Override
            public void onSuccess(String s) {
                if(s!=null){
                    response=s;
                }
            }

            @Override
            public void onError(Throwable throwable, boolean b) {
                // Lets onFinished skip parsing after a failure; the dialog is closed here as well.
                hasError=true;
                MyDialog.closeDialog();
                Toast.makeText(LieBiao.this,"服务器繁忙，请稍后重试",Toast.LENGTH_SHORT).show();

            }

            @Override
            public void onCancelled(CancelledException e) {

            }

            @Override
            public void onFinished() {
                // onFinished runs after success and after error, so the loading dialog and the
                // pull-up indicator are stopped here before any early return.
                MyDialog.closeDialog();
                pull_to_refresh_gridview.onRefreshComplete();
                if (hasError||response==null){
                    return;
                }
                Log.i("000000000000",response);
                // A JSONException in any row aborts before getList is cleared, so the grid keeps
                // what it showed before.
                try {
                    JSONObject jsonObject=new JSONObject(response);
                    String status=jsonObject.getString("status");
                    String msg=jsonObject.getString("msg");
                    List<Map<String,String>> mapList=new ArrayList<>();
                    // Only status "1" carries rows. Any other status shows the server's msg and
                    // adds nothing, leaving the current list in place.
                    if (status.equals("1")){
                        JSONArray jsonArray=new JSONArray(jsonObject.getString("data"));
                        for (int j=0;j<jsonArray.length();j++){
                            Map<String,String> map=new HashMap<String,String>();
                            JSONObject object=new JSONObject(jsonArray.getString(j));
                            map.put("countCom",object.getString("countCom"));
                            map.put("thumbnail",object.getString("thumbnail"));
                            map.put("originalPrice",object.getString("originalPrice"));
                            // When ifAttribute is "1" the shown price comes from ifPrice instead
                            // of price.
                            if (object.getString("ifAttribute").equals("1")){
                                map.put("price",object.getString("ifPrice"));
                            }else {
                                map.put("price",object.getString("price"));
                            }
                            map.put("name",object.getString("name"));
                            map.put("goods_id",object.getString("goodsId"));
                            mapList.add(map);
                        }
                        //请求从头开始时清空原有数据
                        if (i==0){
                            getList.clear();
                        }
                    }else {
                        Toast.makeText(LieBiao.this,msg,Toast.LENGTH_SHORT).show();
                    }
                    type=2;
                    // On a fresh request this refills the list emptied above; on a pull-up it
                    // extends the list.
                    getList.addAll(mapList);
                    adapter.notifyDataSetChanged();
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }
        });
    }


    /**
     * Spinner adapter for the sort labels. It paints the row at index positions red and every
     * other row black, and -1 leaves all rows black.
     */
    public static final class MyAdapter extends BaseAdapter {
        private LayoutInflater mLayoutInflater;
        private List<String> mDataList;
        private int positions, type;
        private Context context;

        public MyAdapter(List<String> dataList, Context context, int positions) {
            mDataList = dataList;
            this.context=context;
            this.positions = positions;
            mLayoutInflater = LayoutInflater.from(context);
        }

        /**
         * Returns the new index. Callers must follow with notifyDataSetChanged for the colours to
         * repaint.
         */
        public int setPositions(int position) {
            positions=position;
            return positions;
        }

        @Override
        public int getCount() {
            return mDataList.size();
        }

        @Override
        public Object getItem(int position) {
            return mDataList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = mLayoutInflater.inflate(R.layout.item_lie_biao, parent, false);
            TextView textView = (TextView) view.findViewById(R.id.item_main_tv);
            textView.setText(mDataList.get(position));

            if (position==positions){
                textView.setTextColor(ContextCompat.getColor(context,android.R.color.holo_red_dark));
            }else {
                textView.setTextColor(ContextCompat.getColor(context,R.color.black));
            }
            return view;
        }
    }
}
