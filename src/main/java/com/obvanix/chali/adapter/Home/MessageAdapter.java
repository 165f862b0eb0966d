/*
 * Shows a list of message maps, one row each with time, title and subtitle. Rows are recycled
 * through a ViewHolder kept in each row's tag.
 */
package com.obvanix.chali.adapter.Home;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.obvanix.chali.R;

import java.util.List;
import java.util.Map;

/**
 * Message list adapter reading "createTime", "title" and "subtitle" from each map.
 */
public class MessageAdapter extends BaseAdapter {

    private Context context;
    private List<Map<String, String>> list;

    public MessageAdapter(Context context, List<Map<String, String>> list) {
        this.context = context;
        this.list = list;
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
        ViewHolder viewHolder;
        // A null convertView means a new row; its three TextViews are looked up once and kept in
        // the tag, so recycled rows skip findViewById.
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.item_message, parent, false);
            viewHolder = new ViewHolder();
            viewHolder.tv_time = (TextView) convertView.findViewById(R.id.tv_time);
            viewHolder.tv_title = (TextView) convertView.findViewById(R.id.tv_title);
            viewHolder.tv_content = (TextView) convertView.findViewById(R.id.tv_content);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }
        // All three texts are set on every call, so a recycled row never keeps the previous
        // message's values. A missing key sets null, which TextView shows as empty.
        viewHolder.tv_time.setText(list.get(position).get("createTime"));
        viewHolder.tv_title.setText(list.get(position).get("title"));
        viewHolder.tv_content.setText(list.get(position).get("subtitle"));
        return convertView;
    }

    /**
     * Holds one row's views between getView calls.
     */
    private class ViewHolder {
        private TextView tv_time;
        private TextView tv_title;
        private TextView tv_content;
    }
}
