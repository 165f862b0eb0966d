/*
 * Shows a list of points records, one row per map, with a signed amount, a category, a time and,
 * in one mode, the gain-or-spend label. The type argument, fixed at construction, picks the mode:
 * type 1 shows rows tied to an order number, and any other value shows plain entries. Rows are
 * recycled through convertView with a ViewHolder stored as the tag.
 */
package com.obvanix.chali.adapter.my;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.obvanix.chali.R;

import java.util.List;
import java.util.Map;

public class JiFenAdapter extends BaseAdapter{

    private List<Map<String,String>> list;
    private Context context;
    private int type;  // 1 shows order-linked entries, anything else shows plain entries

    public JiFenAdapter(List<Map<String, String>> list, Context context,int type) {
        this.list = list;
        this.context = context;
        this.type=type;
    }

    @Override
    public int getCount() {
        return list.size();
    }

    /**
     * getItem always returns null and getItemId always returns 0, so a click handler cannot
     * recover a row's map through the adapter and must index the list itself.
     */
    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder vh=null;
        if (convertView==null){
            vh=new ViewHolder();
            convertView= LayoutInflater.from(context).inflate(R.layout.item_ji_fen,null);
            vh.tv_leibie= (TextView) convertView.findViewById(R.id.tv_leibie);
            vh.tv_num= (TextView) convertView.findViewById(R.id.tv_num);
            vh.tv_time= (TextView) convertView.findViewById(R.id.tv_time);
            vh.tv_type= (TextView) convertView.findViewById(R.id.tv_type);
            convertView.setTag(vh);
        }else {
            vh=(ViewHolder) convertView.getTag();
        }

        // In mode 1 only a fangshi of "获得" gets a plus sign and everything else gets minus. In the
        // other mode only "消费" gets minus and everything else gets plus, so any other fangshi
        // value is signed oppositely in the two modes.
        if (type==1){
            if (list.get(position).get("fangshi").equals("获得")){
                vh.tv_num.setText("+"+list.get(position).get("coupon"));
            }else {
                vh.tv_num.setText("-"+list.get(position).get("coupon"));
            }
            vh.tv_leibie.setText("订单"+list.get(position).get("orderNumber"));
            vh.tv_time.setText(list.get(position).get("time"));
            vh.tv_type.setText(list.get(position).get("fangshi"));
        }else {
            if (list.get(position).get("fangshi").equals("消费")){
                vh.tv_num.setText("-"+list.get(position).get("coupon"));
            }else {
                vh.tv_num.setText("+"+list.get(position).get("coupon"));
            }
            vh.tv_leibie.setText(list.get(position).get("fangshi"));
            vh.tv_time.setText(list.get(position).get("time"));
            vh.tv_leibie.setText(list.get(position).get("fangshi"));
            // tv_type is hidden here and never made visible again; because type cannot change
            // after construction, recycled rows stay in the same mode and need no reset.
            vh.tv_type.setVisibility(View.GONE);
        }

        return convertView;
    }

    private class ViewHolder {
        private TextView tv_num, tv_leibie, tv_time, tv_type;
    }
}
