/*
 * List adapter in which each row pairs a label with a TagFlowLayout of selectable tags. The label
 * comes from the map's "key" entry, and the tags come from its "stringList" entry, a list of
 * ShuXingPop.XuanShu. Each tag is rendered through the tv layout with the text from getString().
 * Tag clicks and selection changes are forwarded to the Xuan callback. That callback must be set
 * through setXuan before the user touches a tag.
 */
package com.obvanix.chali.adapter.Home;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.obvanix.chali.R;
import com.obvanix.chali.utils.ShuXingPop;
import com.zhy.view.flowlayout.FlowLayout;
import com.zhy.view.flowlayout.TagAdapter;
import com.zhy.view.flowlayout.TagFlowLayout;

import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ShuXing extends BaseAdapter {
    private List<Map<String,Object>> list;
    private Context context;
    /**
     * The tag listeners dereference this without a null check, so it must be set before any tag is
     * clicked or selected.
     */
    private Xuan xuan;
    public ShuXing(Context context, List<Map<String,Object>> list) {
        this.context = context;
        this.list = list;
        // The final field is assigned here even though it is declared below; Java allows this
        // because the constructor runs after field declarations are processed.
        mInflater  = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }
    private final LayoutInflater mInflater;
    public void setXuan(Xuan xuan) {
        this.xuan = xuan;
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
         // A new row is inflated for every call, so a fresh tag adapter and listeners are attached
         // each time getView runs.
         convertView = mInflater.inflate(R.layout.item_shu_xing,parent,false);
        // The row index is copied so the tag click handler can report which row the tag belongs
        // to.
        final  int id = position;
        ViewHolder viewHolder = (ViewHolder) convertView.getTag();
        if(viewHolder == null){
            viewHolder = new ViewHolder();
            viewHolder.tfl_show = (TagFlowLayout) convertView.findViewById(R.id.tfl_show);
            viewHolder.tv_show = (TextView) convertView.findViewById(R.id.tv_show);
            convertView.setTag(viewHolder);
        }
        // The "key" value must be present, since toString() is called on it directly.
        viewHolder.tv_show.setText(list.get(position).get("key").toString());
        // Unchecked cast: if the list holds anything other than XuanShu, a ClassCastException
        // surfaces only when an element is used as one.
        final  List<ShuXingPop.XuanShu> strings = (List<ShuXingPop.XuanShu>) list.get(position).get("stringList");
        viewHolder.tfl_show.setAdapter(new TagAdapter<ShuXingPop.XuanShu>(strings)
                {
                    @Override
                    public View getView(FlowLayout parent, int position, ShuXingPop.XuanShu xuanShu)
                    {
                        TextView tv = (TextView) mInflater.inflate(R.layout.tv,
                                parent, false);
                        tv.setText(xuanShu.getString());
                        return tv;
                    }
                });
        viewHolder.tfl_show.setOnSelectListener(new TagFlowLayout.OnSelectListener() {
            @Override
            public void onSelected(Set<Integer> selectPosSet) {
                selectPosSet.toString();
                Iterator<Integer> it=selectPosSet.iterator();
                while(it.hasNext()){
                    it.next();
                }
                // The selected positions are passed on as the set's toString text, for example
                // "[0, 2]"; the element order depends on the set implementation.
                xuan.getPosition(selectPosSet.toString());
            }
        });
        viewHolder.tfl_show.setOnTagClickListener(new TagFlowLayout.OnTagClickListener() {
            @Override
            public boolean onTagClick(View view, int positions, FlowLayout parent) {
                // Reports the row index, the clicked tag's text and the tag's index within that
                // row.
                xuan.setXuan(id,strings.get(positions).getString(),positions);
                return true;
            }
        });
        return convertView;
    }

    class ViewHolder {
        private TagFlowLayout tfl_show;
        private TextView tv_show;
    }

    /**
     * setXuan receives a row index, a tag's text and that tag's index; getPosition receives the
     * current selection in text form.
     */
    public interface Xuan{
        void setXuan(int id,String string,int position);
        void getPosition(String string);
    }
}
