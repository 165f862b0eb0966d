/*
 * Shows a list of coupons to claim, each row with its value, its spending threshold and a claim
 * button. Rows are inflated fresh on each call and sized to an eighth of the height from
 * HightAndWidth.getHight. Tapping the button shows MyDialog and passes the row position to the
 * Ling callback, which must be set with setLing first.
 */
package com.obvanix.chali.adapter.my;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obvanix.chali.R;
import com.obvanix.chali.utils.HightAndWidth;
import com.obvanix.chali.utils.MyDialog;

import java.util.List;
import java.util.Map;

public class LingQuanAdapter extends BaseAdapter{

    private Activity activity;
    private List<Map<String,String>> list;
    private Ling ling;

    public LingQuanAdapter(List<Map<String, String>> list, Activity activity) {
        this.list = list;
        this.activity = activity;
    }

    public void setLing(Ling ling) {
        this.ling = ling;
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
    public View getView(final int position, View convertView, ViewGroup parent) {
        View view= LayoutInflater.from(activity).inflate(R.layout.item_ling_quan,parent,false);
        ViewHolder vh= (ViewHolder) view.getTag();
        if (vh==null){
            vh=new ViewHolder();
            vh.tv_man= (TextView) view.findViewById(R.id.tv_man);
            vh.tv_money= (TextView) view.findViewById(R.id.tv_money);
            vh.tv_ok= (TextView) view.findViewById(R.id.tv_ok);
            vh.ll_quan= (LinearLayout) view.findViewById(R.id.ll_quan);
            ViewGroup.LayoutParams layoutParams=vh.ll_quan.getLayoutParams();
            layoutParams.width=WindowManager.LayoutParams.MATCH_PARENT;
            // Fixed row height of 0.125 times that value, truncated by the cast; e.g. 1920 gives
            // 240.
            layoutParams.height= (int) (HightAndWidth.getHight(activity)*0.125);
            vh.ll_quan.setLayoutParams(layoutParams);
            view.setTag(vh);
        }
        // Status "1" marks a discount: mode is parsed with Double.valueOf, multiplied by 10 and
        // shown as a double, so "0.8" becomes "8.0折". Any other status shows mode as a fixed
        // amount, e.g. "20" becomes "￥20元".
        if (list.get(position).get("status").equals("1")){
            vh.tv_money.setText(Double.valueOf(list.get(position).get("mode"))*10+"折");
        }else {
            vh.tv_money.setText("￥"+list.get(position).get("mode")+"元");
        }
        // condition is the minimum spend, shown as "满…元可用".
        vh.tv_man.setText("满"+list.get(position).get("condition")+"元可用");
        vh.tv_ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog is shown before the callback is invoked; the callback receives only
                // the row position and must look the coupon up in the same list.
                MyDialog.showDiaLog(activity);
                ling.ling(position);
            }
        });
        return view;
    }

    /**
     * Claim callback; pos is the row index in the list this adapter was built with.
     */
    public interface Ling{
        void  ling(int pos);
    }

    class ViewHolder{
        TextView tv_money;
        TextView tv_man;
        TextView tv_ok;
        LinearLayout ll_quan;
    }
}
