/*
 * Feeds an ExpandableListView from category maps whose "map" entry is the list of subcategory
 * maps. Rows are plain TextViews, inflated fresh from one layout on every call. Group rows get a
 * larger text size and an up or down arrow according to their expanded state. Child rows get extra
 * left padding, and the child matching the pair set by setSelectedItem is tinted red.
 */
package com.obvanix.chali.adapter;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.TextView;

import com.obvanix.chali.R;

import java.util.List;
import java.util.Map;

/**
 * Categories (key "name") and their subcategories (key "map": maps with "json_name"), folding
 * open by group; the chosen subcategory is shown in red.
 */
public class ZheDieListAdapter extends BaseExpandableListAdapter {
    private List<Map<String, Object>> list;
    private Context context;
    /**
     * -1 matches no group or child, so nothing is red until setSelectedItem is called.
     */
    private int selectedGroup = -1, selectedChild = -1;

    public ZheDieListAdapter(List<Map<String, Object>> list, Context context) {
        this.list = list;
        this.context = context;
    }

    /**
     * Only stores the pair; the new color appears the next time getChildView runs, for example
     * after notifyDataSetChanged.
     */
    public void setSelectedItem(int group, int child) {
        selectedGroup = group;
        selectedChild = child;
    }

    private List<Map<String, String>> children(int g) {
        // An unchecked cast: "map" must hold a List of String maps, or a ClassCastException
        // follows when its elements are used.
        return (List<Map<String, String>>) list.get(g).get("map");
    }

    public int getGroupCount() { return list.size(); }
    public int getChildrenCount(int g) { return children(g).size(); }
    public Object getGroup(int g) { return list.get(g); }
    public Object getChild(int g, int c) { return children(g).get(c); }
    public long getGroupId(int g) { return g; }
    public long getChildId(int g, int c) { return c; }
    public boolean hasStableIds() { return false; }
    public boolean isChildSelectable(int g, int c) { return true; }

    public View getGroupView(int g, boolean expanded, View v, ViewGroup p) {
        TextView tv_name = row(p, (String) list.get(g).get("name"));
        tv_name.setTextSize(16);
        tv_name.setText(tv_name.getText() + (expanded ? "  ▲" : "  ▼"));
        return tv_name;
    }

    public View getChildView(int g, int c, boolean last, View v, ViewGroup p) {
        TextView tv_name = row(p, children(g).get(c).get("json_name"));
        // Left padding is tripled and right padding set to zero; for example, a layout padding of
        // 10 gives 30 on the left.
        tv_name.setPadding(tv_name.getPaddingLeft() * 3, tv_name.getPaddingTop(), 0, tv_name.getPaddingBottom());
        tv_name.setTextColor(ContextCompat.getColor(context,
                g == selectedGroup && c == selectedChild ? R.color.red : R.color.black));
        return tv_name;
    }

    private TextView row(ViewGroup parent, String name) {
        TextView tv_name = (TextView) LayoutInflater.from(context).inflate(R.layout.item_zhe_die, parent, false);
        tv_name.setText(name);
        return tv_name;
    }
}
