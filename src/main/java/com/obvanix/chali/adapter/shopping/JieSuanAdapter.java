/*
 * Shows the items in a checkout order, one row per map of strings. Each row shows a rounded
 * thumbnail, the name and properties, count and postage, the VIP price and the struck-through
 * original price, whether returns are allowed, bonus points, and a subtotal of count times VIP
 * price. getView passes each row's invoice field and position to the FaPiao callback, so setFaPiao
 * must be called before the list is shown. Each row's height is 0.171 of HightAndWidth.getHight.
 */
package com.obvanix.chali.adapter.shopping;

import android.app.Activity;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.StrikethroughSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obvanix.chali.R;
import com.obvanix.chali.utils.HightAndWidth;
import com.obvanix.chali.utils.PicassoRoundTransform;
import com.obvanix.chali.utils.StringUtils;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class JieSuanAdapter extends BaseAdapter {
    private Activity context;
    /**
     * The empty list is replaced by the constructor argument, so the adapter shows the caller's
     * list.
     */
    private List<Map<String, String>> list=new ArrayList<>();

    public JieSuanAdapter(List<Map<String, String>> list, Activity context) {
        this.list = list;
        this.context = context;
    }

    public void setFaPiao(FaPiao faPiao) {
        this.faPiao = faPiao;
    }

    private  FaPiao faPiao;
    /**
     * Callback through which the owner takes each row's invoice field and its position, typically
     * to read or watch what is entered.
     */
    public interface  FaPiao{
        void  fapiao(TextView editText,int position);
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
    public View getView(final int i, View view, ViewGroup viewGroup) {
        view = LayoutInflater.from(context).inflate(R.layout.item_jie_suan, viewGroup,false);
        ViewHolder holder= (ViewHolder) view.getTag();
        if (holder==null){
            holder=new ViewHolder();
            holder.linear = (LinearLayout) view.findViewById(R.id.linear);
            ViewGroup.LayoutParams layoutParams=  holder.linear.getLayoutParams();
            layoutParams.width=ViewGroup.LayoutParams.MATCH_PARENT;
            // For example, 1920 × 0.171 = 328.32, which the int cast truncates to a 328-pixel row.
            layoutParams.height= (int) (HightAndWidth.getHight(context)*0.171);
            holder.linear.setLayoutParams(layoutParams);
            holder.iv_tu = (ImageView) view.findViewById(R.id.iv_tu);
            holder.edt = (EditText) view.findViewById(R.id.edt);
            holder.tv_title = (TextView) view.findViewById(R.id.tv_title);
            holder.tv_shu_xing = (TextView) view.findViewById(R.id.tv_shu_xing);
            holder.tv_jia = (TextView) view.findViewById(R.id.tv_jia);
            holder.tv_num = (TextView) view.findViewById(R.id.tv_num);
            holder.tv_yun_fei = (TextView) view.findViewById(R.id.tv_yun_fei);
            holder.tv_tui = (TextView) view.findViewById(R.id.tv_tui);
            holder.tv_ji_fen = (TextView) view.findViewById(R.id.tv_ji_fen);
            holder.tv_zong = (TextView) view.findViewById(R.id.tv_zong);
            holder.tv_old_jia = (TextView) view.findViewById(R.id.tv_old_jia);
            view.setTag(holder);
        }
        Picasso.with(context).load("http://www.shop.example/peacemind"+list.get(i).get("thumbnail")).transform(new PicassoRoundTransform()).error(R.drawable.loadingerr).into(holder.iv_tu);
        holder.tv_title.setText(list.get(i).get("name"));
        holder.tv_shu_xing.setText(list.get(i).get("propertiesName"));
        // count must be an integer string, or parseInt throws NumberFormatException. It is used
        // both in the "x" label and in the subtotal.
        int count = Integer.parseInt(list.get(i).get("count"));
        holder.tv_num.setText("x"+count);
        String postage = list.get(i).get("postage");
        // A postage of exactly "0" is shown as free shipping. Any other text is shown as an amount
        // after "￥".
        if (postage.equals("0")){
            holder.tv_yun_fei.setText("包邮");
        }else{
            holder.tv_yun_fei.setText("￥"+postage);
        }
        // Both prices pass through StringUtils.getDouble before being compared. Equal values show
        // one plain price; otherwise the VIP price is labelled and the original price is struck
        // through.
        final double vip=StringUtils.getDouble(Double.valueOf(list.get(i).get("vip")));
        double price=StringUtils.getDouble(Double.valueOf(list.get(i).get("price")));
        if (vip==price){
            holder.tv_jia.setText("￥"+vip);
        }else{
            holder.tv_jia.setText("会员价：￥"+vip);
            SpannableString spanString = new SpannableString("￥"+price);
            StrikethroughSpan span = new StrikethroughSpan();
            // The span covers "￥" plus the digits of price. For example, 12.5 gives a length of 4
            // + 1 = 5, which strikes the whole "￥12.5".
            spanString.setSpan(span, 0, String.valueOf(price).length()+1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            holder.tv_old_jia.setText(spanString);
        }
        // ifBack "1" shows that the item can be returned, and any other value shows that it
        // cannot.
        if (list.get(i).get("ifBack").equals("1")){
            holder.tv_tui.setText("是");
        }else {
            holder.tv_tui.setText("否");
        }
       String integralGive = list.get(i).get("integralGive");
        // Bonus points are hidden when integralGive is missing, empty or the text "null".
        if (integralGive==null||integralGive.equals("null")||integralGive.equals("")){
            holder.tv_ji_fen.setVisibility(View.GONE);
        }else{
            holder.tv_ji_fen.setText("购买可得"+integralGive+"积分");
        }
        // The subtotal uses the VIP price, not the original. For example, a count of 3 at 12.5
        // passes 37.5 to getDouble.
        holder.tv_zong.setText("共计"+count+"件  合计：￥"+ StringUtils.getDouble(count * vip));
        // When invoice is "0", the field cannot take focus and its hint says invoices are not
        // supported. The field is still passed to the callback below.
        if (list.get(i).get("invoice").equals("0")){
            holder.edt.setFocusable(false);
            holder.edt.setHint("不支持发票");
        }
        // Called on every bind. If setFaPiao was never called, faPiao is null and this throws
        // NullPointerException.
        faPiao.fapiao(holder.edt,i);
        return view;
    }
    private class ViewHolder {
        private  LinearLayout linear;
        private   ImageView iv_tu;
        private  EditText edt;
        private   TextView tv_title;
        private   TextView tv_shu_xing;
        private   TextView tv_jia;
        private   TextView tv_num;
        private   TextView tv_yun_fei;
        private   TextView tv_tui;
        private   TextView tv_ji_fen;
        private   TextView tv_zong;
        private   TextView tv_old_jia;

    }
}
