/*
 * Lists flash-sale items, each row showing a rounded thumbnail, a name, a struck-through original
 * price, the sale price, a sold percentage and a progress bar. Sizes are derived from the
 * activity's screen size. The row is 15% of the screen height, the image is 4:3 within it, and the
 * bar track is 15% of the screen width. The sold fraction 1 - number/stock drives both the
 * percentage text and the bar width.
 */
package com.obvanix.chali.adapter;

import android.app.Activity;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.StrikethroughSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obvanix.chali.R;
import com.obvanix.chali.utils.HightAndWidth;
import com.obvanix.chali.utils.PicassoRoundTransform;
import com.obvanix.chali.utils.StringUtils;
import com.squareup.picasso.Picasso;

import java.util.List;
import java.util.Map;

public class XianShiAdapter extends BaseAdapter {

    /**
     * The activity serves both as the context for inflating rows and loading images and as the
     * source of the screen size.
     */
    private Activity activity;

    private List<Map<String,String>> list;

    public XianShiAdapter(List<Map<String, String>> list, Activity activity) {
        this.list = list;
        this.activity = activity;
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
        // The track width is in pixels; for example, a 1080-pixel-wide screen gives
        // (int)(1080*0.15) = 162.
        int trackWidth = (int) (HightAndWidth.getWidth(activity)*0.15);
        // Each call inflates a new row, so the tag is null and every size below is applied again.
        convertView = LayoutInflater.from(activity).inflate(R.layout.item_xian_shi,parent,false);
        ViewHolder viewHolder = (ViewHolder) convertView.getTag();
        if(viewHolder==null){
            viewHolder = new ViewHolder();
            viewHolder.iv_tu      = (ImageView) convertView.findViewById(R.id.iv_tu);
            viewHolder.iv_sheng   = (ImageView) convertView.findViewById(R.id.iv_sheng);
            viewHolder.tv_name    = (TextView) convertView.findViewById(R.id.tv_name);
            viewHolder.tv_sheng   = (TextView) convertView.findViewById(R.id.tv_sheng);
            viewHolder.tv_old     = (TextView) convertView.findViewById(R.id.tv_old);
            viewHolder.tv_new     = (TextView) convertView.findViewById(R.id.tv_new);
            viewHolder.btn_ok     = (TextView) convertView.findViewById(R.id.btn_ok);
            viewHolder.rl_sheng   = (RelativeLayout) convertView.findViewById(R.id.rl_sheng);
            viewHolder.ll_xian_shi   = (LinearLayout) convertView.findViewById(R.id.ll_xian_shi);
            // With a 1920-pixel-high screen, rowHeight is 288.
            int rowHeight = (int) (HightAndWidth.getHight(activity)*0.15);
            ViewGroup.LayoutParams layoutparams2= viewHolder.ll_xian_shi.getLayoutParams();
            layoutparams2.height = rowHeight;
            viewHolder.ll_xian_shi.setLayoutParams(layoutparams2);
            ViewGroup.LayoutParams lp = viewHolder.iv_tu.getLayoutParams();
            // The image is 4:3 and 10 pixels shorter than the row; a row height of 288 gives a 384
            // by 278 image.
            lp.width =  rowHeight*4/3;
            lp.height=rowHeight -10;
            viewHolder.iv_tu.setLayoutParams(lp);
            ViewGroup.LayoutParams lpar= viewHolder.rl_sheng.getLayoutParams();
            // The bar track is fixed to trackWidth so that the fill width computed below is a
            // share of a known size.
            lpar.width=trackWidth;
            viewHolder.rl_sheng.setLayoutParams(lpar);
            convertView.setTag(viewHolder);
        }
        Picasso.with(activity).load("http://www.shop.example/files" + list.get(position).get("thumbnail")).error(R.drawable.loadingerr).transform(new PicassoRoundTransform()).into(viewHolder.iv_tu);
        viewHolder.tv_name.setText(list.get(position).get("name"));
        SpannableString spanString = new SpannableString("￥"+list.get(position).get("originalPrice"));
        StrikethroughSpan span = new StrikethroughSpan();
        // String.valueOf turns a missing price into "null" instead of throwing; the span covers
        // the sign plus the text, as in 0 to 6 for "99.00".
        spanString.setSpan(span, 0, String.valueOf(list.get(position).get("originalPrice")).length()+1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        viewHolder.tv_old.setText(spanString);
        // The sale price is set as the raw string, without the currency sign added to the original
        // price.
        viewHolder.tv_new.setText(list.get(position).get("price"));
        // Both values must be integer strings, or Integer.parseInt throws NumberFormatException.
        int stock = Integer.parseInt(list.get(position).get("stock"));
        int number = Integer.parseInt(list.get(position).get("number"));
        // The value works out as the percentage sold, with number as the remaining stock; stock 40
        // and number 10 give 75.0.
        double soldPercent = (1-(double) number/stock)*100;
        viewHolder.tv_sheng.setText("已售"+ StringUtils.getDouble(soldPercent)+"%");
        ViewGroup.LayoutParams params = viewHolder.iv_sheng.getLayoutParams();
        // The fill uses the same fraction as the label, so the two stay in step; a 162-pixel track
        // at 75% gives (int)121.5 = 121.
        params.width=(int) (trackWidth*(1-(double) number/stock));
        viewHolder.iv_sheng.setLayoutParams(params);
        return convertView;
    }


    class ViewHolder {
        ImageView iv_tu;//商品图标
        ImageView iv_sheng;//剩余数量
        TextView tv_name;//商品名称
        TextView tv_sheng;//销售进度百分比
        TextView tv_old;//原价
        TextView tv_new;//秒杀价
        TextView btn_ok;//抢
        RelativeLayout rl_sheng;//剩余数量
        LinearLayout ll_xian_shi;
    }
}
