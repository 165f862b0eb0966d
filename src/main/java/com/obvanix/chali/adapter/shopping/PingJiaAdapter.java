/*
 * Binds one review row per goods map: a picture, the goods name, a text box, a grid of attached
 * images and three rating choices, and forwards every user action to one OnItemClickListener owned
 * by the host. getView reports the row's current rating and hands the grid to the listener; a
 * TextWatcher reports each text change with the row index; grid taps report cell and row; the
 * three rating views swap icons and report the new code. The grades array keeps each row's rating
 * across rebinds. The static activity set by the constructor is shared with ImgageAdatpter, which
 * fills a grid with image Uris plus one extra trailing cell.
 */
package com.obvanix.chali.adapter.shopping;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.support.v4.content.ContextCompat;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obvanix.chali.R;
import com.obvanix.chali.utils.HightAndWidth;
import com.obvanix.chali.view.GrapeGridview;
import com.squareup.picasso.Picasso;

import java.util.List;
import java.util.Map;

public class PingJiaAdapter extends BaseAdapter {
    /**
     * Row data: each map supplies "img", a path appended to a fixed server prefix for the picture,
     * and "good_name" for the title.
     */
    private List<Map<String, String>> list;
    /**
     * Must be set through setOnItemClickListener before the list binds its first row, because
     * getView calls it directly on every bind.
     */
    OnItemClickListener onItemClickListener;
    /**
     * Static so that the static ImgageAdatpter can inflate and measure with it. It holds the
     * Activity given to the most recently constructed PingJiaAdapter, so one must be built before
     * any ImgageAdatpter binds a cell.
     */
    private static Activity activity;
    private ImgageAdatpter adapter;
    // The rating picked on each row, for when the row is bound again.
    private SparseIntArray grades = new SparseIntArray();

    public PingJiaAdapter(List<Map<String, String>> list, Activity activity) {
        this.list = list;
        this.activity = activity;
    }

    public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
        this.onItemClickListener = onItemClickListener;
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
        // A fresh row is inflated on every call instead of reusing convertView. Each bind
        // therefore attaches its own listeners and TextWatcher to new views, and none carry over
        // from an earlier position.
        convertView = LayoutInflater.from(activity).inflate(R.layout.item_ping_jia, parent,
                false);
        ViewHolder holder = (ViewHolder) convertView.getTag();
        if (holder == null) {
            holder = new ViewHolder();
            holder.ll_title = (LinearLayout) convertView.findViewById(R.id.ll_title);
            holder.iv_tu = (ImageView) convertView.findViewById(R.id.iv_tu);
            holder.tv_content = (TextView) convertView.findViewById(R.id.tv_content);
            holder.tv_hao = (TextView) convertView.findViewById(R.id.tv_hao);
            holder.tv_zhong = (TextView) convertView.findViewById(R.id.tv_zhong);
            holder.tv_cha = (TextView) convertView.findViewById(R.id.tv_cha);
            holder.ed_text = (EditText) convertView.findViewById(R.id.ed_text);
            holder.ggv_show = (GrapeGridview) convertView.findViewById(R.id.ggv_show);
            convertView.setTag(holder);
        }
        final ViewHolder finalHolder = holder;
        // The picture path from the map is appended to a fixed prefix; if the load fails,
        // loadingerr is shown instead.
        Picasso.with(activity).load("http://www.shop-server.example/app"+list.get(position).get("img")).error(R.drawable.loadingerr).into(finalHolder.iv_tu);
        finalHolder.tv_content.setText(list.get(position).get("good_name"));
        // Passes the adapter field and this row's grid to the host, which is left to fill the grid
        // for this position.
        onItemClickListener.onItemClickListener(adapter, position, finalHolder.ggv_show);
        // The outer position is copied because the grid's callback has its own position parameter,
        // the tapped cell. setGgv gets the cell first and the row second, so the third image of
        // row 5 reports (2, 5).
        final int type = position;
        finalHolder.ggv_show.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                onItemClickListener.setGgv(position, type);
            }
        });
        // Every change in this row's text box is reported with this row's index; see settext.
        settext(finalHolder.ed_text, position);
        // Every bind reports the row's rating, 1 (good) until another is picked, and draws hao1; a
        // row scrolled back into view shows its picked rating again below. The codes are 1 = good,
        // 2 = medium, 3 = poor.
        onItemClickListener.setDrawableLeft(position, grades.get(position, 1));
        Drawable drawable = ContextCompat.getDrawable(activity, R.drawable.hao1);
        drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
        finalHolder.tv_hao.setCompoundDrawables(drawable, null, null, null);
        //默认好
        finalHolder.tv_hao.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Drawable drawable = ContextCompat.getDrawable(activity, R.drawable.hao1);
                drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
                finalHolder.tv_hao.setCompoundDrawables(drawable, null, null, null);
                Drawable drawab = ContextCompat.getDrawable(activity, R.drawable.zhong);
                drawab.setBounds(0, 0, drawab.getMinimumWidth(), drawab.getMinimumHeight());
                finalHolder.tv_zhong.setCompoundDrawables(drawab, null, null, null);
                Drawable drawab1 = ContextCompat.getDrawable(activity, R.drawable.cha);
                drawab1.setBounds(0, 0, drawab1.getMinimumWidth(), drawab1.getMinimumHeight());
                finalHolder.tv_cha.setCompoundDrawables(drawab1, null, null, null);
                grades.put(position, 1);
                onItemClickListener.setDrawableLeft(position, 1);
            }
        });
        finalHolder.tv_zhong.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Drawable drawable = ContextCompat.getDrawable(activity, R.drawable.hao);
                drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
                finalHolder.tv_hao.setCompoundDrawables(drawable, null, null, null);
                Drawable drawab = ContextCompat.getDrawable(activity, R.drawable.zhong1);
                drawab.setBounds(0, 0, drawab.getMinimumWidth(), drawab.getMinimumHeight());
                finalHolder.tv_zhong.setCompoundDrawables(drawab, null, null, null);
                Drawable drawab1 = ContextCompat.getDrawable(activity, R.drawable.cha);
                drawab1.setBounds(0, 0, drawab1.getMinimumWidth(), drawab1.getMinimumHeight());
                finalHolder.tv_cha.setCompoundDrawables(drawab1, null, null, null);
                grades.put(position, 2);
                onItemClickListener.setDrawableLeft(position, 2);
            }
        });
        finalHolder.tv_cha.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Drawable drawable = ContextCompat.getDrawable(activity, R.drawable.hao);
                drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
                finalHolder.tv_hao.setCompoundDrawables(drawable, null, null, null);
                Drawable drawab = ContextCompat.getDrawable(activity, R.drawable.zhong);
                drawab.setBounds(0, 0, drawab.getMinimumWidth(), drawab.getMinimumHeight());
                finalHolder.tv_zhong.setCompoundDrawables(drawab, null, null, null);
                Drawable drawab1 = ContextCompat.getDrawable(activity, R.drawable.cha1);
                drawab1.setBounds(0, 0, drawab1.getMinimumWidth(), drawab1.getMinimumHeight());
                finalHolder.tv_cha.setCompoundDrawables(drawab1, null, null, null);
                grades.put(position, 3);
                onItemClickListener.setDrawableLeft(position, 3);
            }
        });
        // performClick runs the matching handler above. A saved 2 or 3 therefore redraws all three
        // icons, writes the same code into grades again and reports it to the listener a second
        // time. A saved 1 needs nothing more, because hao1 is already drawn.
        if (grades.get(position, 1) == 2) finalHolder.tv_zhong.performClick();
        if (grades.get(position, 1) == 3) finalHolder.tv_cha.performClick();
        return convertView;
    }

    //当输入内容变化时动作
    private void settext(EditText ed_text, final int i) {
        ed_text.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
            @Override
            public void afterTextChanged(Editable s) {
                // Sends the whole current text, not just the change, together with row i. The host
                // therefore receives the full content after every edit, and an empty box sends an
                // empty string.
                onItemClickListener.setText(String.valueOf(s), i);
            }
        });

    }

    /**
     * Caches a row's child views in the row's tag. tv_hao, tv_zhong and tv_cha are the choices for
     * rating codes 1, 2 and 3.
     */
    class ViewHolder {
        LinearLayout ll_title;
        ImageView iv_tu;
        TextView tv_content;
        private TextView tv_hao;
        private TextView tv_cha;
        private TextView tv_zhong;
        EditText ed_text;
        GrapeGridview ggv_show;
    }

    /**
     * Host callbacks through which each row reports user actions. The adapter itself keeps only
     * the ratings, so the text and the grid contents are held by the implementer.
     */
    public interface OnItemClickListener {
        void onItemClickListener(ImgageAdatpter adapter, int position, GrapeGridview ggv_show);

        //评价状态
        void setDrawableLeft(int position, int type);

        //评价内容
        void setText(String text, int i);

        //点击图片
        void setGgv(int position, int type);
    }

    /**
     * Grid adapter for one row's images. Cells 0 to size-1 show the Uris in order, and while fewer
     * than 9 are held, one more cell follows showing dingdan_img2.
     */
    public static class ImgageAdatpter extends BaseAdapter {
        List<Uri> list;

        public ImgageAdatpter(List<Uri> list) {
            this.list = list;
        }

        @Override
        public int getCount() {
            // Adds the trailing cell only below 9 images: 3 Uris give 4 cells, 8 give 9, and 9
            // give 9 with no extra cell.
            int size = list.size();
            if (size < 9) {
                size = size + 1;
            }
            return size;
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
            // Inflates through the shared static activity, with no parent and without reusing
            // convertView.
            convertView = LayoutInflater.from(activity).inflate(R.layout.item_imgage, null);
            ImageView imageView = (ImageView) convertView.findViewById(R.id.sdv_image);
            ViewGroup.LayoutParams layoutParams = imageView.getLayoutParams();
            // Each image is a square 22% of the width HightAndWidth.getWidth returns, truncated by
            // the int cast; a width of 1080 gives 237 pixels.
            layoutParams.height = (int) (HightAndWidth.getWidth(activity) * 0.22);
            layoutParams.width = (int) (HightAndWidth.getWidth(activity) * 0.22);
            imageView.setLayoutParams(layoutParams);
            // True only for the trailing cell, because getCount never reaches list.size() once 9
            // or more Uris are held. Every other cell reads its Uri through getItem.
            if (position == list.size() && position < 9) {
                imageView.setImageResource(R.drawable.dingdan_img2);
            } else {
                imageView.setImageURI((Uri) getItem(position));
            }
            return convertView;
        }
    }
}
