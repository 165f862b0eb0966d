/*
 * Builds a shopping home page whose sections (banner, announcement titles, category grid,
 * flash-sale strip, "nice" list, and "hot", "new" and "cheap" product grids) are all filled from
 * one POST to NameSpace.ALL_DATA. onCreateView binds the views, sets pull-to-refresh so that each
 * pull-down calls allData, and wires click handlers that read the lists allData stores in fields.
 * allData's callback parses each JSON section into lists of string maps, hands them to adapters,
 * and starts daoJiShi when the response carries a countdown. The countdown thread and the Handler
 * share miaos: the thread lowers it each second and reloads everything at zero, while the Handler
 * shows it as hours, minutes and seconds. Scrolling fades the title bar in over the banner.
 */
package com.obvanix.chali.fragment.main;

import android.content.Intent;
import com.obvanix.chali.utils.NameSpace;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.annotation.RequiresApi;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshScrollView;
import com.jude.rollviewpager.OnItemClickListener;
import com.jude.rollviewpager.RollPagerView;
import com.obvanix.chali.R;
import com.obvanix.chali.activity.home.AllFeiLeiActivity;
import com.obvanix.chali.activity.home.ChaWenHua;
import com.obvanix.chali.activity.home.GoodsDetails;
import com.obvanix.chali.activity.home.HaoHuo;
import com.obvanix.chali.activity.home.HaoHuoDetails;
import com.obvanix.chali.activity.home.LieBiao;
import com.obvanix.chali.activity.home.QiangGou;
import com.obvanix.chali.activity.home.ReXiao;
import com.obvanix.chali.activity.home.SaoYiSao;
import com.obvanix.chali.activity.home.SouSuo;
import com.obvanix.chali.adapter.CarouselAdapter;
import com.obvanix.chali.adapter.Home.GridViewAdapter;
import com.obvanix.chali.adapter.Home.HaoHuoAdapter;
import com.obvanix.chali.adapter.Home.HomeGridAdapter;
import com.obvanix.chali.adapter.Home.QiangGouAdapter;
import com.obvanix.chali.utils.HightAndWidth;
import com.obvanix.chali.utils.MyDialog;
import com.obvanix.chali.view.GrapeGridview;
import com.obvanix.chali.view.MyRecyclerView;
import com.obvanix.chali.view.NoListview;
import com.obvanix.chali.view.ViewAnimatorWord;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xutils.common.Callback;
import org.xutils.http.RequestParams;
import org.xutils.x;

/**
 * 首页
 */

public class HomeFragment extends Fragment implements View.OnClickListener, QiangGouAdapter.OnItemClickLitener {
    /**
     * Root inflated in onCreateView; every lookup in initView reads from it, so it must be set
     * before initView runs.
     */
    private View view;
    private ImageView iv_left;
    private TextView tv_sou_suo, tv_one, tv_two, tv_three;
    private RelativeLayout ll_qiang;

    /**
     * ggv_show holds the categories from "type"; the other three hold products from "hot", "new"
     * and "cheap".
     */
    private GrapeGridview ggv_show, ggv_re_xiao, ggv_xin_pin, ggv_cu_xiao;

    /**
     * Category entries from "type", each with name, icon and typeId; ggv_show's click handler
     * reads them by position, and allData replaces the whole list on each load.
     */
    List<Map<String, String>> mapList;

    private ImageView iv_hao_huo, iv_re_xiao, iv_xin_pin, iv_cu_xiao;
    private RollPagerView rpv_show;

    private ViewAnimatorWord va_show;

    private NoListview nlv_hao_huo;
    private MyRecyclerView hlv_show;

    private PullToRefreshScrollView pullToRefreshScrollView;
    private ImageView iv_qiang_;
    private LinearLayout rl_title;

    private ImageView iv_right, iv_shan, iv_cha;

    private LinearLayout ll_shan, ll_cha, ll_qiang_gou;

    /**
     * Entries from "nice" with img, goodsId, gid, count and title; nlv_hao_huo's click handler
     * reads gid and goodsId by position.
     */
    private ArrayList<Map<String, String>> haoHuoList;

    @Nullable
    @Override
    public View onCreateView(final LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_home, null);

        // Order matters: initView fills the view fields that initData and initLister use, and the
        // refresh call in initData starts the first load.
        initView();
        initData();
        initLister();

        return view;
    }

    private void initView() {
        rl_title = (LinearLayout) view.findViewById(R.id.toprela);
        ll_shan = (LinearLayout) view.findViewById(R.id.ll_shan);
        tv_sou_suo = (TextView) view.findViewById(R.id.tv_sou_suo);
        tv_one = (TextView) view.findViewById(R.id.tv_one);
        tv_two = (TextView) view.findViewById(R.id.tv_two);
        tv_three = (TextView) view.findViewById(R.id.tv_three);

        ll_qiang = (RelativeLayout) view.findViewById(R.id.ll_qiang);

        ggv_show = (GrapeGridview) view.findViewById(R.id.ggv_show);
        pullToRefreshScrollView = (PullToRefreshScrollView) view.findViewById(R.id.pullToRefreshScrollView);
        // With only pull-down enabled, the library reports refreshes through onPullDownToRefresh.
        pullToRefreshScrollView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);

        hlv_show = (MyRecyclerView) view.findViewById(R.id.hlv_show);
        nlv_hao_huo = (NoListview) view.findViewById(R.id.nlv_hao_huo);

        ggv_re_xiao = (GrapeGridview) view.findViewById(R.id.ggv_re_xiao);
        ggv_xin_pin = (GrapeGridview) view.findViewById(R.id.ggv_xin_pin);
        ggv_cu_xiao = (GrapeGridview) view.findViewById(R.id.ggv_cu_xiao);

        va_show = (ViewAnimatorWord) view.findViewById(R.id.va_show);
        iv_hao_huo = (ImageView) view.findViewById(R.id.iv_hao_huo);
        iv_re_xiao = (ImageView) view.findViewById(R.id.iv_re_xiao);
        iv_xin_pin = (ImageView) view.findViewById(R.id.iv_xin_pin);
        iv_cu_xiao = (ImageView) view.findViewById(R.id.iv_cu_xiao);

        iv_left = (ImageView) view.findViewById(R.id.iv_left);
        iv_right = (ImageView) view.findViewById(R.id.iv_right);
        iv_shan = (ImageView) view.findViewById(R.id.iv_shan);
        iv_qiang_ = (ImageView) view.findViewById(R.id.iv_qiang_);

        iv_cha = (ImageView) view.findViewById(R.id.iv_cha);
        ll_cha = (LinearLayout) view.findViewById(R.id.ll_cha);

        ll_qiang_gou = (LinearLayout) view.findViewById(R.id.ll_qiang_gou);

        rpv_show = (RollPagerView) view.findViewById(R.id.rpv_show);
        // The cast requires rpv_show's parent to be a LinearLayout. The banner spans the full
        // width, and its height is 30% of HightAndWidth.getHight for the activity; for example,
        // 2000 gives 600.
        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) rpv_show.getLayoutParams();
        layoutParams.width = LinearLayout.LayoutParams.MATCH_PARENT;
        layoutParams.height = (int) (HightAndWidth.getHight(getActivity()) * 0.30);
        rpv_show.setLayoutParams(layoutParams);

        // This dialog is closed in allData, on error or once a parse ends.
        MyDialog.showDiaLog(getActivity());

        // Position n indexes lunboList, which allData builds in the same order as the image list
        // given to CarouselAdapter, so it opens the goodsId of the nth "lunbo" entry.
        rpv_show.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(int position) {
                startActivity(new Intent(getActivity(), GoodsDetails.class)
                        .putExtra("goods_id", lunboList.get(position).get("goodsId")));
            }
        });


        pullToRefreshScrollView.setOnScrollChangedListener(new PullToRefreshScrollView.OnScrollChangedListener() {
            @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN)
            @Override
            public void onScrollChanged(PullToRefreshScrollView who, int l, int t, int oldl, int oldt) {

                // The banner height is the scroll range over which the title bar fades from clear
                // to opaque.
                int lHeight = rpv_show.getHeight();

                // The bands are chosen by oldt, the previous vertical offset. Below -3, when the
                // content is pulled down past its top, the bar is hidden; for example, oldt of -10
                // hides it.
                if (oldt < -3) {
                    rl_title.setVisibility(View.GONE);
                } else if (oldt >= -3 && oldt <= lHeight) {
                    rl_title.setVisibility(View.VISIBLE);
                    // Offsets from -3 to -1 show the bar but leave its background alone. From 0 up
                    // to the banner height, alpha grows linearly; with a 600 banner and oldt of
                    // 150, scale is 0.25, alpha is 63.75, and the bar is drawn with alpha 63.
                    if (oldt >= 0) {
                        float scale = (float) oldt / lHeight;
                        float alpha = (255 * scale);
                        // 标题栏背景透明度随滑动变化
                        iv_left.setImageResource(R.drawable.saoyisao);
                        tv_sou_suo.setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.sousuo));
                        rl_title.setBackgroundColor(Color.argb((int) alpha, 255, 255, 255));
                    }
                } else {
                    // Past the banner the bar is opaque white, and the scan icon and search
                    // background switch to their alternate drawables.
                    rl_title.setVisibility(View.VISIBLE);
                    iv_left.setImageResource(R.drawable.saoyisao2);
                    tv_sou_suo.setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.sousuo1));
                    rl_title.setBackgroundColor(Color.rgb(255, 255, 255));
                }

            }
        });

    }

    private void initData() {
        //这里使用线性显示 类似于listview
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getActivity());
        // Horizontal layout so the flash-sale items scroll sideways inside the vertical page.
        linearLayoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);


        hlv_show.setLayoutManager(linearLayoutManager);

        pullToRefreshScrollView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ScrollView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ScrollView> refreshView) {
                // Every pull-down reloads all sections; onError and onFinished end the refresh
                // indicator.
                allData();
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ScrollView> refreshView) {
            }
        });
        // Puts the view into its refreshing state without scrolling the header into view; the
        // listener above is told of this refresh, and that is where the first allData call comes
        // from.
        pullToRefreshScrollView.setRefreshing(false);

    }

    /**
     * Posts to NameSpace.ALL_DATA and rebuilds every section from the reply. It is called from a
     * pull-down and from the countdown thread when the countdown reaches zero.
     */
    private void allData() {
        RequestParams params = new RequestParams(NameSpace.ALL_DATA);
        //设置缓存
        params.setCacheMaxAge(1000 * 60);
        x.http().post(params, new Callback.CacheCallback<String>() {
            // onError sets hasError so that onFinished skips parsing; response holds the latest
            // text from the cache or the network.
            private boolean hasError = false;//设置是否有错误的回调
            private String response = null;

            @Override
            public boolean onCache(String result) {
                // Returning false keeps the network request going, so the cached text stays in
                // response only until onSuccess brings a non-null result.
                response = result;
                return false;
            }

            @Override
            public void onSuccess(String result) {
                // A null result leaves any cached text in place.
                if (result != null) {
                    response = result;
                }
            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                // The indicator and dialog are closed before the activity check, so they end even
                // when the fragment has been detached; only the toast needs the activity.
                pullToRefreshScrollView.onRefreshComplete();
                MyDialog.closeDialog();
                hasError = true;
                if (getActivity() == null) return;
                Toast.makeText(getActivity(), "服务器繁忙，请稍后重试", Toast.LENGTH_SHORT).show();

            }

            @Override
            public void onCancelled(Callback.CancelledException cex) {

            }

            // Parsing happens here, after the request has ended. Nothing is parsed if the fragment
            // is detached, if onError ran, or if no text arrived.
            @Override
            public void onFinished() {
                if (getActivity() == null) return;
                if (!hasError) {
                    if (response != null) {
                        Log.i("finish", response);
                        try {
                            JSONObject jsonObject = new JSONObject(response);
                            // getString throws JSONException when a key is missing, and that goes
                            // to the catch. A missing key in any section stops the remaining
                            // sections, while those already applied stay on screen.
                            String status = jsonObject.getString("status");
                            String msg = jsonObject.getString("msg");
                            // Only status "1" counts as success; any other status shows the
                            // server's msg.
                            if (status.equals("1")) {
                                //新品
                                JSONArray array = new JSONArray(jsonObject.getString("new"));
                                newList = new ArrayList<>();
                                for (int i = 0; i < array.length(); i++) {
                                    JSONObject json = new JSONObject(array.getString(i));
                                    Map<String, String> map = new HashMap<>();
                                    map.put("countCom", json.getString("countCom"));
                                    map.put("thumbnail", json.getString("thumbnail"));
                                    map.put("originalPrice", json.getString("originalPrice"));
                                    // When ifAttribute is "1", ifPrice is shown; otherwise price
                                    // is shown. Both go under "price" so the adapter reads one key
                                    // either way.
                                    if (json.getString("ifAttribute").equals("1")) {
                                        map.put("price", json.getString("ifPrice"));
                                    } else {
                                        map.put("price", json.getString("price"));
                                    }
                                    map.put("name", json.getString("name"));
                                    map.put("goods_id", json.getString("goods_id"));
                                    newList.add(map);
                                }
                                GridViewAdapter xinPinAdapter = new GridViewAdapter(newList, getActivity(), 1);
                                ggv_xin_pin.setAdapter(xinPinAdapter);

                                //公告
                                JSONArray art = new JSONArray(jsonObject.getString("art"));
                                List<Map<String, String>> listMap = new ArrayList<>();
                                // An odd count is padded with one entry whose title and artid are
                                // empty, so the list length is always even; for example, 5 titles
                                // give 6 entries, and 0 stays 0.
                                if (art.length() % 2 != 0) {
                                    int paddedLength = art.length() + 1;
                                    for (int i = 0; i < paddedLength; i++) {
                                        Map<String, String> map = new HashMap<>();
                                        if (i == paddedLength - 1) {
                                            map.put("title", "");
                                            map.put("artid", "");
                                        } else {
                                            JSONObject json = new JSONObject(art.getString(i));
                                            map.put("artid", json.getString("artid"));
                                            map.put("title", json.getString("title"));
                                        }
                                        listMap.add(map);
                                    }
                                } else {
                                    for (int i = 0; i < art.length(); i++) {
                                        JSONObject json = new JSONObject(art.getString(i));
                                        Map<String, String> map = new HashMap<>();
                                        map.put("artid", json.getString("artid"));
                                        map.put("title", json.getString("title"));
                                        listMap.add(map);
                                    }
                                }

                                // Only the titles reach va_show; the artid values stay in listMap.
                                String[] strings = new String[listMap.size()];

                                for (int j = 0; j < listMap.size(); j++) {
                                    strings[j] = listMap.get(j).get("title");
                                }

                                va_show.setStrings(strings);

                                //轮播
                                lunboList = new ArrayList<>();
                                JSONArray lunbo = new JSONArray(jsonObject.getString("lunbo"));
                                List<String> stringList = new ArrayList<>();
                                for (int i = 0; i < lunbo.length(); i++) {
                                    Map<String, String> map = new HashMap<>();
                                    JSONObject object = new JSONObject(lunbo.getString(i));
                                    stringList.add(object.getString("img"));
                                    map.put("img", object.getString("img"));
                                    map.put("goodsId", object.getString("goodsId"));
                                    map.put("type", object.getString("type"));
                                    lunboList.add(map);
                                }
                                CarouselAdapter carouselAdapter = new CarouselAdapter(stringList);
                                rpv_show.setAdapter(carouselAdapter);
                                carouselAdapter.notifyDataSetChanged();

                                //热销
                                JSONArray hot = new JSONArray(jsonObject.getString("hot"));
                                // Same price rule as the "new" section.
                                reXiaoList = new ArrayList<>();
                                for (int i = 0; i < hot.length(); i++) {
                                    JSONObject json = new JSONObject(hot.getString(i));
                                    Map<String, String> map = new HashMap<>();
                                    map.put("countCom", json.getString("countCom"));
                                    map.put("thumbnail", json.getString("thumbnail"));
                                    map.put("originalPrice", json.getString("originalPrice"));
                                    if (json.getString("ifAttribute").equals("1")) {
                                        map.put("price", json.getString("ifPrice"));
                                    } else {
                                        map.put("price", json.getString("price"));
                                    }
                                    map.put("name", json.getString("name"));
                                    map.put("goods_id", json.getString("goods_id"));
                                    reXiaoList.add(map);
                                }
                                GridViewAdapter reXiaoAdapter = new GridViewAdapter(reXiaoList, getActivity(), 1);
                                ggv_re_xiao.setAdapter(reXiaoAdapter);
                                reXiaoAdapter.notifyDataSetChanged();

                                //促销
                                JSONArray cheap = new JSONArray(jsonObject.getString("cheap"));
                                cuXiaoList = new ArrayList<>();
                                for (int i = 0; i < cheap.length(); i++) {
                                    JSONObject json = new JSONObject(cheap.getString(i));
                                    Map<String, String> map = new HashMap<>();
                                    map.put("countCom", json.getString("countCom"));
                                    map.put("thumbnail", json.getString("thumbnail"));
                                    map.put("originalPrice", json.getString("originalPrice"));
                                    // Promotions always show cxPrice, whatever ifAttribute says.
                                    map.put("price", json.getString("cxPrice"));
                                    map.put("name", json.getString("name"));
                                    map.put("goods_id", json.getString("goods_id"));
                                    cuXiaoList.add(map);
                                }
                                GridViewAdapter cuXiaoAdapter = new GridViewAdapter(cuXiaoList, getActivity(), 1);
                                ggv_cu_xiao.setAdapter(cuXiaoAdapter);
                                cuXiaoAdapter.notifyDataSetChanged();


                                //抢购
                                JSONArray qianggou = new JSONArray(jsonObject.getString("qianggou"));
                                qiangGouList = new ArrayList<>();

                                // An empty "qianggou" array shows the iv_qiang_ placeholder
                                // instead of the horizontal list.
                                if (qianggou.length() == 0) {
                                    iv_qiang_.setVisibility(View.VISIBLE);
                                    hlv_show.setVisibility(View.GONE);
                                } else {
                                    iv_qiang_.setVisibility(View.GONE);
                                    hlv_show.setVisibility(View.VISIBLE);
                                }

                                for (int i = 0; i < qianggou.length(); i++) {
                                    JSONObject json = new JSONObject(qianggou.getString(i));
                                    Map<String, String> map = new HashMap<>();
                                    map.put("number", json.getString("number"));
                                    // Here the thumbnail goes under "img" and the id under
                                    // "goodsId", unlike the product grids, which use "thumbnail"
                                    // and "goods_id".
                                    map.put("img", json.getString("thumbnail"));
                                    map.put("originalPrice", json.getString("originalPrice"));
                                    map.put("price", json.getString("price"));
                                    map.put("name", json.getString("name"));
                                    map.put("goodsId", json.getString("goodsId"));
                                    map.put("stock", json.getString("stock"));
                                    qiangGouList.add(map);
                                }

                                qiangGouAdapter = new QiangGouAdapter(getActivity(), qiangGouList);
                                hlv_show.setAdapter(qiangGouAdapter);

                                // Item taps come back to this fragment's onItemClick.
                                qiangGouAdapter.setOnItemClickLitener(HomeFragment.this);

                                // 分类
                                mapList = new ArrayList<>();
                                JSONArray type = new JSONArray(jsonObject.getString("type"));
                                for (int i = 0; i < type.length(); i++) {
                                    JSONObject json = new JSONObject(type.getString(i));
                                    Map<String, String> map = new HashMap<>();
                                    map.put("name", json.getString("name"));
                                    map.put("icon", json.getString("icon"));
                                    map.put("typeId", json.getString("typeId"));
                                    mapList.add(map);
                                }
                                HomeGridAdapter homeAdapter = new HomeGridAdapter(mapList, getActivity());
                                ggv_show.setAdapter(homeAdapter);
                                homeAdapter.notifyDataSetChanged();

                                // 好货
                                haoHuoList = new ArrayList<>();

                                JSONArray nice = new JSONArray(jsonObject.getString("nice"));
                                for (int i = 0; i < nice.length(); i++) {
                                    JSONObject json = new JSONObject(nice.getString(i));
                                    Map<String, String> map = new HashMap<>();
                                    map.put("img", json.getString("image"));
                                    map.put("goodsId", json.getString("goodsId"));
                                    map.put("gid", json.getString("gid"));
                                    map.put("count", json.getString("count"));
                                    map.put("title", json.getString("title"));
                                    haoHuoList.add(map);
                                }

                               nlv_hao_huo.setAdapter(new HaoHuoAdapter(haoHuoList, getActivity()));

                                // 秒杀
                                String miao = jsonObject.getString("miao");
                                if (miao.equals("0") || miao.equals("null") || miao.equals("")) {
                                } else {
                                    // miaos above zero means a countdown thread is already
                                    // running, so a refresh in the middle of it does not start a
                                    // second one. For example, "90" starts a 90,000 ms countdown.
                                    if (miaos <= 0) {
                                        countingDown = true;
                                        daoJiShi(Long.valueOf(miao) * 1000);
                                    }
                                }

                            } else {
                                Toast.makeText(getActivity(), msg, Toast.LENGTH_SHORT).show();
                            }

                            // The refresh indicator and the dialog opened in initView are closed
                            // here when parsing throws nothing, whatever the status, and in the
                            // catch below when it throws.
                            pullToRefreshScrollView.onRefreshComplete();
                            MyDialog.closeDialog();

                        } catch (JSONException e) {
                            e.printStackTrace();
                            pullToRefreshScrollView.onRefreshComplete();
                            MyDialog.closeDialog();
                            Toast.makeText(getActivity(), "服务器繁忙，请稍后重试", Toast.LENGTH_SHORT).show();
                        }
                    }
                }
            }
        });

    }

    /**
     * Loop flag of the daoJiShi thread: set to true before the thread starts, and cleared when the
     * count reaches zero or in onDestroy.
     */
    private boolean countingDown;
    /**
     * Remaining milliseconds, written by the countdown thread, read by the Handler, and checked by
     * allData before it starts a new countdown.
     */
    private long miaos = 0;

    /**
     * Each pass sleeps one second and subtracts 1000. Starting from 3000, miaos goes to 2000, 1000
     * and 0; at 0 the flag is cleared, allData reloads, one last message shows zero, and the loop
     * then returns.
     */
    private void daoJiShi(long miao) {
        miaos = miao;
        new Thread(new Runnable() {
            @Override
            public void run() {
                while (true) {
                    if (!countingDown) {
                        return;
                    }
                    try {
                        Thread.sleep(1000);
                        miaos -= 1000;
                        if (miaos <= 0) {
                            countingDown = false;
                            allData();
                        }
                        // what = 1 is the only code handleMessage acts on.
                        Message message = new Message();
                        message.what = 1;
                        handler.sendMessage(message);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
        }).start();
    }

    /**
     * Built with no Looper argument, so it binds to the thread that constructs the fragment and
     * updates the three time views there.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 1) {
                SimpleDateFormat sdf1 = new SimpleDateFormat("HH");
                SimpleDateFormat sdf2 = new SimpleDateFormat("mm");
                SimpleDateFormat sdf3 = new SimpleDateFormat("ss");
                // Adds a fixed offset to miaos and formats the result in the default time zone as
                // two-digit hours, minutes and seconds. The same Date value is built separately
                // for each field.
                String one = sdf1.format(new Date(miaos + Long.valueOf("1490889600000")));
                String two = sdf2.format(new Date(miaos + Long.valueOf("1490889600000")));
                String three = sdf3.format(new Date(miaos + Long.valueOf("1490889600000")));
                tv_one.setText(one);
                tv_two.setText(two);
                tv_three.setText(three);
            }
        }
    };

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Clears the flag so the countdown thread returns at its next pass; a sleep already under
        // way may still produce one more tick and message.
        countingDown = false;
    }

    /**
     * Registers this fragment as the click listener for the section headers, the search box, the
     * scan icon and the title bar. The item handlers index the lists from the latest allData.
     */
    private void initLister() {
        iv_hao_huo.setOnClickListener(this);
        iv_re_xiao.setOnClickListener(this);
        iv_xin_pin.setOnClickListener(this);
        iv_cu_xiao.setOnClickListener(this);

        ll_cha.setOnClickListener(this);

        ll_qiang_gou.setOnClickListener(this);

        ll_qiang.setOnClickListener(this);

        tv_sou_suo.setOnClickListener(this);
        iv_left.setOnClickListener(this);

        rl_title.setOnClickListener(this);

        nlv_hao_huo.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Passes both gid and goodsId of the tapped "nice" entry.
                startActivity(new Intent(getActivity(), HaoHuoDetails.class)
                        .putExtra("gid", haoHuoList.get(position).get("gid"))
                        .putExtra("goodsId", haoHuoList.get(position).get("goodsId")));

            }
        });


        ggv_show.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // A position equal to mapList.size(), one past the last parsed category, opens the
                // full category screen; for example, with 7 categories that is position 7. Other
                // positions pass typeId, name and key 2.
                if (position == mapList.size()) {
                    startActivity(new Intent(getActivity(), AllFeiLeiActivity.class));
                } else {
                    startActivity(new Intent(getActivity(), LieBiao.class)
                            .putExtra("typeId", mapList.get(position).get("typeId"))
                            .putExtra("key", 2)
                            .putExtra("name", mapList.get(position).get("name")));
                }
            }
        });

        ggv_re_xiao.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Each product grid opens GoodsDetails with the goods_id at the same position in
                // the list behind that grid.
                startActivity(new Intent(getActivity(), GoodsDetails.class)
                        .putExtra("goods_id", reXiaoList.get(position).get("goods_id")));
            }
        });

        ggv_xin_pin.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                startActivity(new Intent(getActivity(), GoodsDetails.class)
                        .putExtra("goods_id", newList.get(position).get("goods_id")));
            }
        });

        ggv_cu_xiao.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                startActivity(new Intent(getActivity(), GoodsDetails.class)
                        .putExtra("goods_id", cuXiaoList.get(position).get("goods_id")));
            }
        });


    }

    /**
     * Lists filled by allData and read by the click handlers by position; qiangGouList backs the
     * flash-sale strip and lunboList backs the banner.
     */
    List<Map<String, String>> newList, reXiaoList, cuXiaoList, qiangGouList, lunboList;
    private QiangGouAdapter qiangGouAdapter;

    /**
     * ll_qiang and ll_qiang_gou both open QiangGou. The three product headers open ReXiao with key
     * 1 for "hot", 2 for "new" and 3 for "cheap".
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.ll_cha:
                startActivity(new Intent(getActivity(), ChaWenHua.class));
                break;
            case R.id.ll_qiang:
                startActivity(new Intent(getActivity(), QiangGou.class));
                break;
            case R.id.ll_qiang_gou:
                startActivity(new Intent(getActivity(), QiangGou.class));
                break;
            case R.id.iv_hao_huo:
                startActivity(new Intent(getActivity(), HaoHuo.class));
                break;
            case R.id.iv_re_xiao:
                startActivity(new Intent(getActivity(), ReXiao.class).putExtra("key", 1));
                break;
            case R.id.iv_xin_pin:
                startActivity(new Intent(getActivity(), ReXiao.class).putExtra("key", 2));
                break;
            case R.id.iv_cu_xiao:
                startActivity(new Intent(getActivity(), ReXiao.class).putExtra("key", 3));
                break;
            case R.id.iv_left:
                startActivity(new Intent(getActivity(), SaoYiSao.class));
                break;
            case R.id.tv_sou_suo:
                startActivity(new Intent(getActivity(), SouSuo.class));
                break;
        }
    }

    /**
     * Any flash-sale item opens the QiangGou screen; the tapped position is not used.
     */
    @Override
    public void onItemClick(View view, int position) {
        startActivity(new Intent(getActivity(), QiangGou.class));
    }
}
