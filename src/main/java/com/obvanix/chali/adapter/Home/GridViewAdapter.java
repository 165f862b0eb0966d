/*
 * Fills grid cells from a list of string maps, setting each cell's height to 35% of the screen
 * height. Text and image are bound only when the adapter was built with type 1, using the keys
 * "name", "price", "countCom", "originalPrice" and "thumbnail". For any other type, the cell keeps
 * the inflated layout's defaults. The context must be an Activity, because it is cast for the
 * height lookup.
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

public class GridViewAdapter extends BaseAdapter {

    private List<Map<String,String>> list;
    private Context context;
    /**
     * Only the value 1 makes getView fill in the cell; any other value leaves the cell unbound.
     */
    private int type;//1今日推荐


    public GridViewAdapter(List<Map<String, String>> list, Context context,int type) {
        this.list = list;
        this.context = context;
        this.type = type;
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
        // A new cell is inflated on every call, so the tag is always null and the holder setup
        // below runs each time.
        convertView = LayoutInflater.from(context).inflate(R.layout.item_grid_view,parent,false);

        ViewHolder viewHolder = (ViewHolder) convertView.getTag();
        if(viewHolder == null){
            viewHolder = new ViewHolder();
            viewHolder.iv_tu = (YuanJiaoImageView) convertView.findViewById(R.id.iv_tu);
            viewHolder.ll_item = (LinearLayout) convertView.findViewById(R.id.ll_item);
            // The AbsListView.LayoutParams cast relies on ll_item being the inflated root, whose
            // params come from the grid passed as parent to inflate.
            AbsListView.LayoutParams linearParams = (AbsListView.LayoutParams) viewHolder.ll_item.getLayoutParams();
            // In pixels; for example, a 1920-pixel-high screen gives (int)(1920*0.35) = 672.
            linearParams.height = (int)(HightAndWidth.getHight((Activity) context)*0.35);
            linearParams.width = LinearLayout.LayoutParams.MATCH_PARENT;
            viewHolder.ll_item.setLayoutParams(linearParams);

            viewHolder.tv_title = (TextView) convertView.findViewById(R.id.tv_title);
            viewHolder.tv_jia  = (TextView) convertView.findViewById(R.id.tv_jia);
            viewHolder.tv_zan  = (TextView) convertView.findViewById(R.id.tv_zan);
            viewHolder.tv_old_jia  = (TextView) convertView.findViewById(R.id.tv_old_jia);
            convertView.setTag(viewHolder);
        }
        if(type == 1){
            viewHolder.tv_title.setText(list.get(position).get("name"));
            // Both prices get the currency sign and are otherwise shown exactly as the stored
            // strings, with no number formatting.
            viewHolder.tv_jia.setText("￥"+list.get(position).get("price"));
            viewHolder.tv_zan.setText(list.get(position).get("countCom"));
            viewHolder.tv_old_jia.setText("￥"+list.get(position).get("originalPrice"));
            // This adapter loads the image from the "thumbnail" key, appended to the fixed base
            // URL, with loadingerr as the failure image.
            Picasso.with(context).load("http://www.shop.example/files"+list.get(position).get("thumbnail")).error(R.drawable.loadingerr).into(viewHolder.iv_tu);
        }
        return convertView;
    }

    private class ViewHolder {
        private TextView tv_title;
        private TextView tv_jia;
        private TextView tv_zan;
        private TextView tv_old_jia;
        private YuanJiaoImageView iv_tu;
        private LinearLayout ll_item;
    }
}
