/*
 * Flash-sale screen that fetches the day's sale time slots and shows each one as a tab above a
 * five-page ViewPager. wangluo posts to GET_TIME, pads each slot's hour into a time label, turns
 * its millisecond timestamp into seconds, and writes the labels onto the tabs. It then builds one
 * fragment per slot through getFragment and sets the pager adapter. Tab clicks and page swipes
 * both go through clear and then change, so the red label follows the current page.
 */
package com.obvanix.chali.activity.home;

import android.support.v4.app.Fragment;
import com.obvanix.chali.utils.NameSpace;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.obvanix.chali.BaseActivity;
import com.obvanix.chali.R;
import com.obvanix.chali.adapter.MainAdapter;
import com.obvanix.chali.fragment.snapup.FiftyQiangFragment;
import com.obvanix.chali.fragment.snapup.FourQiangFragment;
import com.obvanix.chali.fragment.snapup.OneQiangFragment;
import com.obvanix.chali.fragment.snapup.ThreeQiangFragment;
import com.obvanix.chali.fragment.snapup.TwoQiangFragment;
import com.obvanix.chali.utils.MyDialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xutils.common.Callback;
import org.xutils.http.RequestParams;
import org.xutils.x;

/*限时抢购*/
public class QiangGou extends BaseActivity implements View.OnClickListener {

    private ImageView iv_left, iv_right;                //左边返回键
    private TextView tv_title, tv_1, tv_2, tv_3, tv_4, tv_5;                    //标题
    private ViewPager vp_show;                            //显示

    /**
     * Tabs in page order. wangluo labels them by index, so slot i goes on tab i and page i.
     */
    private List<TextView> textViewList = new ArrayList<>();

    /**
     * Parsed slots, each with "time" as HH:00 and "unix" in seconds; rebuilt on every successful
     * response.
     */
    private List<Map<String, String>> mapArrayList;

    @Override
    protected void setView() {
        setContentView(R.layout.activity_qiang_gou);

    }

    @Override
    protected void initView() {
        //左边返回键
        iv_left = (ImageView) findViewById(R.id.iv_left);
        //右边图片
        iv_right = (ImageView) findViewById(R.id.iv_right);
        //标题
        tv_title = (TextView) findViewById(R.id.tv_title);

        vp_show = (ViewPager) findViewById(R.id.vp_show);

        tv_title.setText("限时抢购");

        tv_1 = (TextView) findViewById(R.id.tv_1);
        tv_2 = (TextView) findViewById(R.id.tv_2);
        tv_3 = (TextView) findViewById(R.id.tv_3);
        tv_4 = (TextView) findViewById(R.id.tv_4);
        tv_5 = (TextView) findViewById(R.id.tv_5);

        textViewList.add(tv_1);
        textViewList.add(tv_2);
        textViewList.add(tv_3);
        textViewList.add(tv_4);
        textViewList.add(tv_5);

        // The loading dialog is closed in onError or at the end of onFinished's parse.
        MyDialog.showDiaLog(this);
        wangluo();
    }

    @Override
    protected void initData() {
        initSrart();
    }

    @Override
    protected void initLister() {
        tv_1.setOnClickListener(this);
        tv_2.setOnClickListener(this);
        tv_3.setOnClickListener(this);
        tv_4.setOnClickListener(this);
        tv_5.setOnClickListener(this);
        //左边返回键的监听器
        iv_left.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        vp_show.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // A swipe reselects the matching label. change then calls setCurrentItem for the
                // page already showing, which ViewPager ignores, so the two handlers do not loop.
                clear();
                switch (position) {
                    case 0:
                        change(R.id.tv_1);
                        break;
                    case 1:
                        change(R.id.tv_2);
                        break;
                    case 2:
                        change(R.id.tv_3);
                        break;
                    case 3:
                        change(R.id.tv_4);
                        break;
                    case 4:
                        change(R.id.tv_5);
                        break;
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
    }

    @Override
    public void onClick(View v) {
        // This listener is registered only on the five tabs, so the clicked id always matches one
        // of change's cases.
        clear();
        change(v.getId());
    }

    public void clear() {
        tv_1.setTextColor(ContextCompat.getColor(this, R.color.black));
        tv_2.setTextColor(ContextCompat.getColor(this, R.color.black));
        tv_3.setTextColor(ContextCompat.getColor(this, R.color.black));
        tv_4.setTextColor(ContextCompat.getColor(this, R.color.black));
        tv_5.setTextColor(ContextCompat.getColor(this, R.color.black));
    }

    /**
     * Maps a tab id to page index 0–4, turns that tab red and moves the pager; ids outside the
     * five tabs do nothing. Call clear first so the previous tab goes back to black.
     */
    private void change(int id) {
        switch (id) {
            case R.id.tv_1:
                tv_1.setTextColor(ContextCompat.getColor(this, R.color.red));
                vp_show.setCurrentItem(0);
                break;
            case R.id.tv_2:
                tv_2.setTextColor(ContextCompat.getColor(this, R.color.red));
                vp_show.setCurrentItem(1);
                break;
            case R.id.tv_3:
                tv_3.setTextColor(ContextCompat.getColor(this, R.color.red));
                vp_show.setCurrentItem(2);
                break;
            case R.id.tv_4:
                tv_4.setTextColor(ContextCompat.getColor(this, R.color.red));
                vp_show.setCurrentItem(3);
                break;
            case R.id.tv_5:
                tv_5.setTextColor(ContextCompat.getColor(this, R.color.red));
                vp_show.setCurrentItem(4);
                break;
        }
    }

    public void initSrart() {
        clear();
        change(R.id.tv_1);
    }

    /**
     * Needs at least five slots. It reads entries 0 to 4 by index, one per fragment class, and
     * passes each slot's formatted time and seconds timestamp.
     */
    private List<Fragment> getFragment(List<Map<String, String>> mapArrayList) {
        List<Fragment> list = new ArrayList<>();

        Fragment fragment1 = new OneQiangFragment(mapArrayList.get(0).get("time"), mapArrayList.get(0).get("unix"));
        Fragment fragment2 = new TwoQiangFragment(mapArrayList.get(1).get("time"), mapArrayList.get(1).get("unix"));
        Fragment fragment3 = new ThreeQiangFragment(mapArrayList.get(2).get("time"), mapArrayList.get(2).get("unix"));
        Fragment fragment4 = new FourQiangFragment(mapArrayList.get(3).get("time"), mapArrayList.get(3).get("unix"));
        Fragment fragment5 = new FiftyQiangFragment(mapArrayList.get(4).get("time"), mapArrayList.get(4).get("unix"));

        list.add(fragment1);
        list.add(fragment2);
        list.add(fragment3);
        list.add(fragment4);
        list.add(fragment5);
        return list;

    }

    private void wangluo() {
        RequestParams params=new RequestParams(NameSpace.GET_TIME);
        // Cached for up to one minute. onCache returning false still lets xUtils fetch from the
        // network, and a non-null network reply replaces the cached text.
        params.setCacheMaxAge(1000*60);
        x.http().post(params, new Callback.CacheCallback<String>() {
            private String response=null;//服务器端返回的数据
            private boolean hasError=false;

            @Override
            public boolean onCache(String s) {
                response=s;
                return false;
            }

            @Override
            public void onSuccess(String s) {
                if(s!=null){
                    response=s;
                }
            }

            @Override
            public void onError(Throwable throwable, boolean b) {
                hasError=true;
                MyDialog.closeDialog();
                Toast.makeText(QiangGou.this,"服务器繁忙，请稍后重试",Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onCancelled(CancelledException e) {

            }

            @Override
            public void onFinished() {
                // After an error, or with no text at all, there is nothing to parse.
                if (hasError || response == null) {
                    return;
                }
                Log.i("000000000", response);
                try {
                    mapArrayList = new ArrayList<>();
                    JSONObject jsonObject = new JSONObject(response);
                    String status = jsonObject.getString("status");
                    if (status.equals("1")) {
                        JSONArray jsonArray = new JSONArray(jsonObject.getString("time"));
                        for (int i = 0; i < jsonArray.length(); i++) {
                            Map<String, String> map = new HashMap<>();
                            JSONObject jsonObject1 = new JSONObject(jsonArray.getString(i));
                            String time = jsonObject1.getString("time");
                            String unix = jsonObject1.getString("unix");
                            // Pads the hour to two digits: "9" becomes "09:00", and "14" becomes
                            // "14:00".
                            if (time.length() == 1) {
                                map.put("time", "0" + time + ":00");
                            } else {
                                map.put("time", time + ":00");
                            }
                            // Converts milliseconds to seconds by integer division, so
                            // "1234567890" becomes "1234567".
                            map.put("unix", String.valueOf(Long.valueOf(unix) / 1000));
                            mapArrayList.add(map);
                        }
                        // The first slot is labelled as open for buying and the rest as not
                        // started. There is one label per slot, so the five tabs take up to five
                        // slots.
                        for (int i = 0; i < mapArrayList.size(); i++) {
                            if (i == 0) {
                                textViewList.get(i).setText(mapArrayList.get(i).get("time") + "\n" + "立即抢购");
                            } else {
                                textViewList.get(i).setText(mapArrayList.get(i).get("time") + "\n" + "暂未开始");
                            }
                        }
                        // The adapter is set only after the slots are parsed, because getFragment
                        // needs their times.
                        vp_show.setAdapter(new MainAdapter(getSupportFragmentManager(), getFragment(mapArrayList)));
                    } else {
                        // Any status other than "1" closes the screen.
                        finish();
                        Toast.makeText(QiangGou.this, "", Toast.LENGTH_SHORT).show();
                    }
                    MyDialog.closeDialog();
                } catch (JSONException e) {
                    // A malformed reply closes the dialog and shows the same busy message as a
                    // network error.
                    e.printStackTrace();
                    MyDialog.closeDialog();
                    Toast.makeText(QiangGou.this,"服务器繁忙，请稍后重试",Toast.LENGTH_SHORT).show();
                }


            }
        });
    }
}
