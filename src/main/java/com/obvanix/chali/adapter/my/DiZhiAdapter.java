/*
 * Shows a list of DiZhi addresses with name, phone and area plus address, and routes each row
 * action back to the caller. The MoRen listener set through SetMoRen receives delete and
 * set-default clicks, and also whole-row clicks when key is 1. Editing instead starts
 * NewDiZhiActivity directly with the full list and the row's position. The default address is the
 * one whose defau value is "1", and its checkbox is locked, so the user can only move the default
 * by checking another row.
 */
package com.obvanix.chali.adapter.my;

import android.app.Activity;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obvanix.chali.R;
import com.obvanix.chali.activity.my.NewDiZhiActivity;
import com.obvanix.chali.bean.DiZhi;

import java.io.Serializable;
import java.util.List;

public class DiZhiAdapter extends BaseAdapter {
    private LayoutInflater inflater;
    private List<DiZhi> list;
    private Activity context;
    /**
     * Mode flag; only the value 1 makes whole rows clickable.
     */
    private int key;

    public DiZhiAdapter(List<DiZhi> list, Activity context, int key) {
        this.list = list;
        this.context = context;
        this.key = key;
        this.inflater = LayoutInflater.from(context);
    }


    /**
     * Must be set before rows are clicked, since the delete, default and row-click listeners call
     * it without a null check.
     */
    private MoRen moRen;

    public void SetMoRen(MoRen moRen) {
        this.moRen = moRen;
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
        View view = inflater.inflate(R.layout.item_di_zhi, parent, false);
        ViewHolder holder = (ViewHolder) view.getTag();
        if (holder == null) {
            holder = new ViewHolder();
            holder.tv_name = (TextView) view.findViewById(R.id.tv_name);
            holder.tv_phone = (TextView) view.findViewById(R.id.tv_phone);
            holder.tv_di_zhi = (TextView) view.findViewById(R.id.tv_di_zhi);
            holder.check_box = (CheckBox) view.findViewById(R.id.check_box);
            holder.ll_bian_ji = (LinearLayout) view.findViewById(R.id.ll_bian_ji);
            holder.ll_del = (LinearLayout) view.findViewById(R.id.ll_del);
            holder.ll_di_zhi = (LinearLayout) view.findViewById(R.id.ll_di_zhi);
            view.setTag(holder);
        }
        holder.tv_name.setText(list.get(position).getName());
        holder.tv_phone.setText(list.get(position).getPhone());
        // Area and address are joined with no separator between them.
        holder.tv_di_zhi.setText(list.get(position).getArea() + list.get(position).getAddr());
        // getDefau() must not be null here or equals throws; any value other than "1" counts as
        // not default.
        if (list.get(position).getDefau().equals("1")) {
            holder.check_box.setChecked(true);
            holder.check_box.setEnabled(false);
        } else {
            holder.check_box.setEnabled(true);
            holder.check_box.setChecked(false);
        }
        holder.check_box.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The CheckBox toggles before onClick runs, so clicking an unchecked, enabled box
                // reports true; the list itself is not changed here.
                moRen.setMoRen(position, ((CheckBox) v).isChecked());
            }
        });
        // Edit passes the whole list, which must be Serializable at runtime for the cast, plus
        // this row's position and a key of 1 regardless of this adapter's key.
        holder.ll_bian_ji.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //编辑
                context.startActivity(new Intent(context, NewDiZhiActivity.class).putExtra("dizhi", (Serializable) list).putExtra("position", position).putExtra("key", 1));
            }
        });
        holder.ll_del.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                moRen.delete(position);
            }
        });
        // With any other key the row body gets no click listener, so only the checkbox, edit and
        // delete areas react to taps.
        if (key == 1) {
            holder.ll_di_zhi.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    moRen.onClickListener(position);
                }
            });
        }
        return view;
    }

    private class ViewHolder {
        private CheckBox check_box;
        private TextView tv_name, tv_phone, tv_di_zhi;
        private LinearLayout ll_del, ll_bian_ji,ll_di_zhi;
    }

    //定义接口回调
    public interface MoRen {
        void delete(int position);

        void setMoRen(int position, boolean checked);

        void onClickListener(int position);
    }
}
