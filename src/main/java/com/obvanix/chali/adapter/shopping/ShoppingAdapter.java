/*
 * Binds shopping-cart rows from BaseData items and drives an edit mode toggled by the activity's
 * tv_right view. The constructor looks up tv_right, ll_jie_suan and ll_shar in the activity, so
 * the activity's layout must already be set. Tapping tv_right flips the mode through Allright,
 * swaps those two panels and rebinds every row. Each row shows name, attributes, price, thumbnail,
 * stock badge and count. Check-box and picture taps go to a CheckInterface, and add or reduce taps
 * go to a ChangeNum; the count view is handed over for the host to update.
 */
package com.obvanix.chali.adapter.shopping;

import android.app.Activity;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obvanix.chali.R;
import com.obvanix.chali.TvRight;
import com.obvanix.chali.bean.BaseData;
import com.obvanix.chali.view.YuanJiaoImageView;
import com.squareup.picasso.Picasso;

import java.util.List;

public class ShoppingAdapter extends BaseAdapter implements TvRight {
    private List<BaseData> list;
    private Activity context;
    private TextView tv_tight;
    private LinearLayout ll_shar, ll_jie_suan;
    private ChangeNum changeNum;
    /**
     * Edit-mode flag read by getView. It changes only through Allright, and rows show the new mode
     * only after the next notifyDataSetChanged.
     */
    private boolean editing = false;
    private CheckInterface check;

    public ShoppingAdapter(List<BaseData> list, Activity context) {
        this.list = list;
        this.context = context;
        ll_jie_suan = (LinearLayout) context.findViewById(R.id.ll_jie_suan);
        ll_shar = (LinearLayout) context.findViewById(R.id.ll_shar);
        tv_tight = (TextView) context.findViewById(R.id.tv_right);
        tv_tight.setText("编辑");
        tv_tight.setVisibility(View.VISIBLE);
        tv_tight.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The label itself holds the mode. While it reads 编辑, a tap enters edit mode,
                // relabels it 完成, hides ll_jie_suan and shows ll_shar. notifyDataSetChanged then
                // rebinds every row with the new flag.
                if (tv_tight.getText().equals("编辑")) {
                    Allright(true);
                    tv_tight.setText("完成");
                    ll_jie_suan.setVisibility(View.GONE);
                    ll_shar.setVisibility(View.VISIBLE);
                    notifyDataSetChanged();
                } else {
                    Allright(false);
                    tv_tight.setText("编辑");
                    ll_jie_suan.setVisibility(View.VISIBLE);
                    ll_shar.setVisibility(View.GONE);
                    notifyDataSetChanged();
                }
            }
        });
    }

    /**
     * Needed before any check box, picture or attribute line is tapped; it is only read inside
     * those click handlers.
     */
    public void setCheckInterface(CheckInterface checkInterface) {
        check = checkInterface;
    }

    public void setChangeNum(ChangeNum changeNum) {
        this.changeNum = changeNum;
    }

    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public Object getItem(final int position) {
        return list.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ChildViewHolder cholder;
        // Standard view reuse: a recycled row keeps its ChildViewHolder in the tag, so every
        // setter below must overwrite what the previous position left behind.
        if (convertView == null) {
            cholder = new ChildViewHolder();
            convertView = View.inflate(context, R.layout.item_shopcart_product, null);
            cholder.cb_check = (CheckBox) convertView.findViewById(R.id.check_box);
            cholder.tv_name = (TextView) convertView.findViewById(R.id.tv_intro);
            cholder.tv_new = (TextView) convertView.findViewById(R.id.tv_price);
            cholder.iv_wuhuo = (ImageView) convertView.findViewById(R.id.iv_wuhuo);
            cholder.tv_add = (TextView) convertView.findViewById(R.id.tv_add);
            cholder.tv_jian = (TextView) convertView.findViewById(R.id.tv_reduce);
            cholder.tv_count = (TextView) convertView.findViewById(R.id.tv_num);
            cholder.rl_shu_xing = (LinearLayout) convertView.findViewById(R.id.rl_no_edtor);
            cholder.tv_shu_xing = (TextView) convertView.findViewById(R.id.tv_color_size);
            cholder.tv_buy_num = (TextView) convertView.findViewById(R.id.tv_buy_num);
            cholder.ll_bian = (LinearLayout) convertView.findViewById(R.id.ll_edtor);
            cholder.tv_colorsize = (TextView) convertView.findViewById(R.id.tv_colorsize);
            cholder.tv_goods_delete = (TextView) convertView.findViewById(R.id.tv_goods_delete);
            cholder.iv_adapter_list_pic = (YuanJiaoImageView) convertView.findViewById(R.id.iv_adapter_list_pic);
            convertView.setTag(cholder);
        } else {
            cholder = (ChildViewHolder) convertView.getTag();
        }

        final BaseData data = (BaseData) getItem(position);
        cholder.tv_name.setText(list.get(position).getName());
        cholder.tv_shu_xing.setText(list.get(position).getPropertiesName());
        cholder.tv_colorsize.setText(list.get(position).getPropertiesName());
        cholder.tv_new.setText("￥" + list.get(position).getPrice());
        Picasso.with(context).load("http://www.shop-server.example/app" + list.get(position).getThumbnail()).error(R.drawable.loadingerr).into(cholder.iv_adapter_list_pic);

        // The parsed stock drives the availability styling and the edit layout below, and it uses
        // the same test as isEnabled.
        int inventory = Integer.valueOf(list.get(position).getStock());
        cholder.tv_buy_num.setText("x" + list.get(position).getCount_car());

        // A click listener rather than a checked-change listener, so the setChecked below, which
        // restores the item's stored state on a recycled view, does not fire it. Only user taps
        // update the data and report checkGroup.
        cholder.cb_check.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                data.setChecked(((CheckBox) v).isChecked());
                check.checkGroup(position, ((CheckBox) v).isChecked());
            }
        });

        cholder.cb_check.setChecked(data.isChecked());
        // A row is styled as available only with stock above zero and shelves other than "0".
        // Otherwise it is greyed and badged, and wu_huo takes precedence: stock 0 with shelves "0"
        // shows wu_huo, while stock 5 with shelves "0" shows xia_jia.
        if (inventory > 0 && !data.getShelves().equals("0")) {
            cholder.tv_name.setTextColor(ContextCompat.getColor(context, R.color.black));
            cholder.tv_shu_xing.setTextColor(ContextCompat.getColor(context, R.color.black));
            cholder.tv_colorsize.setTextColor(ContextCompat.getColor(context, R.color.black));
            cholder.tv_new.setTextColor(ContextCompat.getColor(context, R.color.red));
            cholder.iv_wuhuo.setVisibility(View.GONE);
        } else {
            cholder.tv_name.setTextColor(ContextCompat.getColor(context, R.color.hui_black));
            cholder.tv_shu_xing.setTextColor(ContextCompat.getColor(context, R.color.hui_black));
            cholder.tv_colorsize.setTextColor(ContextCompat.getColor(context, R.color.hui_black));
            cholder.tv_new.setTextColor(ContextCompat.getColor(context, R.color.hui_black));
            cholder.iv_wuhuo.setVisibility(View.VISIBLE);
            if (inventory <= 0) {
                cholder.iv_wuhuo.setImageResource(R.drawable.wu_huo);
            } else if (data.getShelves().equals("0")) {
                cholder.iv_wuhuo.setImageResource(R.drawable.xia_jia);
            }
        }

        cholder.tv_count.setText("" + data.getCount_car());
        // editing is the edit mode set through Allright. Outside edit mode, the attribute line is
        // shown and the picture is clickable. In edit mode, the add and reduce controls replace
        // them and the picture is disabled.
        if (!editing) {
            cholder.ll_bian.setVisibility(View.GONE);
            cholder.rl_shu_xing.setVisibility(View.VISIBLE);
            cholder.iv_adapter_list_pic.setEnabled(true);
        } else if (inventory > 0 || data.getShelves().equals("0")) {
            cholder.ll_bian.setVisibility(View.VISIBLE);
            cholder.rl_shu_xing.setVisibility(View.GONE);
            cholder.iv_adapter_list_pic.setEnabled(false);
        }
        // Listeners are set on every bind so that they capture this position, not the one a
        // recycled view was first built for. In edit mode neither target can be tapped, because
        // the picture is disabled and rl_shu_xing is gone.
        cholder.iv_adapter_list_pic.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                check.onClickListener(position);
            }
        });
        cholder.rl_shu_xing.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                check.onClickListener(position);
            }
        });
        // The final copy that the anonymous listeners need. JiaNum and JianNum get the row and its
        // count view, and they are left to change the quantity and its text.
        final ChildViewHolder holder = cholder;
        cholder.tv_add.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                changeNum.JiaNum(position, holder.tv_count);
            }
        });
        cholder.tv_jian.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                changeNum.JianNum(position, holder.tv_count);
            }
        });
        return convertView;
    }

    @Override
    public void Allright(boolean editing) {
        this.editing = editing;
    }

    @Override
    public boolean isEnabled(int position) {
        // Marks rows with stock of zero or less as disabled for the list's own item clicks and
        // selection. A row with shelves "0" but stock 3 stays enabled.
        return Integer.valueOf(list.get(position).getStock()) > 0;
    }

    /**
     * Views of one row, kept in its tag so that a recycled row skips the findViewById lookups.
     */
    private class ChildViewHolder {
        CheckBox cb_check;
        ImageView iv_wuhuo;
        TextView tv_name;
        TextView tv_new;
        TextView tv_add;
        TextView tv_jian;
        TextView tv_count;
        TextView tv_shu_xing;
        TextView tv_buy_num;
        LinearLayout rl_shu_xing;
        LinearLayout ll_bian;
        TextView tv_product_name;
        TextView tv_colorsize;
        TextView tv_goods_delete;
        YuanJiaoImageView iv_adapter_list_pic;
    }

    /**
     * checkGroup is called after the item's own setChecked, so the host sees the data already
     * updated. onClickListener is fired by the picture and by the attribute line outside edit
     * mode.
     */
    public interface CheckInterface {
        void checkGroup(int position, boolean isChecked);

        void onClickListener(int pos);
    }

    /**
     * The view passed is the row's tv_count, so the implementer can write the new quantity into
     * it; the adapter never reads it back.
     */
    public interface ChangeNum {
        void JiaNum(int position, View view);

        void JianNum(int position, View view);
    }
}
