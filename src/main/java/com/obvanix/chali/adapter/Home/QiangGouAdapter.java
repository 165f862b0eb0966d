/*
 * RecyclerView adapter for limited-stock items. Each row shows a name, a rounded remote image, the
 * current price, a struck-through original price, a sold percentage and a progress bar.
 * onCreateViewHolder looks up the child views once and stores them in the holder. onBindViewHolder
 * derives both the percentage and the bar width from the "stock" and "number" entries, treating
 * number as the remaining count. The bar is sized only after layout, once the container's width is
 * known.
 */
package com.obvanix.chali.adapter.Home;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.StrikethroughSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obvanix.chali.R;
import com.obvanix.chali.utils.PicassoRoundTransform;
import com.obvanix.chali.utils.StringUtils;
import com.squareup.picasso.Picasso;

import java.util.List;
import java.util.Map;

public class QiangGouAdapter extends RecyclerView.Adapter<QiangGouAdapter.ViewHolder> {

    private LayoutInflater mInflater;
    private List<Map<String,String>> list;
    private Context context;

    public QiangGouAdapter(Context context,  List<Map<String,String>> lists) {
        mInflater = LayoutInflater.from(context);
        this.list = lists;
        this.context = context;
    }

    @Override
    public int getItemCount() {
        return list.size();
    }


    /**
     * This listener is read at bind time, so it must be set before rows are bound; rows bound
     * while it is null get no click handler.
     */
    private OnItemClickLitener mOnItemClickLitener;



    public void setOnItemClickLitener(OnItemClickLitener mOnItemClickLitener) {
        this.mOnItemClickLitener = mOnItemClickLitener;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        ViewHolder holder = null;
        View convertView = mInflater.inflate(R.layout.item_qiang_gou, parent,
                false);
        // The holder's view fields are filled here instead of in its constructor, so each lookup
        // happens once per created holder, not once per bind.
        holder = new ViewHolder(convertView);
        holder.tv_title = (TextView) convertView.findViewById(R.id.tv_title);
        holder.tv_sheng_yu = (TextView) convertView.findViewById(R.id.tv_sheng_yu);
        holder.tv_qian = (TextView) convertView.findViewById(R.id.tv_qian);
        holder.iv_tu = (ImageView) convertView.findViewById(R.id.iv_tu);
        holder.tv_old_qian = (TextView) convertView.findViewById(R.id.tv_old_qian);
        holder.iv_jin_du = (ImageView) convertView.findViewById(R.id.iv_jin_du);
        holder.ll_jin_du = (LinearLayout) convertView.findViewById(R.id.ll_jin_du);
        return holder;
    }


    @Override
    public void onBindViewHolder(final ViewHolder holder, final int position) {
        holder.tv_title.setText(list.get(position).get("name"));
        //加载图片
        Picasso.with(context).load("http://www.shop.example/files"+list.get(position).get("img")).error(R.drawable.loadingerr).transform(new PicassoRoundTransform()).into(holder.iv_tu);//设置加载出错的显示图片
        // Integer.parseInt throws NumberFormatException if "stock" or "number" is missing or not
        // an integer string.
        final int stock = Integer.parseInt(list.get(position).get("stock"));
        final int number = Integer.parseInt(list.get(position).get("number"));
        // The sold share is 100*(1 - number/stock); for example, stock 200 and number 50 give 75.0
        // before StringUtils.getDouble formats it. A zero stock makes the double division yield
        // Infinity or NaN rather than throw.
        holder.tv_sheng_yu.setText("已售"+ StringUtils.getDouble((100*(1-(double) number/stock)))+"%");
        holder.tv_qian.setText("￥"+list.get(position).get("price"));
        SpannableString spanString = new SpannableString("￥"+list.get(position).get("originalPrice"));
        StrikethroughSpan span = new StrikethroughSpan();
        // The span ends one past the price's length so that it also covers the leading currency
        // sign; "99.00" gives a span from 0 to 6, striking the whole text.
        spanString.setSpan(span, 0, list.get(position).get("originalPrice").length()+1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        holder.tv_old_qian.setText(spanString);
        ViewTreeObserver vto = holder.ll_jin_du.getViewTreeObserver();
        // A new listener is registered on each bind and removes itself on its first call, because
        // the container width is only known after layout.
        vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @SuppressWarnings("deprecation")
            @Override
            public void onGlobalLayout() {
                holder.ll_jin_du.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                holder.ll_jin_du.getHeight();
                int width = holder.ll_jin_du.getWidth();
                ViewGroup.LayoutParams lp = holder.iv_jin_du.getLayoutParams();
                // The filled bar takes the same sold fraction of the container width; a 300-pixel
                // container at stock 200 and number 50 gives (int)(300*0.75) = 225.
                lp.width = (int) (width*(1-(double) number/stock));
                lp.height= ViewGroup.LayoutParams.MATCH_PARENT;
                holder.iv_jin_du.setLayoutParams(lp);
                Log.i("000000000000",String.valueOf(width));
            }

        });
        if(mOnItemClickLitener!=null){
            // The position captured at bind time is what the callback receives.
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mOnItemClickLitener.onItemClick(holder.itemView, position);
                }
            });
        }
    }

    /**
     * The fields are package-private so that onCreateViewHolder and onBindViewHolder can fill and
     * read them directly.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {

        TextView tv_title;
        TextView tv_sheng_yu;
        TextView tv_qian;
        ImageView iv_tu;
        TextView tv_old_qian;
        ImageView iv_jin_du;
        LinearLayout ll_jin_du;


        public ViewHolder(View itemView) {
            super(itemView);
        }

    }



    public interface OnItemClickLitener
    {
        /**
         * Receives the clicked row's item view and its adapter position as it was at bind time.
         */
        void onItemClick(View view, int position);
    }
}
