/*
 * Shows the user's product reviews as a list, one row per map. Each row gets the reviewer's avatar
 * and nickname, the time and properties, the comment text, the product name and image, an optional
 * seller reply and a grid of review photos. Image paths from the maps are appended to a fixed
 * server prefix and loaded with Picasso, with an error drawable as fallback. The row's JSONArray
 * of photo paths is copied into a string list for the inner grid adapter. Tapping the product area
 * opens the goods detail screen for the row's goodsId and shows the product name in a toast.
 */
package com.obvanix.chali.adapter.my;

import android.app.Activity;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.obvanix.chali.R;
import com.obvanix.chali.activity.home.GoodsDetails;
import com.obvanix.chali.utils.HightAndWidth;
import com.obvanix.chali.view.CircleImageView;
import com.obvanix.chali.view.GrapeGridview;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;

public class MyPingLunAdapter extends BaseAdapter {
    private Activity activity;
    /**
     * Each map must hold nickName, headimg, img, comment, goodName, time, properties, ling, image
     * and goodsId, because getView calls toString or a cast on each of them.
     */
    private List<Map<String, Object>> list;
    public MyPingLunAdapter(List<Map<String, Object>> list, Activity activity) {
        this.list = list;
        this.activity = activity;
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
        // A new row is inflated on every call, with the parent given for layout params but not
        // attached. So the tag lookup below finds no holder and the holder is built each time.
        view = LayoutInflater.from(activity).inflate(R.layout.item_my_ping_lun, viewGroup, false);
        ViewHolder holder = (ViewHolder) view.getTag();
        if (holder == null) {
            holder = new ViewHolder();
            holder.civ_qq = (CircleImageView) view.findViewById(R.id.civ_qq);
            holder.tv_name = (TextView) view.findViewById(R.id.tv_name);
            holder.tv_time = (TextView) view.findViewById(R.id.tv_time);
            holder.tv_content = (TextView) view.findViewById(R.id.tv_content);
            holder.tv_good_name = (TextView) view.findViewById(R.id.tv_good_name);
            holder.tv_hui_fu = (TextView) view.findViewById(R.id.tv_hui_fu);
            holder.ggv_show = (GrapeGridview) view.findViewById(R.id.ggv_show);
            holder.iv_tu = (ImageView) view.findViewById(R.id.iv_tu);
            holder.ll_shang_jia = (LinearLayout) view.findViewById(R.id.ll_shang_jia);
            holder.ll_xiang = (LinearLayout) view.findViewById(R.id.ll_xiang);
            view.setTag(holder);
        }
        holder.tv_name.setText(list.get(i).get("nickName").toString());
        Picasso.with(activity).load("http://www.shop.example/peacemind" + list.get(i).get("headimg").toString()).error(R.drawable.loadingerr).into(holder.civ_qq);
        Picasso.with(activity).load("http://www.shop.example/peacemind" + list.get(i).get("img").toString()).error(R.drawable.loadingerr).into(holder.iv_tu);
        String comment = list.get(i).get("comment").toString();
        // The comment is hidden when the map holds an empty string or the literal text "null".
        if (comment.equals("null") || comment == null || comment.equals("")) {
            holder.tv_content.setVisibility(View.GONE);
        } else {
            holder.tv_content.setText(list.get(i).get("comment").toString());
        }
        holder.tv_good_name.setText(list.get(i).get("goodName").toString());
        holder.tv_time.setText(list.get(i).get("time").toString() + "   " + list.get(i).get("properties").toString());
        String ling = list.get(i).get("ling").toString();
        // ling carries the seller's reply. The reply block is made visible and filled only when
        // ling is neither empty nor "null".
        if (ling!=null&&!ling.equals("")&&!ling.equals("null")){
            holder.ll_shang_jia.setVisibility(View.VISIBLE);
            holder.tv_hui_fu.setText(ling);
        }
        List<String> stringList=new ArrayList<>();
        // The "image" value must be a JSONArray. With zero entries the grid keeps the visibility
        // set in its layout.
        JSONArray array= (JSONArray) list.get(i).get("image");
        if (array.length()>0){
            holder.ggv_show.setVisibility(View.VISIBLE);
        }
        for (int j=0;j<array.length();j++){
            try {
                // An entry that cannot be read as a string is logged and skipped, so the grid may
                // show fewer photos than array.length().
                stringList.add(array.getString(j));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        // Each bind builds a new grid adapter over this row's paths, so no photo list is shared
        // between rows.
        holder.ggv_show.setAdapter(new ImgageAdatpter(stringList));
        holder.ll_xiang.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // i is final, so the listener opens the detail screen for the goodsId of the row
                // it was bound to.
                activity.startActivity(new Intent(activity, GoodsDetails.class).putExtra("goods_id", list.get(i).get("goodsId").toString()));
               Toast.makeText(activity, list.get(i).get("goodName").toString(), Toast.LENGTH_SHORT).show();
            }
        });
        return view;
    }
    /**
     * Grid adapter for one review's photo paths. It reads the outer adapter's activity for
     * inflation and sizing.
     */
    class ImgageAdatpter extends  BaseAdapter{
        List<String> stringslist;
        public ImgageAdatpter(List<String> list) {
            stringslist = list;
        }

        @Override
        public int getCount() {
            return stringslist.size();
        }

        @Override
        public Object getItem(int i) {
            return stringslist.get(i);
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            view = LayoutInflater.from(activity).inflate(R.layout.item_imgage,null);
            ImageView sdv_image = (ImageView) view.findViewById(R.id.sdv_image);
            ViewGroup.LayoutParams layoutParams=sdv_image.getLayoutParams();
            // Cells are square, with a side of a third of HightAndWidth.getWidth after subtracting
            // 30. For example, 1080 gives (1080 - 30) / 3 = 350 pixels.
            int dimens= (HightAndWidth.getWidth(activity) - 30)/3;
            layoutParams.height=dimens;
            layoutParams.width=dimens;
            sdv_image.setLayoutParams(layoutParams);
            Picasso.with(activity).load("http://www.shop.example/peacemind"+stringslist.get(i)).error(R.drawable.loadingerr).into(sdv_image);
            return view;
        }
    }
    class ViewHolder {
        CircleImageView civ_qq;
        TextView tv_name;
        TextView tv_time;
        TextView tv_content;
        GrapeGridview ggv_show;
        TextView tv_good_name;
        TextView tv_hui_fu;
        LinearLayout ll_shang_jia;
        ImageView iv_tu;
        LinearLayout ll_xiang;
    }
}
