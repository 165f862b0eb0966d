/*
 * Shows the user's shopping cart. It fetches the cart over HTTP, turns each entry into a BaseData
 * row shown through ShoppingAdapter, and keeps the footer showing how many rows are selected and
 * their total. The adapter calls back into checkGroup, onClickListener, JiaNum and JianNum. These
 * change the shared list and then call getAllJia, which recomputes num and jia. Checkout and
 * delete act only on checked rows and send their car ids joined by commas. Each server reply is
 * read the same way: status "1" succeeds, "-1" or "-2" marks the user logged out, and any other
 * status shows msg.
 */
package com.obvanix.chali.fragment.main;

import android.annotation.SuppressLint;
import com.obvanix.chali.utils.NameSpace;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.obvanix.chali.MainActivity;
import com.obvanix.chali.R;
import com.obvanix.chali.activity.home.GoodsDetails;
import com.obvanix.chali.activity.home.JieSuan;
import com.obvanix.chali.activity.login.LoginActivity;
import com.obvanix.chali.adapter.shopping.ShoppingAdapter;
import com.obvanix.chali.bean.BaseData;
import com.obvanix.chali.utils.MyDialog;
import com.obvanix.chali.utils.StringUtils;
import com.obvanix.chali.view.NoScrollViewPager;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xutils.common.Callback;
import org.xutils.http.RequestParams;
import org.xutils.x;

/**
 * Implements the adapter's callback interfaces, so each row reports checkbox changes, item taps
 * and quantity buttons here. The footer's click listener is this same class.
 */
public class ShoppingFragment extends Fragment implements ShoppingAdapter.CheckInterface, ShoppingAdapter.ChangeNum, View.OnClickListener {

    private View view;
    private TextView tv_right;
    private TextView tv_title;
    private ImageView iv_left;
    private ImageView iv_right;
    private LinearLayout ll_shar;
    private LinearLayout ll_jie_suan;
    private CheckBox all_chekbox;
    private TextView tv_delete;
    private TextView tv_money;
    private TextView tv_num;
    private ListView lv_show;
    /**
     * Cart rows in display order. Each parsed reply in shopping() replaces this reference with a
     * new list, and the adapter is rebuilt on that new list.
     */
    private List<BaseData> list = new ArrayList<>();
    /**
     * Number of checked rows, not units, recomputed by getAllJia. Zero blocks both checkout and
     * delete in onClick.
     */
    private int num = 0;
    private ShoppingAdapter adapter;


    public ShoppingFragment() {
    }

    /**
     * Receives the host's cart tab, its icon and the pager, so a tap on the tab can switch pages
     * and load the cart. The lint suppression is needed because a fragment re-created by the
     * system is built with the no-argument constructor.
     */
    @SuppressLint("ValidFragment")
    public ShoppingFragment(LinearLayout ll_2, ImageView iv_2, NoScrollViewPager vp_show) {
        this.ll_2 = ll_2;
        this.iv_2 = iv_2;
        this.vp_show = vp_show;
    }

    /**
     * Host-owned views. They are null after the no-argument constructor, and in that case initView
     * looks them up in the activity.
     */
    private LinearLayout ll_2;
    private ImageView iv_2;
    private NoScrollViewPager vp_show;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Inflated without a parent, so the root's XML layout params are not resolved against
        // container.
        view = inflater.inflate(R.layout.fragment_shopping, null);

        // initView must run first: initLister attaches listeners to the views it finds, including
        // ll_2, which initView may have to fetch from the activity.
        initView();
        initData();
        initLister();
        return view;
    }

    /**
     * Looks up the shared title bar and footer views. It hides the left icon, sets the title to
     * "shopping cart" and shows the right-hand text.
     */
    private void initView() {
        iv_left = (ImageView) view.findViewById(R.id.iv_left);
        iv_right = (ImageView) view.findViewById(R.id.iv_right);
        tv_right = (TextView) view.findViewById(R.id.tv_right);
        tv_title = (TextView) view.findViewById(R.id.tv_title);

        iv_left.setVisibility(View.GONE);
        tv_title.setText("购物车");
        tv_right.setVisibility(View.VISIBLE);

        ll_jie_suan = (LinearLayout) view.findViewById(R.id.ll_jie_suan);
        ll_shar = (LinearLayout) view.findViewById(R.id.ll_shar);

        all_chekbox = (CheckBox) view.findViewById(R.id.all_chekbox);
        tv_delete = (TextView) view.findViewById(R.id.tv_delete);
        tv_money = (TextView) view.findViewById(R.id.tv_money);
        tv_num = (TextView) view.findViewById(R.id.tv_num);
        lv_show = (ListView) view.findViewById(R.id.lv_show);
        if (ll_2 == null) { //系统重建时用无参构造，从所在的 MainActivity 取
            ll_2 = (LinearLayout) getActivity().findViewById(R.id.ll_2);
            iv_2 = (ImageView) getActivity().findViewById(R.id.iv_2);
            vp_show = (NoScrollViewPager) getActivity().findViewById(R.id.vp_show);
        }
    }

    private void initData() {
        all_chekbox.setChecked(false);
    }

    private void initLister() {
        iv_left.setOnClickListener(this);
        all_chekbox.setOnClickListener(this);
        tv_delete.setOnClickListener(this);
        tv_num.setOnClickListener(this);

        // The cart loads when the host's cart tab is tapped, not when this fragment is created. A
        // logged-out user is sent to LoginActivity instead, and the pager stays where it is.
        ll_2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (StringUtils.isLoggedIn(getActivity())) {
                    ((MainActivity) getActivity()).clear();
                    iv_2.setImageResource(R.drawable.carthover);
                    vp_show.setCurrentItem(1);
                    // The footer is reset before the request, so totals from the previous load are
                    // not shown while the progress dialog is up.
                    all_chekbox.setChecked(false);
                    tv_money.setText("合计：￥0");
                    tv_num.setText("结算(0)");
                    MyDialog.showDiaLog(getActivity());
                    shopping();
                } else {
                    startActivity(new Intent(getActivity(), LoginActivity.class));
                }
            }
        });

    }

    /**
     * 购物车
     */
    private void shopping() {
        // Phone and token go as body parameters. The one-minute cache age lets xUtils hand a
        // stored reply to onCache; returning false there lets the network request still run.
        RequestParams params = new RequestParams(NameSpace.SHOPCAR_LIST);
        params.setCacheMaxAge(1000 * 60);
        params.addBodyParameter("phone", StringUtils.getPhone(getActivity()));
        params.addBodyParameter("token", StringUtils.getToken(getActivity()));
        x.http().post(params, new Callback.CacheCallback<String>() {
            private String response = null;
            private boolean hasError = false;

            @Override
            public boolean onCache(String result) {
                // The cached body is kept as a fallback: if onSuccess receives null, onFinished
                // still parses this cached text.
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
                // Setting hasError stops onFinished from parsing a cached response after a failed
                // request.
                MyDialog.closeDialog();
                hasError = true;
                Toast.makeText(getActivity(), "服务器繁忙，请稍后重试", Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onCancelled(CancelledException cex) {

            }

            @Override
            public void onFinished() {
                // onFinished runs after success or error, so the reply is parsed once here, using
                // whichever response was stored last.
                if (response != null && !hasError) {
                    list.clear();
                    list = new ArrayList<>();
                    Log.i("购物车信息：", response);
                    try {
                        JSONObject jsonObject = new JSONObject(response);
                        String status = jsonObject.getString("status");
                        String msg = jsonObject.getString("msg");
                        // Only status 1 fills the list. For any other status the list stays empty,
                        // and the empty adapter installed below clears the visible cart.
                        if (status.equals("1")) {
                            JSONObject object = new JSONObject(jsonObject.getString("data"));
                            JSONArray array = new JSONArray(object.getString("cars"));
                            object.getString("count");
                            for (int i = 0; i < array.length(); i++) {
                                JSONObject json = new JSONObject(array.getString(i));
                                String count_car = json.getString("count_car");
                                String thumbnail = json.getString("thumbnail");
                                String name = json.getString("name");
                                String goodId = json.getString("goodsId");
                                String propertiesName = json.getString("propertiesName");
                                String car_id = json.getString("car_id");
                                String shelves = json.getString("shelves");
                                String ifAttribute = json.getString("ifAttribute");
                                String price;
                                String stock;
                                // A qianggou object overrides the normal price and stock with its
                                // own price and number. Without it, stock comes from ifStock when
                                // ifAttribute is "1", and from stock otherwise. Example: qianggou
                                // {price "9.9", number "5"} gives price 9.9 and stock "5" whatever
                                // ifAttribute is.
                                if (json.isNull("qianggou")) {
                                    price = json.getString("price");
                                    if (ifAttribute.equals("1")) {
                                        stock = json.getString("ifStock");
                                    } else {
                                        stock = json.getString("stock");
                                    }
                                } else {
                                    JSONObject qianggou = new JSONObject(json.getString("qianggou"));
                                    price = qianggou.getString("price");
                                    stock = qianggou.getString("number");
                                }
                                // count_car and price are parsed here, so a non-numeric value
                                // throws NumberFormatException rather than JSONException. Stock
                                // stays a String and is parsed later, in onClick and JiaNum.
                                list.add(new BaseData(car_id, Integer.valueOf(count_car), propertiesName, name, goodId, thumbnail, Double.valueOf(price), ifAttribute, shelves, stock));
                            }
                        } else if (status.equals("-1") || status.equals("-2")) {
                            StringUtils.setLoggedIn(getActivity(), false);
                            Toast.makeText(getActivity(), msg, Toast.LENGTH_SHORT).show();
                        } else {
                            Toast.makeText(getActivity(), msg, Toast.LENGTH_SHORT).show();
                        }
                        // The counters and footer are reset on every parsed reply, whatever its
                        // status.
                        num = 0;
                        tv_money.setText("合计：￥0");
                        tv_num.setText("结算(0)");
                        MyDialog.closeDialog();
                        adapter = new ShoppingAdapter(list, getActivity());
                        lv_show.setAdapter(adapter);
                        // The callbacks must be set on each new adapter, because the previous
                        // adapter and its link to this fragment are dropped.
                        adapter.setCheckInterface(ShoppingFragment.this);
                        adapter.setChangeNum(ShoppingFragment.this);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_num:
                if (num == 0) {
                    Toast.makeText(getActivity(), "请选择要结算的商品", Toast.LENGTH_LONG).show();
                } else {
                    // Checkout stops at the first checked row that is off the shelf (shelves "0"),
                    // has stock of 0 or less, or holds more than its stock. Example: count_car 3
                    // with stock "2" shows the insufficient-stock toast, and pay() is not called.
                    for (int i = 0; i < list.size(); i++) {
                        // Stock is parsed before the checked test, so a non-numeric stock on any
                        // row, checked or not, throws NumberFormatException.
                        int stock = Integer.parseInt(list.get(i).getStock());
                        if (!list.get(i).isChecked()) {
                            continue;
                        }
                        if (list.get(i).getShelves().equals("0")) {
                            Toast.makeText(getActivity(), "您选购的商品已下架", Toast.LENGTH_SHORT).show();
                            return;
                        }
                        if (stock <= 0) {
                            Toast.makeText(getActivity(), "您选购的商品暂无货", Toast.LENGTH_SHORT).show();
                            return;
                        }
                        if (list.get(i).getCount_car() > stock) {
                            Toast.makeText(getActivity(), "您选购的商品库存不足", Toast.LENGTH_SHORT).show();
                            return;
                        }
                    }

                    pay();
                }
                break;
            case R.id.all_chekbox:
                doCheckAll();
                break;
            case R.id.tv_delete:
                if (num == 0) {
                    Toast.makeText(getActivity(), "请选择要移除的商品", Toast.LENGTH_LONG).show();
                } else {
                    // Deletion starts only from the positive button. The negative button's empty
                    // listener just lets the dialog close.
                    final AlertDialog alert = new AlertDialog.Builder(getActivity()).create();
                    alert.setTitle("操作提示");
                    alert.setMessage("您确定要将这些商品从购物车中移除吗？");
                    alert.setButton(AlertDialog.BUTTON_NEGATIVE, "取消", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    });
                    alert.setButton(AlertDialog.BUTTON_POSITIVE, "确定", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            MyDialog.showDiaLog(getActivity());
                            doDelete();
                        }
                    });
                    alert.show();
                }
                break;
        }
    }


    /**
     * Joins the checked rows' car ids with commas and no trailing comma; ids 12 and 15 give
     * "12,15". Request code 1 is the one onActivityResult checks.
     */
    private void pay() {
        List<BaseData> dataList = new ArrayList<>();
        for (int i = 0; i < list.size(); i++) {
            if (list.get(i).isChecked()) {
                dataList.add(list.get(i));
            }
        }
        String shopcarId = "";
        for (int i = 0; i < dataList.size(); i++) {
            if (i == dataList.size() - 1) {
                shopcarId += dataList.get(i).getCar_id();
            } else {
                shopcarId += dataList.get(i).getCar_id() + ",";
            }
        }

        startActivityForResult(new Intent(getActivity(), JieSuan.class).putExtra("shopcarId", shopcarId), 1);
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a RESULT_OK from checkout (request 1) clears the selection and reloads, so the list
        // shows the server's cart after payment.
        if (resultCode == Activity.RESULT_OK && requestCode == 1) {
            jia = 0;
            num = 0;
            all_chekbox.setChecked(false);
            shopping();
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Builds the same comma-joined id string as pay(), sent as carIds. The callback captures
     * dataList, so a status 1 reply removes exactly those row objects from list.
     */
    protected void doDelete() {
        List<BaseData> dataList = new ArrayList<>();
        for (int i = 0; i < list.size(); i++) {
            if (list.get(i).isChecked()) {
                dataList.add(list.get(i));
            }
        }
        String carlds = "";
        for (int i = 0; i < dataList.size(); i++) {
            if (i == dataList.size() - 1) {
                carlds += dataList.get(i).getCar_id();
            } else {
                carlds += dataList.get(i).getCar_id() + ",";
            }
        }
        RequestParams params = new RequestParams(NameSpace.DELETE_SHOPCAR);
        params.setCacheMaxAge(1000 * 60);
        params.addBodyParameter("phone", StringUtils.getPhone(getActivity()));
        params.addBodyParameter("token", StringUtils.getToken(getActivity()));
        params.addBodyParameter("carIds", carlds);
        x.http().post(params, new Callback.CacheCallback<String>() {
            private boolean hasError = false;
            private String response = null;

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
                hasError = true;
                MyDialog.closeDialog();
                Toast.makeText(getActivity(), "服务器繁忙，请稍后重试", Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onCancelled(CancelledException cex) {

            }

            @Override
            public void onFinished() {
                if (!hasError && response != null) {
                    Log.i("0000000", response);
                    try {
                        JSONObject jsonObject = new JSONObject(response);
                        String status = jsonObject.getString("status");
                        String msg = jsonObject.getString("msg");
                        // Unlike shopping(), a failure status here leaves the list and the
                        // selection unchanged.
                        if (status.equals("-1") || status.equals("-2")) {
                            StringUtils.setLoggedIn(getActivity(), false);
                            Toast.makeText(getActivity(), msg, Toast.LENGTH_SHORT).show();
                        } else if (status.equals("1")) {
                            // removeAll matches rows through BaseData.equals. getAllJia then
                            // recomputes num and the total from the rows that remain.
                            list.removeAll(dataList);
                            adapter.notifyDataSetChanged();
                            getAllJia();
                        } else {
                            Toast.makeText(getActivity(), msg, Toast.LENGTH_SHORT).show();
                        }
                        MyDialog.closeDialog();

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        });

    }

    /**
     * 判断购物车商品是否全选
     */
    @Override
    public void checkGroup(int position, boolean isChecked) {
        // Updates the row, then syncs the select-all box: it is checked only when every row is now
        // checked.
        list.get(position).setChecked(isChecked);
        if (isAllCheck())
            all_chekbox.setChecked(true);
        else
            all_chekbox.setChecked(false);
        adapter.notifyDataSetChanged();
        getAllJia();
    }

    @Override
    public void onClickListener(int position) {
        startActivity(new Intent(getActivity(), GoodsDetails.class).putExtra("goods_id", list.get(position).getGoodId()));
    }

    /**
     * Returns true for an empty list, since no row fails the test.
     */
    private boolean isAllCheck() {
        for (BaseData base : list) {
            if (!base.isChecked())
                return false;
        }
        return true;
    }


    /**
     * Runs on the box's click, after Android has already toggled it, so isChecked() gives the new
     * state to copy to every row.
     */
    private void doCheckAll() {
        for (int i = 0; i < list.size(); i++) {
            list.get(i).setChecked(all_chekbox.isChecked());
        }
        adapter.notifyDataSetChanged();
        getAllJia();
    }

    /**
     * Total price of the checked rows, recomputed by getAllJia.
     */
    private double jia;

    /**
     * Recounts from scratch on each call. Example: checked rows at 12.5 x 2 and 3.0 x 1 give num 2
     * and jia 28.0, which StringUtils.getDouble formats for the footer.
     */
    private void getAllJia() {
        num = 0;
        jia = 0.00;
        for (int i = 0; i < list.size(); i++) {
            BaseData baseData = list.get(i);
            if (baseData.isChecked()) {
                num++;
                jia = jia + baseData.getPrice() * baseData.getCount_car();
            }
        }
        tv_money.setText("合计：￥" + StringUtils.getDouble(jia));
        tv_num.setText("结算(" + num + ")");
    }

    /**
     * number keeps the old count so the callback can restore the view if the server refuses. The
     * count goes up by one only while it is below the parsed stock. Example: count 2 with stock
     * "3" shows and sends 3; count 3 with stock "3" sends 3 unchanged.
     */
    @Override
    public void JiaNum(int position, View showCountView) {
        final BaseData baseData = list.get(position);
        // This local num hides the field num, so the selected-row counter is not touched here.
        int num = baseData.getCount_car();
        int stock = Integer.parseInt(baseData.getStock());
        final int number = num;
        if (num < stock) {
            num += 1;
        }
        ((TextView) showCountView).setText("" + num);
        MyDialog.showDiaLog(getActivity());
        shopcarNumberChange(baseData.getCar_id(), num, number, showCountView, baseData);
    }

    /**
     * The quantity never goes below 1: at 1 the method returns before any dialog or request.
     */
    @Override
    public void JianNum(int position, View showCountView) {
        final BaseData baseData = list.get(position);
        int num = baseData.getCount_car();
        final int number = num;
        if (num == 1) {
            return;
        } else {
            num -= 1;
            ((TextView) showCountView).setText("" + num);
        }
        MyDialog.showDiaLog(getActivity());
        shopcarNumberChange(baseData.getCar_id(), num, number, showCountView, baseData);

    }

    /**
     * The caller has already updated the text view. baseData's count changes only on status 1;
     * otherwise the view is set back to number, the previous count.
     */
    private void shopcarNumberChange(String shopcarId, final int num, final int number, final View showCountView, final BaseData baseData) {
        RequestParams params = new RequestParams(NameSpace.SHOPCAR_NUMBER_CHANGE);
        params.setCacheMaxAge(1000 * 60);
        params.addBodyParameter("phone", StringUtils.getPhone(getActivity()));
        params.addBodyParameter("token", StringUtils.getToken(getActivity()));
        params.addBodyParameter("shopcarId", shopcarId);
        params.addBodyParameter("number", num + "");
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
                MyDialog.closeDialog();
                Toast.makeText(getActivity(), "服务器繁忙，请稍后重试", Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onCancelled(CancelledException cex) {

            }

            @Override
            public void onFinished() {
                if (!hasError && response != null) {
                    Log.i("000000000", response);
                    try {
                        JSONObject jsonObject = new JSONObject(response);
                        String status = jsonObject.getString("status");
                        String msg = jsonObject.getString("msg");

                        if (status.equals("1")) {
                            baseData.setCount_car(num);
                            adapter.notifyDataSetChanged();
                            getAllJia();
                        } else if (status.equals("-1") || status.equals("-2")) {
                            StringUtils.setLoggedIn(getActivity(), false);
                            ((TextView) showCountView).setText("" + number);
                        } else {
                            ((TextView) showCountView).setText("" + number);
                        }
                        MyDialog.closeDialog();
                        // msg is toasted for every parsed status, success included.
                        Toast.makeText(getActivity(), msg, Toast.LENGTH_SHORT).show();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    /**
     * Reloads only once an adapter exists, that is, after a first load from the cart tab.
     * Select-all is still cleared, and getAllJia recomputes the footer from the current rows
     * either way.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (adapter != null) {
            adapter.notifyDataSetChanged();
            shopping();
        }
        all_chekbox.setChecked(false);
        getAllJia();
    }
}
