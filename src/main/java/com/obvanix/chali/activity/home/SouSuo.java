/*
 * A search screen that keeps past search words in the "user" SharedPreferences under the key "set"
 * and lists them below the box. Running a search, or tapping a past word, opens LieBiao with that
 * word and key 3. onStart reloads the saved set on each return and fills stringList, which
 * ListAdapter shares, so row positions and item-click positions index the same list. Deleting a
 * row removes the word from both the set and the list and writes the set back at once.
 */
package com.obvanix.chali.activity.home;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.obvanix.chali.BaseActivity;
import com.obvanix.chali.R;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class SouSuo extends BaseActivity implements View.OnClickListener {

    private ImageView iv_back;//返回
    private TextView tv_sou;//搜索
    private EditText edi_sou;//搜索内容
    private ListView lv_show;//显示

    private SharedPreferences share;
    private SharedPreferences.Editor editor;
    /**
     * Holds a copy of the stored set, because the instance returned by getStringSet must not be
     * changed. Edits go to this copy and are written back with putStringSet.
     */
    private Set<String> set;//搜索记录
    private List<String> stringList = new ArrayList<>();

    @Override
    protected void setView() {
        setContentView(R.layout.activity_sou_suo);
        share = getSharedPreferences("user", Context.MODE_PRIVATE);
        editor = share.edit();
    }

    @Override
    protected void onStart() {
        super.onStart();
        if (share.contains("set")) {
            set = new HashSet<>(share.getStringSet("set", null));
        } else {
            set = new HashSet<>();
        }
        stringList.clear();
        // HashSet has no defined order, so past words are listed in no set order, not by time.
        Iterator iterator = set.iterator();
        while (iterator.hasNext()) {
            stringList.add(iterator.next().toString());
        }
        lv_show.setAdapter(new ListAdapter(stringList, set));
    }

    @Override
    protected void initView() {
        iv_back = (ImageView) findViewById(R.id.iv_back);
        tv_sou = (TextView) findViewById(R.id.tv_sou);
        edi_sou = (EditText) findViewById(R.id.edi_sou);
        lv_show = (ListView) findViewById(R.id.lv_show);
    }

    @Override
    protected void initData() {
        lv_show.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                edi_sou.setText("");
                edi_sou.setText(stringList.get(position));
                startActivity(new Intent(SouSuo.this, LieBiao.class)
                        .putExtra("word", stringList.get(position))
                        .putExtra("key", 3));
            }
        });
    }

    @Override
    protected void initLister() {
        iv_back.setOnClickListener(this);
        tv_sou.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_back://返回
                finish();
                break;
            case R.id.tv_sou://搜索
                //点击跳转到列表activity
                if (!TextUtils.isEmpty(edi_sou.getText().toString())) {
                    startActivity(new Intent(this, LieBiao.class)
                            .putExtra("word", edi_sou.getText().toString()).putExtra("key", 3));
                    set.add(edi_sou.getText().toString());
                    editor.putStringSet("set", set);
                    editor.commit();
                }
                break;
        }
    }

    /**
     * Draws each saved word with a delete icon. It works on the same list and set the activity
     * holds.
     */
    class ListAdapter extends BaseAdapter {
        private List<String> list;
        private Set<String> stringSet;

        public ListAdapter(List<String> list, Set<String> stringSet) {
            this.list = list;
            this.stringSet = stringSet;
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
            // A new row view is inflated on every call; convertView is not reused.
            View view = LayoutInflater.from(SouSuo.this).inflate(R.layout.item_tv, parent, false);
            TextView textView = (TextView) view.findViewById(R.id.tv_item);
            ImageView imageView = (ImageView) view.findViewById(R.id.iv_del);
            textView.setText(list.get(position));
            imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The word is removed from the set by value and from the list by position.
                    // notifyDataSetChanged then rebuilds the rows, so the positions stay matched
                    // to the list.
                    stringSet.remove(list.get(position));
                    list.remove(position);
                    editor.putStringSet("set", stringSet);
                    editor.commit();
                    notifyDataSetChanged();
                }
            });
            return view;
        }
    }
}
