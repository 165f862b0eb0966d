/*
 * Binds a list of string maps to list rows, each showing a rounded image loaded from a remote path
 * plus a title, subtitle and creation date. getView inflates a row and fixes its height to 15% of
 * the screen height taken from HightAndWidth.getHight. After the first layout pass it makes the
 * image square by copying its measured height into its width. The context must be an Activity,
 * because it is cast for the height lookup.
 */
package com.obvanix.chali.adapter.Home;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obvanix.chali.R;
import com.obvanix.chali.utils.HightAndWidth;
import com.obvanix.chali.view.YuanJiaoImageView;
import com.squareup.picasso.Picasso;

import java.util.List;
import java.util.Map;

public class ChaWenHuaAdapter extends BaseAdapter {

    private Context context;
    /**
     * Each map is read by the keys "img", "title", "subtitle" and "createDate"; a missing key
     * gives null, which string concatenation turns into the text "null" in the image path.
     */
    private List<Map<String,String>> list;

    public ChaWenHuaAdapter(List<Map<String, String>> list, Context context) {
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
        // The position doubles as the id, so an id names a slot, not a particular entry, once the
        // list changes.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Computed on every call, in pixels; for example, a 1920-pixel-high screen gives
        // (int)(1920*0.15) = 288.
        int hight = (int) (HightAndWidth.getHight((Activity) context)*0.15);
        // convertView is replaced by a freshly inflated row, so getTag() below returns null and
        // the holder branch runs on every call.
        convertView = LayoutInflater.from(context).inflate(R.layout.item_cha_wen_hua,parent,false);
        ViewHolder viewHolder = (ViewHolder) convertView.getTag();
        if(viewHolder==null){
            viewHolder = new ViewHolder();
            viewHolder.ll_item    = (LinearLayout) convertView.findViewById(R.id.ll_item);
            setHight(viewHolder.ll_item,hight);
            viewHolder.tv_biao    = (TextView) convertView.findViewById(R.id.tv_biao);
            viewHolder.tv_content = (TextView) convertView.findViewById(R.id.tv_content);
            viewHolder.tv_time    = (TextView) convertView.findViewById(R.id.tv_time);
            viewHolder.iv_tu      = (YuanJiaoImageView) convertView.findViewById(R.id.iv_tu);
            ViewTreeObserver vto2 = viewHolder.iv_tu.getViewTreeObserver();
            final ViewHolder finalHolder = viewHolder;
            vto2.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @SuppressWarnings("deprecation")
                @Override
                public void onGlobalLayout() {
                    // The listener removes itself first, so the width is set once per image view
                    // and later layout passes keep that width.
                    finalHolder.iv_tu.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                    ViewGroup.LayoutParams lp = finalHolder.iv_tu.getLayoutParams();
                    // The width comes from the height measured after layout, which makes the image
                    // square; a 120-pixel-high image becomes 120 wide.
                    lp.width=finalHolder.iv_tu.getHeight();
                    finalHolder.iv_tu.setLayoutParams(lp);
                }

            });
            convertView.setTag(viewHolder);
        }
        // The "img" value is appended to a fixed base URL; Picasso shows the loadingerr drawable
        // if the load fails.
        Picasso.with(context).load("http://www.shop.example/files"+list.get(position).get("img")).error(R.drawable.loadingerr).into(viewHolder.iv_tu);
        viewHolder.tv_biao.setText(list.get(position).get("title"));
        viewHolder.tv_content.setText(list.get(position).get("subtitle"));
        viewHolder.tv_time.setText(list.get(position).get("createDate"));
        return convertView;
    }

    /**
     * Casting to LinearLayout.LayoutParams requires ll_item to sit inside a LinearLayout in the
     * row layout; otherwise the cast throws ClassCastException.
     */
    private void setHight(LinearLayout ll_item, int hight) {
        LinearLayout.LayoutParams linearParams = (LinearLayout.LayoutParams) ll_item.getLayoutParams();
        linearParams.height = hight;
        linearParams.width  = LinearLayout.LayoutParams.MATCH_PARENT;
        ll_item.setLayoutParams(linearParams);
    }

    private class ViewHolder {
        private TextView tv_biao;
        private TextView tv_content;
        private TextView tv_time;
        private YuanJiaoImageView iv_tu;
        private LinearLayout ll_item;
    }
}
