/*
 * Collects a comment for each goods of one order and sends them all in one multipart request. The
 * goods list comes from the "list" intent extra. Four per-goods stores, indexed by the goods'
 * position, hold the grade, the text, the chosen pictures and the grid that shows them, and
 * PingJiaAdapter reports edits back through the listener callbacks. Picking a picture starts the
 * system picker with the goods' index as the request code; onActivityResult appends the returned
 * Uri and redraws that grid. commit packs the grades and texts as a JSON array and each picture as
 * its own file part, then hands off to PingLun.post.
 */
package com.obvanix.chali.activity.shopping;

import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.obvanix.chali.BaseActivity;
import com.obvanix.chali.R;
import com.obvanix.chali.adapter.shopping.PingJiaAdapter;
import com.obvanix.chali.bean.PingUri;
import com.obvanix.chali.utils.NameSpace;
import com.obvanix.chali.utils.StringUtils;
import com.obvanix.chali.view.GrapeGridview;

import org.json.JSONArray;
import org.xutils.http.RequestParams;

import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 评价: the comments on every goods of an order at once; each has a rating, a text and up to nine
 * pictures from the system picker.
 */
public class PingJiaActivity extends BaseActivity implements PingJiaAdapter.OnItemClickListener {

    private ImageView iv_left;
    private TextView tv_title, tv_commit;
    private ListView lv_show;
    /**
     * Each map must carry "goodsId", and the first map's "orderNumber" is used for the whole
     * order.
     */
    private List<Map<String, String>> list;
    //每件商品的评价、内容、图片、图片格子
    private int[] grades;
    private String[] texts;
    private List<List<PingUri>> pics = new ArrayList<>();
    /**
     * Filled by onItemClickListener; show reads grids[position], so a goods' grid must be reported
     * there before its pictures can be drawn.
     */
    private GrapeGridview[] grids;

    @Override
    protected void setView() {
        setContentView(R.layout.activity_ping_jia);
        list = (List<Map<String, String>>) getIntent().getSerializableExtra("list");
    }

    @Override
    protected void initView() {
        iv_left = (ImageView) findViewById(R.id.iv_left);
        tv_title = (TextView) findViewById(R.id.tv_title);
        tv_title.setText("评价");
        lv_show = (ListView) findViewById(R.id.lv_show);
        tv_commit = (TextView) findViewById(R.id.tv_commit);
    }

    @Override
    protected void initData() {
        // All the stores are sized to list before the adapter is set, because its callbacks index
        // them by position; this relies on setView having read list. Grades start at 0 and texts
        // at "" for goods the user never touches, and those goods still send a comment.
        grades = new int[list.size()];
        texts = new String[list.size()];
        grids = new GrapeGridview[list.size()];
        for (int i = 0; i < list.size(); i++) {
            texts[i] = "";
            pics.add(new ArrayList<PingUri>());
        }
        PingJiaAdapter adapter = new PingJiaAdapter(list, this);
        adapter.setOnItemClickListener(this);
        lv_show.setAdapter(adapter);
    }

    @Override
    protected void initLister() {
        iv_left.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        tv_commit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                commit();
            }
        });
    }

    /** Shows the pictures of that goods in its grid. */
    private void show(int position) {
        List<Uri> uris = new ArrayList<>();
        for (PingUri pingUri : pics.get(position)) {
            uris.add(pingUri.getUri());
        }
        // A new adapter is built from the whole picture list each time, so the grid always matches
        // pics.
        grids[position].setAdapter(new PingJiaAdapter.ImgageAdatpter(uris));
    }

    @Override
    public void onItemClickListener(PingJiaAdapter.ImgageAdatpter adapter, int position, GrapeGridview ggv_show) {
        grids[position] = ggv_show;
        show(position);
    }

    @Override
    public void setDrawableLeft(int position, int type) {
        grades[position] = type;
    }

    @Override
    public void setText(String text, int i) {
        texts[i] = text;
    }

    @Override
    public void setGgv(int position, int type) {
        //点的是添加格子时选图，请求码是第几件商品
        if (position == pics.get(type).size()) {
            startActivityForResult(new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI), type);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // requestCode < list.size() accepts only results that match a goods index; a cancelled or
        // empty pick adds nothing.
        if (resultCode == RESULT_OK && data != null && data.getData() != null && requestCode < list.size()) {
            pics.get(requestCode).add(new PingUri(data.getData()));
            show(requestCode);
        }
    }

    private void commit() {
        RequestParams params = new RequestParams(NameSpace.COMMENT_ORDER);
        params.setMultipart(true);
        params.addBodyParameter("phone", StringUtils.getPhone(this));
        params.addBodyParameter("token", StringUtils.getToken(this));
        // list.get(0) requires a non-empty list.
        params.addBodyParameter("orderNumber", list.get(0).get("orderNumber"));
        JSONArray comment = new JSONArray();
        for (int i = 0; i < list.size(); i++) {
            comment.put(PingLun.comment(list.get(i).get("goodsId"), grades[i], texts[i]));
            for (int k = 0; k < pics.get(i).size(); k++) {
                try {
                    // Part names carry the goods index i and the picture index k; for example,
                    // goods 1's third picture is sent as img1_2 with the file name img1_2.png.
                    params.addBodyParameter("img" + i + "_" + k, getContentResolver().openInputStream(pics.get(i).get(k).getUri()),
                            "image/*", "img" + i + "_" + k + ".png");
                } catch (FileNotFoundException e) {
                    Toast.makeText(this, "图片读取失败", Toast.LENGTH_SHORT).show();
                    // One unreadable picture stops the whole commit before anything is sent.
                    return;
                }
            }
        }
        params.addBodyParameter("comment", comment.toString());
        // PingLun.post shows the wait dialog, sends the request, and closes this screen on
        // success.
        PingLun.post(this, params);
    }
}
