/*
 * Lists the user's coupons from maps of strings. The coupon text comes from status, mode,
 * condition and due_time. state decides whether a row is greyed out with a stamp image. isEnabled
 * uses the same state so that only coupons with state "1" respond to taps. Each row's height is
 * one eighth of HightAndWidth.getHight.
 */
package com.obvanix.chali.adapter.my;

import android.app.Activity;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obvanix.chali.R;
import com.obvanix.chali.utils.HightAndWidth;

import java.util.List;
import java.util.Map;

public class QuanAdapter extends BaseAdapter {
    private Activity context;
    private List<Map<String, String>> list;

    public QuanAdapter(List<Map<String, String>> list, Activity context) {
        this.list = list;
        this.context = context;
    }

    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public Object getItem(int i) {
        return list.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        view = LayoutInflater.from(context).inflate(R.layout.item_quan, viewGroup, false);
        ViewHolder holder = (ViewHolder) view.getTag();
        if (holder == null) {
            holder = new ViewHolder();
            holder.tv_money = (TextView) view.findViewById(R.id.tv_money);
            holder.tv_quan = (TextView) view.findViewById(R.id.tv_quan);
            holder.tv_time = (TextView) view.findViewById(R.id.tv_time);
            holder.iv_tu = (ImageView) view.findViewById(R.id.iv_tu);
            holder.ll_left = (LinearLayout) view.findViewById(R.id.ll_left);
            holder.ll_quan = (LinearLayout) view.findViewById(R.id.ll_quan);
            ViewGroup.LayoutParams layoutParams=holder.ll_quan.getLayoutParams();
            layoutParams.width=ViewGroup.LayoutParams.MATCH_PARENT;
            // The row height is 0.125 of the value from HightAndWidth.getHight. For example, 1920
            // gives 240 pixels.
            layoutParams.height= (int) (HightAndWidth.getHight(context)*0.125);
            holder.ll_quan.setLayoutParams(layoutParams);
            view.setTag(holder);
        }
        String value="";
        // When status is "1", mode is a fraction shown as a discount: "0.8" becomes 8.0 after
        // multiplying by 10, giving "8.0折". A mode that is not numeric throws
        // NumberFormatException here.
        if (list.get(i).get("status").equals("1")){
            value=(Double.valueOf(list.get(i).get("mode"))*10)+"折";
        }else{
             // For any other status, mode is shown as a cash amount, so "10" gives "￥10元".
             value="￥"+list.get(i).get("mode")+"元";
        }
        holder.tv_quan.setText(value+"  满"+ list.get(i).get("condition")+"元可用");
        holder.tv_time.setText("有效期至"+ list.get(i).get("due_time"));

        String state = list.get(i).get("state");
        // Any state other than "1" gets the grey background and a stamp image. State "2" shows the
        // expired stamp, and every other value shows the used stamp and replaces the due-date text
        // with "已使用".
        if (!state.equals("1")) {
            holder.ll_left.setBackground(ContextCompat.getDrawable(context, R.drawable.youhui_hui));
            holder.iv_tu.setVisibility(View.VISIBLE);
            if (state.equals("2")) {
                holder.iv_tu.setImageResource(R.drawable.guo_qi);
            } else {
                holder.iv_tu.setImageResource(R.drawable.shi_yong);
                holder.tv_time.setText("已使用");
            }
        }
        return view;
    }

    @Override
    public boolean isEnabled(int position) {
        // This mirrors the greying in getView, so only state "1" rows are clickable. A map without
        // state throws NullPointerException here.
        if (list.get(position).get("state").equals("1")) {
            return true;
        } else {
            return false;
        }
    }

    class ViewHolder {
        TextView tv_money;
        TextView tv_quan;
        TextView tv_time;
        ImageView iv_tu;
        LinearLayout ll_left;
        LinearLayout ll_quan;

    }
}
