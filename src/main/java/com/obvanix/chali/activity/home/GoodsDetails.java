/*
 * Shows one product's detail screen. The product id comes from the launching intent. Two cached
 * POST requests run: wangluo fills the price, stock, badges, carousel, rating and latest-comment
 * views, and shuXing builds the property list. A WebView shows a description or parameter page.
 * Fields written by those callbacks (name, price, stock, thumbnail, qianggou, ifAttribute, list)
 * are read later by the click handlers and by show, which do nothing while they are still null. A
 * background thread counts down a sale deadline and posts to a Handler each second, and
 * onScrollChanged fades the title bar in as the page scrolls.
 */
package com.obvanix.chali.activity.home;

import android.content.DialogInterface;
import com.obvanix.chali.utils.NameSpace;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.StrikethroughSpan;
import android.util.Log;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.sharesdk.onekeyshare.OnekeyShare;

import com.handmark.pulltorefresh.library.PullToRefreshScrollView;
import com.jude.rollviewpager.RollPagerView;
import com.obvanix.chali.BaseActivity;
import com.obvanix.chali.R;
import com.obvanix.chali.activity.login.LoginActivity;
import com.obvanix.chali.activity.shopping.AllPingLun;
import com.obvanix.chali.adapter.CarouselAdapter;
import com.obvanix.chali.http.ShopCar;
import com.obvanix.chali.utils.HightAndWidth;
import com.obvanix.chali.utils.HtmlPop;
import com.obvanix.chali.utils.MyDialog;
import com.obvanix.chali.utils.MyWebViewClient;
import com.obvanix.chali.utils.ShuXingPop;
import com.obvanix.chali.utils.StringUtils;
import com.obvanix.chali.view.shopfetails.GradationScrollView;
import com.obvanix.chali.view.shopfetails.ScrollViewContainer;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xutils.common.Callback;
import org.xutils.http.RequestParams;
import org.xutils.x;

/*
    商品详情
 */
public class GoodsDetails extends BaseActivity implements GradationScrollView.ScrollViewListener, View.OnClickListener {

    private PullToRefreshScrollView pullToRefreshScrollView;
    private ScrollViewContainer svc_sow;
    private GradationScrollView gsv_show;
    private LinearLayout rl_title;
    private View view_hui;
    private ImageView iv_back;
    private ImageView iv_zhuan;
    private ImageView iv_geng_duo;
    private TextView tv_ke_fu;
    private TextView tv_gou;
    private Button btn_jia_ru;
    private Button btn_mai;
    private RollPagerView rpv_show;
    private TextView tv_biao_ti;
    private TextView tv_content;
    private TextView tv_new;
    private TextView tv_old;
    private TextView tv_ku_cun;
    private TextView tv_yi_shou;
    private TextView tv_one;
    private TextView tv_two;
    private LinearLayout ll_bao;
    private LinearLayout ll_you_hui;
    private TextView tv_you_hui;
    private LinearLayout ll_fan_xian;
    private TextView tv_fan_xian;
    private TextView tv_shu_xing;
    private TextView tv_zong;
    private TextView tv_ping;
    private TextView tv_name;
    private TextView tv_time;
    private TextView tv_ping_lun;
    private TextView tv_all_ping;
    private LinearLayout ll_ping;
    private TextView tv_tu_wen;
    private TextView tv_can_shu;
    private ViewPager vp_show;
    private TextView tv_title;
    private WebView web_show;
    /**
     * Pixel height given to the carousel, set once in initView as 60% of HightAndWidth.getHight.
     */
    private int heights;
    /**
     * Countdown label; hidden when haveTime is missing, JSON null or "-1", otherwise updated by
     * the handler once per second.
     */
    private TextView tv_dao_time;

    @Override
    protected void setView() {
        setContentView(R.layout.activity_goods_details);
        // goods_id must be set before initView, because wangluo and shuXing send it as the goodsId
        // body parameter and every page and popup URL appends it.
        goods_id = getIntent().getStringExtra("goods_id");

    }

    @Override
    protected void initView() {
        rl_title = (LinearLayout) findViewById(R.id.rl_title);
        view_hui = findViewById(R.id.view_hui);
        iv_back = (ImageView) findViewById(R.id.iv_back);
        iv_zhuan = (ImageView) findViewById(R.id.iv_zhuan);
        iv_geng_duo = (ImageView) findViewById(R.id.iv_geng_duo);
        tv_ke_fu = (TextView) findViewById(R.id.tv_ke_fu);
        tv_gou = (TextView) findViewById(R.id.tv_gou);
        tv_title = (TextView) findViewById(R.id.tv_title);
        btn_jia_ru = (Button) findViewById(R.id.btn_jia_ru);
        btn_mai = (Button) findViewById(R.id.btn_mai);
        svc_sow = (ScrollViewContainer) findViewById(R.id.svc_sow);
        gsv_show = (GradationScrollView) findViewById(R.id.gsv_show);
        rpv_show = (RollPagerView) findViewById(R.id.rpv_show);
        tv_biao_ti = (TextView) findViewById(R.id.tv_biao_ti);
        tv_content = (TextView) findViewById(R.id.tv_content);
        tv_new = (TextView) findViewById(R.id.tv_new);
        tv_old = (TextView) findViewById(R.id.tv_old);
        tv_ku_cun = (TextView) findViewById(R.id.tv_ku_cun);
        tv_yi_shou = (TextView) findViewById(R.id.tv_yi_shou);
        tv_one = (TextView) findViewById(R.id.tv_one);
        tv_two = (TextView) findViewById(R.id.tv_two);
        tv_you_hui = (TextView) findViewById(R.id.tv_you_hui);
        tv_fan_xian = (TextView) findViewById(R.id.tv_fan_xian);
        tv_shu_xing = (TextView) findViewById(R.id.tv_shu_xing);
        tv_zong = (TextView) findViewById(R.id.tv_zong);
        tv_ping = (TextView) findViewById(R.id.tv_ping);
        tv_name = (TextView) findViewById(R.id.tv_name);
        tv_time = (TextView) findViewById(R.id.tv_time);
        tv_ping_lun = (TextView) findViewById(R.id.tv_ping_lun);
        tv_all_ping = (TextView) findViewById(R.id.tv_all_ping);
        ll_bao = (LinearLayout) findViewById(R.id.ll_bao);
        ll_you_hui = (LinearLayout) findViewById(R.id.ll_you_hui);
        ll_fan_xian = (LinearLayout) findViewById(R.id.ll_fan_xian);
        ll_ping = (LinearLayout) findViewById(R.id.ll_ping);
        tv_tu_wen = (TextView) findViewById(R.id.tv_tu_wen);
        tv_can_shu = (TextView) findViewById(R.id.tv_can_shu);
        vp_show = (ViewPager) findViewById(R.id.vp_show);
        web_show = (WebView) findViewById(R.id.web_show);
        tv_dao_time = (TextView) findViewById(R.id.tv_dao_time);

        // For example, a getHight value of 1920 gives 0.6 * 1920 = 1152 pixels.
        heights = (int) (0.6 * HightAndWidth.getHight(this));

        // The cast assumes rpv_show sits in a RelativeLayout; any other parent would throw
        // ClassCastException here.
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) rpv_show.getLayoutParams();
        layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT; //设置当前控件布局的宽度
        layoutParams.height = heights; //设置当前控件布局的高度
        rpv_show.setLayoutParams(layoutParams); //将设置好的布局参数应用到控件中


        // The loading dialog is closed by wangluo's callback, on error or once a response has been
        // handled; shuXing never closes it.
        MyDialog.showDiaLog(this);
        // Both requests run at the same time and their callbacks can finish in either order, which
        // is why the click paths check ifAttribute and list for null.
        wangluo();
        shuXing();
    }


    @Override
    protected void initData() {
        // The first page shown is the description page, matching the tv_tu_wen tab that onClick
        // reloads.
        getWeb(NameSpace.GOODS_DESC + goods_id);
    }

    @Override
    protected void initLister() {
        // Every clickable view on the screen routes to the single onClick switch below.
        btn_jia_ru.setOnClickListener(this);
        btn_mai.setOnClickListener(this);
        tv_shu_xing.setOnClickListener(this);
        tv_tu_wen.setOnClickListener(this);
        tv_can_shu.setOnClickListener(this);
        ll_fan_xian.setOnClickListener(this);
        tv_all_ping.setOnClickListener(this);
        iv_back.setOnClickListener(this);
        iv_zhuan.setOnClickListener(this);
        tv_gou.setOnClickListener(this);
        iv_geng_duo.setOnClickListener(this);
        ll_you_hui.setOnClickListener(this);
        tv_ke_fu.setOnClickListener(this);

        //界面布局完成后再开始监听滑动
        ViewTreeObserver vto = rpv_show.getViewTreeObserver();
        vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                //移除Oberser,防止重复调用此方法
                rl_title.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                //监听竖直滑动
                gsv_show.setScrollViewListener(GoodsDetails.this);
            }
        });

    }

    /**
     * 加载网页
     *
     * @param url
     */
    private void getWeb(String url) {
        // Called at start-up and on each tab switch; every call reloads web_show with the given
        // URL and sets JavaScript on again.
        WebSettings setting = web_show.getSettings();
        setting.setJavaScriptEnabled(true);//支持js
        web_show.loadUrl(url);
        web_show.setWebViewClient(new MyWebViewClient());
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_back://返回
                // The property popup is dismissed and its reference cleared before the screen
                // closes.
                if (shuXingPop != null) {
                    shuXingPop.dismiss();
                    shuXingPop = null;
                }
                finish();
                break;
            case R.id.iv_zhuan:
                showShare();
                break;
            case R.id.tv_ke_fu:
                callMerchant();
                break;
            case R.id.tv_gou://购物车
                // The cart needs a login; a logged-out user is sent to LoginActivity instead.
                if (!StringUtils.isLoggedIn(this)) {
                    startActivity(new Intent(this, LoginActivity.class));
                } else {
                    startActivity(new Intent(getApplicationContext(), ShopActivity.class));

                }
                break;
            case R.id.btn_jia_ru://加入购物车
                if (ifAttribute == null) { //商品详情还没取到
                    break;
                }
                // ifAttribute "1" means the product has selectable properties, so the property
                // popup opens in mode 2 rather than adding straight to the cart; otherwise one
                // unit is added with an empty property string.
                if (ifAttribute.equals("1")) {
                    show(2);
                } else {
                    if (!StringUtils.isLoggedIn(this)) {
                        startActivity(new Intent(this, LoginActivity.class));
                    } else {
                        ShopCar.addShopCar(this, goods_id, "", "1");
                    }
                }
                break;
            case R.id.btn_mai://购买
                if (ifAttribute == null) { //商品详情还没取到
                    break;
                }
                // Same split as add-to-cart, but the popup opens in mode 3.
                if (ifAttribute.equals("1")) {
                    show(3);
                } else {
                    if (!StringUtils.isLoggedIn(this)) {
                        startActivity(new Intent(this, LoginActivity.class));
                    } else {
                        // Checkout gets key 1 when qianggou has no value and key 2 when it holds a
                        // flash-sale entry; both pass count "1", an empty property name, and the
                        // name, price and thumbnail read by wangluo.
                        if (qianggou.equals("null") || qianggou == null || qianggou.equals("")) { //不是抢购商品
                            startActivity(new Intent(this, JieSuan.class).putExtra("key", 1).putExtra("propertiesName", "").putExtra("count", "1")
                                    .putExtra("name", name).putExtra("goodsId", goods_id).putExtra("price", price).putExtra("thumbnail", thumbnail));
                        } else {
                            startActivity(new Intent(this, JieSuan.class).putExtra("key", 2).putExtra("propertiesName", "").putExtra("count", "1")
                                    .putExtra("name", name).putExtra("goodsId", goods_id).putExtra("price", price).putExtra("thumbnail", thumbnail));
                        }
                    }
                }
                break;
            case R.id.ll_you_hui:  //优惠
                // Each HtmlPop here is given a page URL built from a NameSpace constant plus
                // goods_id and shown as a fragment under the same tag.
                HtmlPop stringPop = new HtmlPop(NameSpace.GET_LARGESS + goods_id, this);
                stringPop.show(getSupportFragmentManager(), "activity_goods_details");
                break;
            //规格
            case R.id.tv_shu_xing:
                show(1);
                break;
            //图文介绍
            case R.id.tv_tu_wen:
                // The selected tab turns red and the other black before the matching page is
                // loaded into web_show.
                tv_tu_wen.setTextColor(Color.RED);
                tv_can_shu.setTextColor(Color.BLACK);
                getWeb(NameSpace.GOODS_DESC + goods_id);
                break;
            //参数
            case R.id.tv_can_shu:
                tv_can_shu.setTextColor(Color.RED);
                tv_tu_wen.setTextColor(Color.BLACK);
                getWeb(NameSpace.GOODS_PARAMETER + goods_id);
                Log.i("000000000", NameSpace.GOODS_PARAMETER + goods_id);
                break;
            //优惠更多
            case R.id.iv_geng_duo:
                HtmlPop stringPops = new HtmlPop(NameSpace.GET_LABEL + goods_id, this);
                stringPops.show(getSupportFragmentManager(), "activity_goods_details");
                break;
            //返现
            case R.id.ll_fan_xian:
                HtmlPop stringPop1 = new HtmlPop(NameSpace.BALANCE_BACK + goods_id, this);
                stringPop1.show(getSupportFragmentManager(), "activity_goods_details");
                break;

            //全部评论
            case R.id.tv_all_ping:
                startActivity(new Intent(this, AllPingLun.class).putExtra("goods_id", goods_id));
                break;
        }
    }

    /**
     * 拔打商家电话
     */
    private void callMerchant() {
        // The dialog is created first and then given a title and buttons; the negative button has
        // an empty handler, so it only closes the dialog.
        AlertDialog.Builder build = new AlertDialog.Builder(this);

        AlertDialog alert = build.create();
        alert.setTitle("拨打商家电话");
        alert.setMessage("商家电话：13000000000");
        alert.setButton(AlertDialog.BUTTON_NEGATIVE, "取消", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });
        alert.setButton(AlertDialog.BUTTON_POSITIVE, "确定", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // ACTION_DIAL opens the dialer with the number filled in and does not place the
                // call itself.
                Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + "13000000000"));
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            }
        });
        alert.show();
    }

    /**
     * One popup instance is reused across taps and across modes; it is cleared on back and when
     * the product turns out to be unavailable.
     */
    private ShuXingPop shuXingPop = null;  //属性

    /**
     * biao is the mode handed to the popup: 1 from the spec row, 2 from add-to-cart, 3 from buy.
     * The first call builds the popup from the field values at that moment; later calls only pass
     * the new mode through getBiao and show the same instance again.
     */
    private void show(int biao) {
        tv_shu_xing.getText().toString();
        // list becomes non-null only when shuXing's onFinished parses a response, so taps before
        // then are ignored.
        if (list == null) { //商品属性还没取到
            return;
        }
        if (shuXingPop == null) {
            shuXingPop = new ShuXingPop(this, goods_id, thumbnail, price, stock, name, tv_shu_xing, qianggou, list, biao);
            shuXingPop.show(getSupportFragmentManager(), "activity_goods_details");
        } else {
            shuXingPop.getBiao(biao);
            shuXingPop.show(getSupportFragmentManager(), "activity_goods_details");
        }
    }

    /**
     * Each map holds "key", the property name, and "stringList", its options as
     * ShuXingPop.XuanShu; it is empty when the product has no properties.
     */
    private List<Map<String, Object>> list;

    /**
     * 获取商品属性
     */
    private void shuXing() {
        RequestParams params = new RequestParams(NameSpace.PROPERTIES_LIST);
        // 1000 * 60 ms keeps a cached response for one minute.
        params.setCacheMaxAge(1000 * 60);
        params.addBodyParameter("goodsId", goods_id);
        x.http().post(params, new Callback.CacheCallback<String>() {
            private String response = null;
            private boolean hasError = false;

            @Override
            public boolean onCache(String result) {
                // Returning false means the cached body is not trusted on its own, so xUtils still
                // sends the network request; the cached body is kept only as a fallback.
                response = result;
                return false;
            }

            @Override
            public void onSuccess(String result) {
                // A non-null network body replaces the cached one, so onFinished parses fresh data
                // when it arrives and cached data otherwise.
                if (result != null) {
                    response = result;
                }
            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                // hasError stops onFinished from parsing, even if a cached body was stored
                // earlier.
                hasError = true;
                Toast.makeText(GoodsDetails.this, "服务器繁忙，请稍后重试", Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onCancelled(Callback.CancelledException cex) {

            }

            @Override
            public void onFinished() {
                if (!hasError && response != null) {
                    Log.i("0000000000000", response);
                    // The list is made non-null before parsing, so a status other than "1" or a
                    // JSON-null property still lets show() open the popup with no properties.
                    list = new ArrayList<>();
                    try {
                        JSONObject jsonObject = new JSONObject(response);
                        String status = jsonObject.getString("status");
                        String msg = jsonObject.getString("msg");
                        if (status.equals("1")) {
                            JSONObject jsonObject1 = new JSONObject(jsonObject.getString("data"));
                            String property = jsonObject1.getString("property");
                            // getString turns a JSON null into the text "null", hence the string
                            // comparison.
                            if (property != null && !property.equals("null")) {
                                JSONArray jsonArray = new JSONArray(property);
                                for (int i = 0; i < jsonArray.length(); i++) {
                                    JSONObject jsonObject2 = new JSONObject(jsonArray.getString(i));
                                    Map<String, Object> map = new HashMap<>();
                                    Iterator<String> iterator = jsonObject2.keys();
                                    // The map keeps only one key and stringList, so if an element
                                    // has several keys, the last one iterated wins. For example
                                    // {"color":["red","blue"]} becomes key "color" with two
                                    // XuanShu entries.
                                    while (iterator.hasNext()) {
                                        String key = iterator.next();
                                        map.put("key", key);
                                        List<ShuXingPop.XuanShu> stringList = new ArrayList<>();
                                        JSONArray jsonArray1 = new JSONArray(jsonObject2.getString(key));
                                        for (int j = 0; j < jsonArray1.length(); j++) {
                                            stringList.add(new ShuXingPop.XuanShu(jsonArray1.getString(j)));
                                        }
                                        map.put("stringList", stringList);
                                    }
                                    list.add(map);
                                }
                            }
                        } else if (status.equals("-1") || status.equals("-2")) {
                            // Statuses -1 and -2 mark the user as logged out through StringUtils.
                            StringUtils.setLoggedIn(GoodsDetails.this, false);
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    private void wangluo() {
        RequestParams params = new RequestParams(NameSpace.GOODS_DATAILS);
        // Same one-minute caching and cache-then-network handling as shuXing.
        params.setCacheMaxAge(1000 * 60);
        params.addBodyParameter("goodsId", goods_id);
        x.http().post(params, new Callback.CacheCallback<String>() {
            private String response = null;
            private boolean hasError = false;

            @Override
            public boolean onCache(String result) {
                response = result;
                return false;
            }

            @Override
            public void onSuccess(String result) {
                if (result != null) {
                    response = result;
                }
            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                // The loading dialog is closed here because onFinished skips its own close when
                // hasError is set.
                MyDialog.closeDialog();
                hasError = true;
                Toast.makeText(GoodsDetails.this, "服务器繁忙，请稍后重试", Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onCancelled(Callback.CancelledException cex) {

            }

            @Override
            public void onFinished() {
                if (!hasError && response != null) {
                    Log.i("0000000000000", response);
                    try {
                        JSONObject jsonObject = new JSONObject(response);
                        String status = jsonObject.getString("status");
                        String msg = jsonObject.getString("msg");
                        if (status.equals("1")) {
                            JSONObject jsonObject1 = new JSONObject(jsonObject.getString("data"));
                            name = jsonObject1.getString("name");
                            tv_biao_ti.setText(name);
                            tv_content.setText(jsonObject1.getString("subtitle"));
                            ifAttribute = jsonObject1.getString("ifAttribute");

                            // Price selection: a non-empty cuxiao is a promotional price shown
                            // with a white badge; otherwise, when qianggou is empty, ifPrice or
                            // price is used with the struck-through original price; otherwise
                            // qianggou is parsed as a JSON object whose price and stock replace
                            // the plain values.
                            price = jsonObject1.getString("cuxiao");
                            stock = jsonObject1.getString("stock");
                            qianggou = jsonObject1.getString("qianggou");
                            if (price.equals("null") || price == null || price.equals("")) {
                                type = 1;  //不是促销产品
                                if (qianggou.equals("null") || qianggou == null || qianggou.equals("")) {
                                    type = 2;//普通商品
                                    if (ifAttribute.equals("1")) {
                                        // Example: cuxiao and qianggou both "null", ifAttribute
                                        // "0" and price "59" give "￥59" in tv_new and the
                                        // originalPrice struck through in tv_old.
                                        price = jsonObject1.getString("ifPrice");
                                    } else {
                                        price = jsonObject1.getString("price");
                                    }
                                    tv_new.setText("￥" + price);
                                    String st = "￥" + jsonObject1.getString("originalPrice");
                                    SpannableString ss = new SpannableString(st);
                                    StrikethroughSpan sp = new StrikethroughSpan();
                                    // The strike covers the whole string, currency sign included.
                                    ss.setSpan(sp, 0, st.length(),
                                            Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                                    tv_old.setText(ss);
                                } else {
                                    type = 1;//是抢购商品
                                    JSONObject jsonObject2 = new JSONObject(qianggou);
                                    String goodsId = jsonObject2.getString("goodsId");
                                    price = jsonObject2.getString("price");
                                    stock = jsonObject2.getString("stock");
                                    tv_new.setText("￥" + price);
                                    tv_old.setText("抢购价");
                                    tv_old.setTextColor(ContextCompat.getColor(GoodsDetails.this, R.color.white));
                                    tv_old.setBackground(ContextCompat.getDrawable(GoodsDetails.this, R.drawable.shape_btn));
                                    tv_old.setPadding(15, 5, 15, 5);
                                }

                            } else {
                                type = 1;  //是促销产品
                                tv_new.setText("￥" + price);
                                tv_old.setText("促销价");
                                tv_old.setTextColor(ContextCompat.getColor(GoodsDetails.this, R.color.white));
                                tv_old.setBackground(ContextCompat.getDrawable(GoodsDetails.this, R.drawable.shape_btn));
                                tv_old.setPadding(15, 5, 15, 5);
                            }

                            // The spec row is shown only for products with properties, the same
                            // case in which buying goes through the popup.
                            if (ifAttribute.equals("1")) {
                                tv_shu_xing.setVisibility(View.VISIBLE);
                            } else {
                                tv_shu_xing.setVisibility(View.GONE);
                            }

                            tv_ku_cun.setText("库存" + stock);
                            // img is a "|"-separated list of carousel images, split by getSub.
                            getSub(jsonObject1.getString("img"));
                            thumbnail = jsonObject1.getString("thumbnail");
                            tv_yi_shou.setText("已售" + jsonObject1.getString("salesVolume"));
                            getlable(jsonObject1.getString("label"));

                            String balanceBack = jsonObject1.getString("balanceBack");
                            // For example, balanceBack "5" shows "买一件返5元"; "null" or empty shows
                            // that there is no cashback.
                            if (balanceBack.equals("null") || balanceBack.equals("") || balanceBack == null) {
                                tv_fan_xian.setText("无返现");
                            } else {
                                tv_fan_xian.setText("买一件返" + balanceBack + "元");
                            }
                            tv_you_hui.setText("无赠品");

                            String countCom = jsonObject1.getString("countCom");
                            if (countCom.equals("null") || countCom.equals("") || countCom == null) {
                                countCom = "0";
                            }
                            tv_zong.setText("共" + countCom + "人参与评价");

                            String haoping = jsonObject1.getString("haoping");

                            // haoping is read as a fraction, run through StringUtils.getDouble and
                            // multiplied by 100 for the percentage; missing or empty values
                            // default to "0.00".
                            if (haoping.equals("null") || haoping.equals("") || haoping.equals("null")) {
                                haoping = "0.00";
                            }
                            double haoPing = StringUtils.getDouble(Double.valueOf(haoping)) * 100;
                            tv_ping.setText("好评率" + haoPing + "%");
                            String username = jsonObject1.getString("nickName");
                            // An empty or null nickName means there is no latest comment, so the
                            // comment block and its text are hidden.
                            if (username.equals("") || username == null || username.equals("null")) {
                                ll_ping.setVisibility(View.GONE);
                                tv_ping_lun.setVisibility(View.GONE);
                            } else {
                                ll_ping.setVisibility(View.VISIBLE);
                                tv_ping_lun.setVisibility(View.VISIBLE);
                                tv_name.setText(jsonObject1.getString("nickName"));
                                tv_time.setText(jsonObject1.getString("time"));
                                tv_ping_lun.setText(jsonObject1.getString("comment"));
                            }
                            // isNull is true both for a missing key and for a JSON null; otherwise
                            // haveTime is a count of seconds, where "-1" means no countdown.
                            if (jsonObject1.isNull("haveTime")) {
                                tv_dao_time.setVisibility(View.GONE);
                            } else {
                                String haveTime = jsonObject1.getString("haveTime");
                                if (haveTime.equals("-1")) {
                                    tv_dao_time.setVisibility(View.GONE);
                                } else {
                                    getQiangTime(Long.valueOf(haveTime));
                                }
                            }

                        } else {
                            // Any status other than "1" closes the screen and shows the server's
                            // msg.
                            if (shuXingPop != null) {
                                shuXingPop.dismiss();
                            }
                            finish();
                            shuXingPop = null;
                            Toast.makeText(GoodsDetails.this, msg, Toast.LENGTH_SHORT).show();
                        }
                        // Reached after the status has been handled on either branch, so the
                        // dialog also closes when the screen is finishing.
                        MyDialog.closeDialog();

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    /**
     * Remaining milliseconds of the sale countdown; written by the countdown thread and read by
     * the handler on the main thread.
     */
    long time = 0;

    /**
     * Seconds are turned into milliseconds, e.g. 90 gives 90000. Each loop sleeps one second,
     * subtracts 1000 and posts message 1. When time reaches zero or below, the loop stops and
     * wangluo runs again to reload the details, and that final tick still posts its message.
     */
    private void getQiangTime(Long seconds) {
        time = seconds * 1000;
        new Thread(new Runnable() {
            @Override
            public void run() {
                while (running) {
                    try {
                        Thread.sleep(1000);
                        time = time - 1000;
                        if (time <= 0) {
                            running = false;
                            wangluo();
                        }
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
     * Handles only message 1 from the countdown thread. It formats time plus a fixed constant with
     * an hours/minutes/seconds pattern in the default time zone, building a new formatter on each
     * tick.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 1) {
                SimpleDateFormat format = new SimpleDateFormat("HH小时mm分钟ss秒");
                tv_dao_time.setText("据本次活动结束还剩" + format.format(new Date(time + Long.valueOf("1490889600000"))));
            }
        }
    };
    /**
     * Loop flag for the countdown thread; cleared when the countdown ends and in onDestroy, and
     * checked once per one-second iteration.
     */
    boolean running = true;

    /**
     * Reads the "name" of each object in the label array and shows the first two in tv_one and
     * tv_two, ignoring the rest; with no names, ll_bao is left as the layout set it. If parsing
     * fails partway, the names read before the failure are still shown.
     */
    private void getlable(String label) {
        List<String> list = new ArrayList<>();
        try {
            JSONArray jsonArray = new JSONArray(label);
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject jsonObject = new JSONObject(jsonArray.getString(i));
                list.add(jsonObject.getString("name"));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        if (list.size() > 0) {
            ll_bao.setVisibility(View.VISIBLE);
            tv_one.setVisibility(View.VISIBLE);
            tv_one.setText(list.get(0));
            if (list.size() >= 2) {
                tv_two.setVisibility(View.VISIBLE);
                tv_two.setText(list.get(1));
            }
        }
    }

    @Override
    protected void onDestroy() {
        // Clearing running lets the countdown thread leave its loop after the sleep in progress.
        super.onDestroy();
        if (shuXingPop != null) {
            running = false;
        } else {
            running = false;
        }
    }

    String goods_id;      //商品ID
    private String name;     //商品名字
    private String price;      //商品价格
    private String stock;      //商品库存
    private String thumbnail;     //商品缩略图
    /**
     * Raw flash-sale value from the details response: either JSON text holding goodsId, price and
     * stock, or "null" or empty when there is no flash sale.
     */
    private String qianggou;
    /**
     * "1" when the product has selectable properties; null until the details response is parsed.
     */
    private String ifAttribute;
    private int type;

    /**
     * Splits picture on "|" into carousel entries. For "a.jpg|b.jpg": the first "|" is at index 5,
     * so "a.jpg" is added and rest becomes "b.jpg"; no "|" is left, so the loop ends and "b.jpg"
     * is added after it. A string with no "|" gives one entry.
     */
    private void getSub(String picture) {
        List<String> list = new ArrayList<>();
        String rest = picture;
        int separatorIndex = rest.indexOf("|");
        while (-1 != rest.indexOf("|")) {
            list.add(rest.substring(0, separatorIndex));
            rest = rest.substring(separatorIndex + 1, rest.length());
            separatorIndex = rest.indexOf("|", 1);
        }
        list.add(rest);
        rpv_show.setAdapter(new CarouselAdapter(list));
    }

    @Override
    public void onScrollChanged(GradationScrollView scrollView, int x, int y, int oldx,
                                int oldy) {
        //y是获取到ScrollView滚动的y轴的距离(class GradationScrollView extends ScrollView)

        int height = (int) (0.4 * HightAndWidth.getHight(this));

        if (y <= 0) {
            rl_title.setBackgroundColor(Color.argb(0, 255, 255, 255));
            view_hui.setBackgroundColor(Color.argb(0, 240, 240, 240));
            iv_zhuan.setImageResource(R.drawable.fenxiang_2);
            iv_back.setImageResource(R.drawable.fanhui_2);
        } else if (y > 0 && y <= height) {
            // Alpha rises linearly with scroll: y = 384 against a height of 768 gives scale 0.5
            // and alpha 127, applied to the title text, the bar and the divider.
            float scale = (float) y / height;
            float alpha = (255 * scale);
            tv_title.setTextColor(Color.argb((int) alpha, 1, 24, 28));
            rl_title.setBackgroundColor(Color.argb((int) alpha, 255, 255, 255));
            view_hui.setBackgroundColor(Color.argb((int) alpha, 240, 240, 240));
            iv_back.setImageResource(R.drawable.fanhui2);
            iv_zhuan.setImageResource(R.drawable.fenxiang);
        } else {
            // Past the fade distance the bar and divider stay fully opaque and the dark icons stay
            // in place.
            iv_back.setImageResource(R.drawable.fanhui2);
            iv_zhuan.setImageResource(R.drawable.fenxiang);
            //上述虽然判断了滑动距离与透明度的关系，但是当滑动到>titleheight时，没有需要作用的内容，因此还是不透明状态
            rl_title.setBackgroundColor(Color.rgb(255, 255, 255));
            view_hui.setBackgroundColor(Color.rgb(240, 240, 240));

        }

    }

    private void showShare() {
        // The share link is the SHARE constant plus goods_id; name and thumbnail come from
        // wangluo, so they are still null if this runs before the details arrive.
        String url = NameSpace.SHARE + goods_id;

        OnekeyShare oks = new OnekeyShare();
        //关闭sso授权
        oks.disableSSOWhenAuthorize();
        // 标题
        oks.setTitle(name);
        // 标题链接
        oks.setTitleUrl(url);
        // 分享文本
        oks.setText("我在示例店铺发现了一个不错的商品，赶快来看看吧！");
        // 网络图片地址
        oks.setImageUrl("http://www.shop-server.example/peacemind" + thumbnail);
        // The same product URL is used for the title link, the shared link and the site link.
        oks.setUrl(url);
        // 评论
        oks.setComment("我在示例店铺发现了一个不错的商品，赶快来看看吧！");
        // 网站名称
        oks.setSite(name);
        // 网站地址
        oks.setSiteUrl(url);
        // 启动分享GUI
        oks.show(this);
    }
}
