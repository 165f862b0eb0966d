/*
 * Builds the "my account" tab: an avatar and name header, order shortcuts and a fixed menu list,
 * each opening another activity. initView reads the "user" SharedPreferences and looks up the
 * views. onStart then reads the "isBoolean" login flag from those preferences and updates the
 * header. Click handlers send the user to login or profile screens depending on that flag.
 * Returning from the settings screen with RESULT_OK makes the host MainActivity run initSrart.
 */
package com.obvanix.chali.fragment.main;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.obvanix.chali.MainActivity;
import com.obvanix.chali.R;
import com.obvanix.chali.activity.home.AllFeiLeiActivity;
import com.obvanix.chali.activity.login.LoginActivity;
import com.obvanix.chali.activity.my.MyDiZhiActivity;
import com.obvanix.chali.activity.my.MyDingDanActivity;
import com.obvanix.chali.activity.my.MyJiFenActivity;
import com.obvanix.chali.activity.my.MyLevelActivity;
import com.obvanix.chali.activity.my.MyPingLun;
import com.obvanix.chali.activity.my.MyQuanActivity;
import com.obvanix.chali.activity.my.MyZiLiaoActivity;
import com.obvanix.chali.activity.my.Tuikuan;
import com.obvanix.chali.activity.my.shezhi.MySheZhiActivity;
import com.obvanix.chali.activity.my.wallet.MyWalletActivity;
import com.obvanix.chali.adapter.my.MyListAdapter;
import com.obvanix.chali.utils.PicassoRoundTransform;
import com.obvanix.chali.view.CircleImageView;
import com.obvanix.chali.view.NoListview;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MyFragment extends Fragment implements View.OnClickListener {
    private View view;

    private ImageView iv_ke_fu;
    private TextView tv_name;
    private TextView tv_quan;
    private TextView tv_jifen;
    private LinearLayout ll_geng_duo;
    private ScrollView scv_show;

    private CircleImageView civ_qq;
    private NoListview nlv_show;
    private LinearLayout ll_1;
    private LinearLayout ll_2;
    private LinearLayout ll_3;
    private LinearLayout ll_4;
    private LinearLayout ll_5;

    /**
     * Set in onStart and read by onClick, so the avatar and name taps follow the login state as of
     * the last start.
     */
    private boolean loggedIn;
    /**
     * Assigned in initView during onCreateView, so it is already set when onStart reads it.
     */
    private SharedPreferences share;

    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_my, null);
        initView();
        initData();
        initLister();
        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Read again on every start, so coming back from LoginActivity or settings updates the
        // header without rebuilding the view.
        loggedIn = share.getBoolean("isBoolean", false);
        if (loggedIn) {
            // Loads the image address saved under "headimg" and shows the loadingerr drawable if
            // loading fails; the image goes through PicassoRoundTransform before it is shown.
            Picasso.with(getActivity())
                    .load(share.getString("headimg", "")).error(R.drawable.loadingerr)
                    .transform(new PicassoRoundTransform()).into(civ_qq);
            tv_name.setText(share.getString("nickName", ""));
        } else {
            civ_qq.setImageResource(R.drawable.loadingerr);
            // A logged-out user sees the placeholder avatar and a login/register label, and
            // tapping either one opens LoginActivity.
            tv_name.setText("登陆/注册");
        }

    }

    private void initView() {
        share = getActivity().getSharedPreferences("user", Context.MODE_PRIVATE);
        nlv_show = (NoListview) view.findViewById(R.id.nlv_show); // 指向ListView控件

        iv_ke_fu = (ImageView) view.findViewById(R.id.iv_ke_fu);// 指向客服图标

        civ_qq = (CircleImageView) view.findViewById(R.id.civ_qq); // 指向头像imageView
        tv_name = (TextView) view.findViewById(R.id.tv_name);// 指向用户名

        tv_quan = (TextView) view.findViewById(R.id.tv_quan);// 指向优惠券
        tv_jifen = (TextView) view.findViewById(R.id.tv_jifen);// 指向当前积分数
        ll_geng_duo = (LinearLayout) view.findViewById(R.id.ll_geng_duo);// 指向更多订单
        scv_show = (ScrollView) view.findViewById(R.id.scv_show);
        ll_1 = (LinearLayout) view.findViewById(R.id.ll_1);
        ll_2 = (LinearLayout) view.findViewById(R.id.ll_2);
        ll_3 = (LinearLayout) view.findViewById(R.id.ll_3);
        ll_4 = (LinearLayout) view.findViewById(R.id.ll_4);
        ll_5 = (LinearLayout) view.findViewById(R.id.ll_5);
        // Starts the scroll view at the top; onResume and onHiddenChanged do the same later.
        scv_show.scrollTo(0, 0);
    }

    /**
     * 做数据的初始化
     */
    private void initData() {
        // The adapter gets the seven fixed rows from getData, whose order the item click switch
        // depends on.
        nlv_show.setAdapter(new MyListAdapter(getData(), getActivity()));
    }

    private void initLister() {
        civ_qq.setOnClickListener(this); // 设置头像的点击监听
        ll_geng_duo.setOnClickListener(this); // 设置 -更多订单-的点击监听
        tv_jifen.setOnClickListener(this);
        iv_ke_fu.setOnClickListener(this);
        tv_name.setOnClickListener(this);

        ll_1.setOnClickListener(this);
        ll_2.setOnClickListener(this);
        ll_3.setOnClickListener(this);
        ll_4.setOnClickListener(this);
        ll_5.setOnClickListener(this);

        nlv_show.setOnItemClickListener(new AdapterView.OnItemClickListener() {// ListView的点击监听

                    @Override
                    public void onItemClick(android.widget.AdapterView<?> parent,
                                            View view, int position, long id) {

                        // Positions follow the list order in getData: 0 is the wallet row, 3 the
                        // coupon centre and 6 settings. Adding or reordering rows there means
                        // changing these cases too.
                        switch (position) {
                            case 0:
                                startActivity(new Intent(getActivity(), MyWalletActivity.class));
                                break;
                            case 1:
                                startActivity(new Intent(getActivity(), MyJiFenActivity.class));

                                break;
                            case 2:
                                startActivity(new Intent(getActivity(), MyLevelActivity.class));

                                break;
                            case 3:
                                startActivity(new Intent(getActivity(), MyQuanActivity.class));

                                break;
                            case 4:
                                startActivity(new Intent(getActivity(), MyPingLun.class));

                                break;
                            case 5:
                                startActivity(new Intent(getActivity(), MyDiZhiActivity.class));

                                break;
                            case 6:
                                // Started for a result with request code 1, which onActivityResult
                                // checks for.
                                startActivityForResult(new Intent(getActivity(), MySheZhiActivity.class), 1);
                                break;
                        }

                    }

                }

        );

    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Results other than RESULT_OK, such as the user backing out of settings, are ignored.
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case 1:
                    // The cast assumes the host activity is MainActivity; any other host throws a
                    // ClassCastException here.
                    MainActivity mainActivity = (MainActivity) getActivity();
                    mainActivity.initSrart();
                    break;

                default:
                    break;
            }
        }

    }

    /**
     * Each row maps "tu" to a drawable resource id and "zi" to its label text; the seven rows are
     * added in the order the click switch expects.
     */
    private List<Map<String, Object>> getData() {
        List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
        Map<String, Object> map1 = new HashMap<String, Object>();
        map1.put("tu", R.drawable.qianbao);
        map1.put("zi", "我的钱包");

        Map<String, Object> map2 = new HashMap<String, Object>();
        map2.put("tu", R.drawable.jifen_2);
        map2.put("zi", "我的积分");

        Map<String, Object> map3 = new HashMap<String, Object>();
        map3.put("tu", R.drawable.dengji);
        map3.put("zi", "我的等级");


        Map<String, Object> map4 = new HashMap<String, Object>();
        map4.put("tu", R.drawable.youhuiquan_2);
        map4.put("zi", "领券中心");

        Map<String, Object> map5 = new HashMap<String, Object>();
        map5.put("tu", R.drawable.pinglun);
        map5.put("zi", "我的评论");

        Map<String, Object> map7 = new HashMap<String, Object>();
        map7.put("tu", R.drawable.dizhi);
        map7.put("zi", "地址管理");

        Map<String, Object> map8 = new HashMap<String, Object>();
        map8.put("tu", R.drawable.shezhi);
        map8.put("zi", "设置");

        list.add(map1);
        list.add(map2);
        list.add(map3);
        list.add(map4);
        list.add(map5);
        list.add(map7);
        list.add(map8);
        return list;
    }

    @Override
    public void onClick(View v) {
        // tv_name and civ_qq act the same way: the profile screen when loggedIn is true, the login
        // screen otherwise.
        switch (v.getId()) {
            case R.id.tv_name:
                if (loggedIn) {
                    startActivity(new Intent(getActivity(), MyZiLiaoActivity.class));
                } else {
                    startActivity(new Intent(getActivity(), LoginActivity.class));
                }
                break;
            case R.id.ll_1:
                // ll_1 to ll_4 pass key values 1 to 4 and ll_geng_duo passes 0; MyDingDanActivity
                // reads that value to choose what it shows.
                startActivity(new Intent(getActivity(), MyDingDanActivity.class).putExtra("key", 1));
                break;
            case R.id.ll_2:
                startActivity(new Intent(getActivity(), MyDingDanActivity.class).putExtra("key", 2));
                break;
            case R.id.ll_3:
                startActivity(new Intent(getActivity(), MyDingDanActivity.class).putExtra("key", 3));
                break;
            case R.id.ll_4:
                startActivity(new Intent(getActivity(), MyDingDanActivity.class).putExtra("key", 4));
                break;
            case R.id.civ_qq:// 头像 进入登录页并且跳转到个人资料页面
                if (loggedIn) {
                    startActivity(new Intent(getActivity(), MyZiLiaoActivity.class));
                } else {
                    startActivity(new Intent(getActivity(), LoginActivity.class));
                }
                break;
            case R.id.iv_ke_fu:// 客服图标
                startActivity(new Intent(getActivity(), AllFeiLeiActivity.class));
                break;
            case R.id.tv_jifen: // 当前积分
                startActivity(new Intent(getActivity(), MyJiFenActivity.class));

                break;
            case R.id.ll_geng_duo: // 更多订单
                startActivity(new Intent(getActivity(), MyDingDanActivity.class).putExtra("key", 0));

                break;
            case R.id.ll_5:
                startActivity(new Intent(getActivity(), Tuikuan.class));
                break;
        }
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        // onHiddenChanged runs only when the fragment is shown or hidden with a fragment
        // transaction, so onResume below resets the scroll for normal resumes as well.
        if (!hidden) {
            scv_show.scrollTo(0, 0);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        scv_show.scrollTo(0, 0);
    }

}
