/*
 * Lists top-up amounts from ChongJinE.JinE items, showing the last item as a free-entry row with
 * an EditText and every other item as a fixed row with two labels. Each getView call inflates a
 * fresh row and picks the layout by comparing position with list.size() - 1. It then binds a
 * checkbox whose click marks the item checked and reports it through the Check callback set via
 * check(). Text typed into the last row is written back into that item's second field, so the
 * caller reads the entered amount from the same list it passed in.
 */
package com.obvanix.chali.adapter.my;

import android.app.Activity;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obvanix.chali.R;
import com.obvanix.chali.activity.my.wallet.ChongJinE;

import java.util.HashMap;
import java.util.List;

/*
* 充值 adapter
* */
public class ChongZhiAdapter extends BaseAdapter {
    private Activity activity;
    private List<ChongJinE.JinE> list;
    /**
     * Receiver of checkbox clicks; it must be set through check() before any row is clicked,
     * because the click listeners call it without a null check.
     */
    private Check check;
    HashMap<Integer, String> hashMap = new HashMap<Integer, String>();

    public ChongZhiAdapter(Activity activity, List<ChongJinE.JinE> list) {
        this.activity = activity;
        this.list = list;
    }

    public void check(Check check) {
        this.check = check;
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
        // A new row is inflated on every call and convertView is ignored, so each holder and
        // listener set below belongs to this call's view only.
        View view = LayoutInflater.from(activity).inflate(R.layout.item_chong_shu, parent, false);
        ViewHolder holder = (ViewHolder) view.getTag();
        if (holder == null) {
            holder = new ViewHolder();
            holder.ll_chong_shu = view.findViewById(R.id.ll_chong_shu);
            holder.ll_dian = view.findViewById(R.id.ll_dian);
            holder.ed_chong_shu = (EditText) view.findViewById(R.id.ed_chong_shu);
            holder.check_box = (CheckBox) view.findViewById(R.id.check_box);
            holder.check_box_bg = (CheckBox) view.findViewById(R.id.check_box_bg);
            holder.tv_one = (TextView) view.findViewById(R.id.tv_one);
            holder.tv_two = (TextView) view.findViewById(R.id.tv_two);
            // Only the last position gets the editable row; for a list of 4 items, position 3
            // shows ll_chong_shu and positions 0 to 2 show ll_dian.
            if (position == list.size() - 1) {
                holder.ll_chong_shu.setVisibility(View.VISIBLE);
                holder.ll_dian.setVisibility(View.GONE);
            } else {
                holder.ll_chong_shu.setVisibility(View.GONE);
                holder.ll_dian.setVisibility(View.VISIBLE);
            }
            view.setTag(holder);

        }
        final ChongJinE.JinE jinE = (ChongJinE.JinE) getItem(position);
        final ViewHolder finalHolder = holder;
        if (position == list.size() - 1) {
            holder.check_box.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The item is marked before the callback runs, so the callback already sees it
                    // as checked in the list.
                    jinE.setChecked(true);
                    check.check(finalHolder.check_box, position, true);
                }
            });
            holder.check_box.setChecked(jinE.isChecked());
            // A checked box is disabled, so a chosen item cannot be clicked again to uncheck it;
            // this adapter never clears the checked flag itself.
            holder.check_box.setEnabled(!jinE.isChecked());
        } else {
            holder.tv_one.setText(list.get(position).getOne());
            holder.tv_two.setText(list.get(position).getTwo());
            holder.check_box_bg.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    jinE.setChecked(true);
                    check.check(finalHolder.check_box_bg, position, true);
                }
            });
            holder.check_box_bg.setChecked(jinE.isChecked());
            holder.check_box_bg.setEnabled(!jinE.isChecked());
        }
        holder.ed_chong_shu.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Each edit overwrites the item's second field with the full current text, so
                // clearing the box stores an empty string.
                list.get(position).setTwo(s.toString());
            }
        });
        return view;
    }

    class ViewHolder {
        private CheckBox check_box, check_box_bg;
        private TextView tv_one, tv_two;
        private LinearLayout ll_chong_shu, ll_dian;
        private EditText ed_chong_shu;
    }

    //定义接口回调
    public interface Check {
        /**
         * Receives the clicked box and its list position; both listeners always pass true for
         * checked.
         */
        void check(CheckBox checkBox, int position, boolean checked);
    }

}
