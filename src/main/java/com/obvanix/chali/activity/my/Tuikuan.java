/*
 * Shows the user's refund orders in a pull-to-refresh list that pages through the server ten
 * orders at a time. Pulling down clears the list and asks for the range starting at 0. Pulling up
 * asks for the range starting at the number of orders already held. wangluo posts the request,
 * parses the reply into one list of goods maps per order, and appends those groups to objectList,
 * which TuiKuanAdapter reads directly. Each order row nests a DuoDing adapter over its goods and
 * shows the refund state on a disabled button; tapping a good opens DingXiang for that order.
 */
package com.obvanix.chali.activity.my;

import android.app.Activity;
import com.obvanix.chali.utils.NameSpace;
import android.content.Intent;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.StrikethroughSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.obvanix.chali.BaseActivity;
import com.obvanix.chali.R;
import com.obvanix.chali.activity.shopping.DingXiang;
import com.obvanix.chali.utils.StringUtils;
import com.obvanix.chali.view.NoListview;
import com.squareup.picasso.Picasso;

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

/**退款
 */
public class Tuikuan extends BaseActivity {

    private TextView tv_title;
    private ImageView iv_left;

    private PullToRefreshListView pull_to_refresh_list;
    private ListView listView;
    private TuiKuanAdapter adapter;
    /**
     * TuiKuanAdapter shares this list by reference, so it is only changed in place with clear and
     * addAll and never reassigned. Each element is one order: a List<Map<String,String>> of its
     * goods.
     */
    private List<Object> objectList=new ArrayList<>();

    @Override
    protected void setView() {
        setContentView(R.layout.activity_tui_kuan);
    }

    @Override
    protected void initView() {

        tv_title= (TextView) findViewById(R.id.tv_title);
        iv_left= (ImageView) findViewById(R.id.iv_left);
        tv_title.setText("退款");

        pull_to_refresh_list= (PullToRefreshListView) findViewById(R.id.pull_to_refresh_list);
        // BOTH enables pulling from the top to reload and from the bottom to load more, the two
        // callbacks of the listener set in initData.
        pull_to_refresh_list.setMode(PullToRefreshBase.Mode.BOTH);
    }

    @Override
    protected void initData() {
        pull_to_refresh_list.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
                // Clearing and notifying before the request empties the visible list at once;
                // onFinished clears again for page 0 before appending.
                objectList.clear();
                adapter.notifyDataSetChanged();
                wangluo(0);
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
                // The offset is the current order count, e.g. 10 orders held gives start 10 and
                // end 20.
                wangluo(objectList.size());
            }
        });
        listView=pull_to_refresh_list.getRefreshableView();
        // The adapter must exist before the refresh below starts, because onPullDownToRefresh
        // calls adapter.notifyDataSetChanged.
        adapter=new TuiKuanAdapter(objectList);
        listView.setAdapter(adapter);
        // Puts the list into its refreshing state without scrolling the header, which reaches the
        // pull-down callback above and so loads the first range.
        pull_to_refresh_list.setRefreshing(false);
    }

    @Override
    protected void initLister() {
        iv_left.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    /**退款
     * @param page 开始位数
     */
    private void wangluo(final int page){
        // Requests orders from index page up to page+10 for the stored phone and token. The reply
        // is handled only in onFinished, after onCache, onSuccess or onError have recorded text or
        // failure.
        RequestParams params=new RequestParams(NameSpace.USER_REFUND);
        // Cache entries stay valid for 1000*60 ms, one minute.
        params.setCacheMaxAge(1000*60);
        params.addBodyParameter("phone", StringUtils.getPhone(this));
        params.addBodyParameter("token",StringUtils.getToken(this));
        params.addBodyParameter("start",page+"");
        params.addBodyParameter("end",(page+10)+"");
        x.http().post(params, new Callback.CacheCallback<String>() {

            // Holds the cached text from onCache; a non-null network result in onSuccess
            // overwrites it, so the network reply wins when both arrive.
            String responseText=null;
            boolean hasError=false;
            @Override
            public boolean onCache(String result) {
                responseText=result;
                // Returning false means the cache is not trusted on its own, so the network
                // request still runs.
                return false;
            }

            @Override
            public void onSuccess(String result) {
                if(result!=null){
                    responseText=result;
                }
            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                hasError=true;
                Toast.makeText(Tuikuan.this,"服务器繁忙，请稍后重试",Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onCancelled(CancelledException cex) {

            }

            @Override
            public void onFinished() {
                // The refresh indicator is stopped first, so it ends on success, error or cancel
                // alike.
                pull_to_refresh_list.onRefreshComplete();
                if(!hasError&&responseText!=null){
                    Log.i("00000000",responseText);
                    try {
                        // Groups are parsed into this temporary list and appended only after the
                        // whole reply parses, so a JSONException midway adds nothing.
                        List<Object>objectList1=new ArrayList<>();
                        JSONObject jsonObject=new JSONObject(responseText);
                        String status=jsonObject.getString("status");

                        if(status.equals("1")){
                            // For the first range, the old rows are dropped here, after status 1
                            // is confirmed; later ranges append.
                            if(page==0){
                                objectList.clear();
                            }
                            // data is a JSON array whose entries are arrays, one per order; each
                            // inner entry is one goods object.
                            JSONArray jsonArray=new JSONArray(jsonObject.getString("data"));
                            for (int j=0;j<jsonArray.length();j++){
                                List<Map<String,String>>mapList=new ArrayList<>();
                                JSONArray array=new JSONArray(jsonArray.getString(j));
                                for (int k=0;k<array.length();k++){
                                    // getString throws JSONException when any of these eleven keys
                                    // is missing, which aborts parsing of the whole reply.
                                    JSONObject jsonObject1=new JSONObject(array.getString(k));
                                    Map<String,String>map=new HashMap<>();
                                    map.put("img",jsonObject1.getString("img"));
                                    map.put("orderNumber",jsonObject1.getString("orderNumber"));
                                    map.put("goodsId",jsonObject1.getString("goodsId"));
                                    map.put("price",jsonObject1.getString("price"));
                                    map.put("count",jsonObject1.getString("count"));
                                    map.put("good_name",jsonObject1.getString("good_name"));
                                    map.put("vip",jsonObject1.getString("vip"));
                                    map.put("properties",jsonObject1.getString("properties"));
                                    map.put("coupon",jsonObject1.getString("coupon"));
                                    map.put("refund",jsonObject1.getString("refund"));
                                    map.put("status",jsonObject1.getString("status"));
                                    mapList.add(map);
                                }
                                objectList1.add(mapList);
                            }
                        }else if(status.equals("-1")||status.equals("-2")){
                            // Statuses -1 and -2 mark the user as logged out; objectList1 stays
                            // empty, so the append below adds nothing.
                            StringUtils.setLoggedIn(Tuikuan.this,false);
                        }
                        // Any other status also leaves objectList1 empty; the notify still runs,
                        // e.g. to show a list cleared for page 0.
                        objectList.addAll(objectList1);
                        adapter.notifyDataSetChanged();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    /**
     * Adapter for the goods inside one order, shown in the order row's nested NoListview; mapList
     * is that order's group from objectList.
     */
    class DuoDing extends BaseAdapter {

        List<Map<String,String>> mapList;
        Activity activity;

        public DuoDing(List<Map<String, String>> mapList, Activity activity) {
            this.mapList = mapList;
            this.activity = activity;
        }

        @Override
        public int getCount() {
            return mapList.size();
        }

        @Override
        public Object getItem(int position) {
            return mapList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A new item view is inflated on every call, so the holder lookups below run each
            // time.
            convertView=LayoutInflater.from(Tuikuan.this).inflate(R.layout.item_duo_ding,parent,false);
            HolderView holder= (HolderView) convertView.getTag();
            if(holder==null){
                holder=new HolderView();
                holder.ll_ding_dan= (LinearLayout) convertView.findViewById(R.id.ll_ding_dan);
                holder.iv_tu= (ImageView) convertView.findViewById(R.id.iv_tu);
                holder.tv_name= (TextView) convertView.findViewById(R.id.tv_name);
                holder.tv_shu_xing= (TextView) convertView.findViewById(R.id.tv_shu_xing);
                holder.tv_jia= (TextView) convertView.findViewById(R.id.tv_jia);
                holder.tv_num= (TextView) convertView.findViewById(R.id.tv_num);
                holder.tv_vip= (TextView) convertView.findViewById(R.id.tv_vip);
            }
            // The image path from the map is appended to a fixed base address; loadingerr is shown
            // if loading fails.
            Picasso.with(Tuikuan.this).load("http://www.backend.example/peacemind"+mapList.get(position).get("img")).error(R.drawable.loadingerr).into(holder.iv_tu);
            holder.tv_name.setText(mapList.get(position).get("good_name"));
            holder.tv_shu_xing.setText(mapList.get(position).get("properties"));
            SpannableString spanString = new SpannableString("￥"+mapList.get(position).get("price"));
            StrikethroughSpan span = new StrikethroughSpan();
            // The strikethrough covers the ￥ sign plus the whole price, e.g. price "12.50" gives
            // "￥12.50" and a span from 0 to 6.
            spanString.setSpan(span, 0, mapList.get(position).get("price").length() + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            holder.tv_jia.setText(spanString);
            holder.tv_num.setText("x"+mapList.get(position).get("count"));
            // The VIP price has no strikethrough and sits beside the struck-through regular price.
            holder.tv_vip.setText("VIP:￥"+mapList.get(position).get("vip"));
            return convertView;
        }

        class HolderView{

            LinearLayout ll_ding_dan;
            ImageView iv_tu;
            TextView tv_name,tv_shu_xing,tv_jia,tv_num,tv_vip;

        }
    }

    /**
     * Adapter for the order rows. list is the activity's objectList itself, so calling
     * notifyDataSetChanged after objectList changes updates the rows.
     */
    class TuiKuanAdapter extends BaseAdapter {

        private List<Object> list;

        public TuiKuanAdapter(List<Object> list) {
            this.list = list;
        }

        @Override
        public int getCount() {
            return list.size();
        }

        @Override
        public Object getItem(int position) {
            return list.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            convertView= LayoutInflater.from(Tuikuan.this).inflate(R.layout.item_ding_dan,parent,false);
            ViewHolder holder= (ViewHolder) convertView.getTag();
            if(holder==null){
                holder=new ViewHolder();
                holder.tv_bian_hao= (TextView) convertView.findViewById(R.id.tv_bian_hao);
                holder.tv_zhuang_tai= (TextView) convertView.findViewById(R.id.tv_zhuang_tai);
                holder.tv_zong= (TextView) convertView.findViewById(R.id.tv_zong);
                holder.nlv_show= (NoListview) convertView.findViewById(R.id.nlv_show);
                holder.btn_one= (TextView) convertView.findViewById(R.id.btn_one);
                holder.btn_two= (TextView) convertView.findViewById(R.id.btn_two);
                holder.btn_three= (TextView) convertView.findViewById(R.id.btn_three);
                holder.btn_three.setVisibility(View.VISIBLE);
                convertView.setTag(holder);
            }
            // Unchecked cast; every element wangluo adds is such a goods list.
            List<Map<String,String>> mapList= (List<Map<String, String>>) list.get(position);
            // A new DuoDing is set on every bind, so the nested list always shows this position's
            // goods.
            holder.nlv_show.setAdapter(new DuoDing(mapList,Tuikuan.this));
            // The order number and refund state are read from the first good of the group; an
            // empty group makes get(0) throw IndexOutOfBoundsException.
            final String orderNumber=mapList.get(0).get("orderNumber");
            String refund=mapList.get(0).get("refund");

            // The button only reports refund progress and is never clickable. Refund 1, 2 and 3
            // mean submitted, accepted by the merchant and refused by the merchant. Any other
            // value keeps the text from the freshly inflated layout.
            holder.btn_three.setEnabled(false);
            if(refund.equals("1")){
                holder.btn_three.setText("已提交申请");
            }else if(refund.equals("2")){
                holder.btn_three.setText("商家已同意");
            }else if(refund.equals("3")){
                holder.btn_three.setText("商家已拒绝");
            }
            holder.tv_bian_hao.setText("订单编号："+orderNumber);
            // The listener captures this row's final orderNumber, so tapping any good in the
            // nested list opens DingXiang for the whole order.
            holder.nlv_show.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    startActivity(new Intent(Tuikuan.this, DingXiang.class).putExtra("orderNumber",orderNumber));
                }
            });
            return convertView;
        }

        class ViewHolder{
            TextView tv_bian_hao,tv_zhuang_tai,tv_zong,btn_one,btn_two,btn_three;
            NoListview nlv_show;
        }
    }
}
