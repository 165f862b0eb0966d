/*
 * Shows list rows of a title, a count label and a rounded remote image, each row 38% of the screen
 * height tall. getView inflates a row, sizes it through setHight, then reads "title", "count" and
 * "img" from the row's map. A count that is empty or the literal text "null" is shown as zero. The
 * context must be an Activity, because setHight casts it.
 */
package com.obvanix.chali.adapter.Home;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obvanix.chali.R;
import com.obvanix.chali.utils.HightAndWidth;
import com.obvanix.chali.view.YuanJiaoImageView;
import com.squareup.picasso.Picasso;

import java.util.List;
import java.util.Map;

public class HaoHuoAdapter extends BaseAdapter {

    private List<Map<String,String>> list;

    private Context context;

    public HaoHuoAdapter(List<Map<String, String>> list, Context context) {
        this.list = list;
        this.context = context;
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
        // The row is inflated fresh each time, so the holder is rebuilt and setHight runs on every
        // call.
        convertView = LayoutInflater.from(context).inflate(R.layout.item_hao_huo,parent,false);
        ViewHolder viewHolder = (ViewHolder) convertView.getTag();
        if(viewHolder ==null){
            viewHolder = new ViewHolder();
            viewHolder.ll_item = (LinearLayout) convertView.findViewById(R.id.ll_item);
            setHight(viewHolder.ll_item);
            viewHolder.tv_one = (TextView) convertView.findViewById(R.id.tv_one);
            viewHolder.tv_zan = (TextView) convertView.findViewById(R.id.tv_zan);
            viewHolder.iv_tu = (YuanJiaoImageView) convertView.findViewById(R.id.iv_tu);
            convertView.setTag(viewHolder);
        }
        viewHolder.tv_one.setText(list.get(position).get("title"));
        // The map must hold a "count" entry: a missing entry leaves count null, and count.equals
        // would then throw NullPointerException.
        String count = list.get(position).get("count");
        // Both the literal string "null" and an empty string fall back to the zero label, so a
        // blank server value never shows as "null".
        if(count.equals("null") ||count.equals("")){
            viewHolder.tv_zan.setText("0人都说好");
        }else {
            viewHolder.tv_zan.setText(list.get(position).get("count")+"人都说好");
        }
        Picasso.with(context).load("http://www.shop.example/files"+list.get(position).get("img")).error(R.drawable.loadingerr).into(viewHolder.iv_tu);
        return convertView;
    }

    /**
     * The height is 38% of the screen height in pixels, e.g. (int)(1920*0.38) = 729. The cast
     * requires ll_item to be the row root, placed directly in the list.
     */
    private void setHight(LinearLayout ll_item) {
        AbsListView.LayoutParams linearParams = (AbsListView.LayoutParams) ll_item.getLayoutParams();
        linearParams.height = (int)(HightAndWidth.getHight((Activity) context)*0.38);
        linearParams.width = LinearLayout.LayoutParams.MATCH_PARENT;
        ll_item.setLayoutParams(linearParams);
    }

    private class ViewHolder {
        private LinearLayout ll_item;
        private TextView tv_one;
        private TextView tv_zan;
        private YuanJiaoImageView iv_tu;

    }
}
