/*
 * Shows a bottom-sheet dialog where the user picks one value per attribute group of a product and
 * a quantity, then either adds it to the cart through ShopCar.addShopCar or opens JieSuan for
 * checkout. The constructor copies its inputs into the arguments Bundle, and onCreateView reads
 * them back, so a system-recreated instance built with the no-argument constructor gets the same
 * data. The ShuXing adapter reports choices through getPosition and then setXuan. These fill
 * xuanShuList and build the comma-joined selection str. Once every slot is filled, xuanze fetches
 * that variant's price and stock into pricess and kuncun, which the cart and checkout buttons
 * check. The value biao decides which buttons appear and what tv_ok does.
 */
package com.obvanix.chali.utils;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.obvanix.chali.R;
import com.obvanix.chali.activity.home.JieSuan;
import com.obvanix.chali.activity.login.LoginActivity;
import com.obvanix.chali.adapter.Home.ShuXing;
import com.obvanix.chali.http.ShopCar;
import com.obvanix.chali.view.NoListview;
import com.squareup.picasso.Picasso;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import org.xutils.common.Callback;
import org.xutils.http.RequestParams;
import org.xutils.x;

public class ShuXingPop extends DialogFragment implements ShuXing.Xuan, View.OnClickListener, DialogInterface.OnKeyListener {
    /**
     * Host activity; replaced by getActivity() in onCreateView so a recreated dialog uses the
     * current activity.
     */
    private Activity context;

    private NoListview lv_show;
    private View view;
    private View head_view;
    private TextView tv_show;
    private TextView tv_yi_xuan;
    private TextView tv_ku_cun;
    private TextView tv_reduce;
    /**
     * Stock of the chosen variant; it stays 0 until initListenter copies stock (no attributes) or
     * a successful xuanze reply sets it, so cart and checkout refuse before that.
     */
    private int kuncun = 0;
    private TextView tv_num;
    private TextView tv_add;
    private TextView tv_shu_xing;
    private TextView tv_jia_ru;
    private TextView tv_pay;
    private TextView tv_ok;

    private ShuXing adapter;
    /**
     * One map per attribute group for the ShuXing adapter; its size sets how many XuanShu slots
     * exist.
     */
    private List<Map<String, Object>> list;
    private ImageView iv_back;
    private ImageView iv_tu;
    private String price;
    private String thumbnail;
    private String goods_id;
    private String name;
    private String stock;
    private String qianggou;
    /**
     * Comma-joined selected values built in setXuan, sent as attrname and passed on as the cart
     * properties and propertiesName.
     */
    private String str;

    public ShuXingPop() {
    }

    private int biao;
    /**
     * Despite its name this sets the mode, and it also writes it into the arguments so it survives
     * recreation; it needs arguments to be set already, as the full constructor does.
     */
    public int getBiao(int i) {
        biao = i;
        getArguments().putInt("biao", i);
        return i;
    }

    /**
     * Fields are set here, but onCreateView overwrites them from the Bundle, so the Bundle copy is
     * what counts; list must really be Serializable or the cast throws ClassCastException, and
     * tv_shu_xing is not stored but looked up again in the activity.
     */
    public ShuXingPop(Activity context, String goods_id, String thumbnail, String price, String stock, String name, TextView tv_shu_xing, String qianggou, List<Map<String, Object>> list, int biao) {
        this.context = context;
        this.goods_id = goods_id;
        this.stock = stock;
        this.thumbnail = thumbnail;
        this.price = price;
        this.name = name;
        this.tv_shu_xing = tv_shu_xing;
        this.qianggou = qianggou;
        this.list = list;
        this.biao = biao;
        Bundle args = new Bundle();
        args.putString("goods_id", goods_id);
        args.putString("thumbnail", thumbnail);
        args.putString("price", price);
        args.putString("stock", stock);
        args.putString("name", name);
        args.putString("qianggou", qianggou);
        args.putSerializable("list", (Serializable) list);
        args.putInt("biao", biao);
        setArguments(args);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(DialogFragment.STYLE_NORMAL, R.style.BottomDialog);
    }

    /**
     * Visibility is applied again on every start, and stop goes back to 0 because onStop sets it
     * to 1.
     */
    @Override
    public void onStart() {
        super.onStart();
        // A biao of 1 shows tv_jia_ru and tv_pay; any other value shows only tv_ok.
        if(biao==1){
            tv_jia_ru.setVisibility(View.VISIBLE);
            tv_pay.setVisibility(View.VISIBLE);
            tv_ok.setVisibility(View.GONE);
            stop = 0;
        }else {
            tv_pay.setVisibility(View.GONE);
            tv_jia_ru.setVisibility(View.GONE);
            tv_ok.setVisibility(View.VISIBLE);
            stop = 0;
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        getLayoutInflater(savedInstanceState);
        // 系统重建时用无参构造，参数从 getArguments() 取回
        context = getActivity();
        // This view lives in the host activity's layout, not in the dialog, so the chosen
        // attributes are shown there as well.
        tv_shu_xing = (TextView) context.findViewById(R.id.tv_shu_xing);
        goods_id = getArguments().getString("goods_id");
        thumbnail = getArguments().getString("thumbnail");
        price = getArguments().getString("price");
        stock = getArguments().getString("stock");
        name = getArguments().getString("name");
        qianggou = getArguments().getString("qianggou");
        list = (List<Map<String, Object>>) getArguments().getSerializable("list");
        biao = getArguments().getInt("biao");
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(50000000));
        view = inflater.inflate(R.layout.pop_shu_xing, container);
        // initView must run after the fields are restored and the layout inflated, since it reads
        // thumbnail, price, stock, list and biao; initListenter needs the views that initView
        // binds.
        initView();
        initStart();
        ininData();
        initListenter();
        // Consumes only the ACTION_DOWN of the back key and dismisses; the matching ACTION_UP and
        // other keys return false.
        getDialog().setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                boolean flag = false;
                // 表示按返回键
                if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
                    dismiss();
                    flag = true;
                }
                return flag;
            }
        });
        return view;

    }

    /**
     * Stretches the dialog window to the screen width, sets the height from HightAndWidth.getHight
     * and anchors it at the bottom; getDialog() must already exist, as it does inside
     * onCreateView.
     */
    public void initStart() {
        DisplayMetrics dm = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);
        WindowManager.LayoutParams lp = getDialog().getWindow().getAttributes();
        lp.width = dm.widthPixels;// 设置宽度
        lp.height = HightAndWidth.getHight(context);
        lp.gravity = Gravity.BOTTOM;
        getDialog().getWindow().setAttributes(lp);
    }

    /**
     * 1 after onStop, 0 after onStart; getStop exposes it so callers can tell whether the dialog
     * is stopped.
     */
    private int stop = 0;

    @Override
    public void onStop() {
        stop = 1;
        super.onStop();
    }

    public int getStop() {
        return stop;
    }

    /**
     * Binds the views, fills the header with the product image (loadingerr on failure), the
     * ￥-prefixed base price and the stock, then builds the attribute list.
     */
    private void initView() {
        lv_show = (NoListview) view.findViewById(R.id.lv_show);
        head_view = view.findViewById(R.id.head_view);
        tv_show = (TextView) view.findViewById(R.id.tv_show);
        tv_yi_xuan = (TextView) view.findViewById(R.id.tv_yi_xuan);
        tv_ku_cun = (TextView) view.findViewById(R.id.tv_ku_cun);
        tv_reduce = (TextView) view.findViewById(R.id.tv_reduce);
        tv_num = (TextView) view.findViewById(R.id.tv_num);
        tv_add = (TextView) view.findViewById(R.id.tv_add);
        iv_back = (ImageView) view.findViewById(R.id.iv_back);
        iv_tu = (ImageView) view.findViewById(R.id.iv_tu);
        tv_jia_ru = (TextView) view.findViewById(R.id.tv_jia_ru);
        tv_pay = (TextView) view.findViewById(R.id.tv_pay);
        tv_ok = (TextView) view.findViewById(R.id.tv_ok);

        Picasso.with(context).load("http://www.shop.example/shop"+thumbnail).error(R.drawable.loadingerr).into(iv_tu);
        tv_show.setText("￥"+price);
        tv_ku_cun.setText("库存"+stock);
        getShuXing(list);
        if(biao==1){
            tv_jia_ru.setVisibility(View.VISIBLE);
            tv_pay.setVisibility(View.VISIBLE);
        }else {
            tv_ok.setVisibility(View.VISIBLE);
        }
    }

    private void ininData() {
    }

    /**
     * With no attribute groups there is nothing to choose, so selection counts as complete and the
     * base stock and price are used; Integer.valueOf throws NumberFormatException if stock is not
     * a whole number.
     */
    private void initListenter() {
        iv_back.setOnClickListener(this);
        head_view.setOnClickListener(this);
        tv_jia_ru.setOnClickListener(this);
        tv_pay.setOnClickListener(this);
        tv_add.setOnClickListener(this);
        tv_reduce.setOnClickListener(this);
        tv_ok.setOnClickListener(this);
        if(list.size()==0){
            allSelected = true;
            kuncun = Integer.valueOf(stock);
            pricess = price;
        }
    }

    @Override
    public void onClick(View v) {
        // The quantity is read back from tv_num on each click, so that text must always hold an
        // integer.
        int num = Integer.parseInt(tv_num.getText().toString());
        switch (v.getId()) {
            // tv_ok acts as add-to-cart when biao is 2 and as checkout when it is 3; other values
            // only break.
            case R.id.tv_ok:
                if(biao==2){
                    if (!allSelected) {
                        Toast.makeText(context, "请选择属性", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    if(!StringUtils.isLoggedIn(context)){
                        startActivity(new Intent(context,LoginActivity.class));
                        return;
                    }
                    if(kuncun<=0){
                        Toast.makeText(context, "库存不足", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    ShopCar.addShopCar(context,goods_id,str,tv_num.getText().toString());
                    dismiss();
                }else if(biao==3){
                    if (!allSelected) {
                        Toast.makeText(context, "请选择属性", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    // Unlike tv_pay, this branch still reaches dismiss() after opening
                    // LoginActivity.
                    if(!StringUtils.isLoggedIn(context)){
                        startActivity(new Intent(context,LoginActivity.class));
                    }else {
                        if(kuncun<=0){
                            Toast.makeText(context, "库存不足", Toast.LENGTH_SHORT).show();
                            return;
                        }
                        // A missing qianggou, including the literal text "null", sends key 1; any
                        // other value sends key 2.
                        if(qianggou==null||qianggou.equals("null")||qianggou.equals("")){
                            startActivity(new Intent(context,JieSuan.class).putExtra("key",1).putExtra("propertiesName",str)
                                    .putExtra("thumbnail",thumbnail).putExtra("count",""+num).putExtra("goodsId",goods_id).putExtra("price",pricess)
                                    .putExtra("name",name));
                        }else {
                            startActivity(new Intent(context,JieSuan.class).putExtra("key",2).putExtra("propertiesName",str)
                                    .putExtra("thumbnail",thumbnail).putExtra("count",""+num).putExtra("goodsId",goods_id).putExtra("price",pricess)
                                    .putExtra("name",name));
                        }
                    }
                    dismiss();
                }
                break;
            case R.id.iv_back:
                dismiss();
                break;
            case R.id.tv_reduce:
                // The quantity never drops below 1; for example 3 becomes 2, but 1 stays 1.
                if (num != 1) {
                    num--;
                    tv_num.setText(num + "");
                }
                break;
            case R.id.tv_add:
                // Increments only while the ceiling is strictly greater than num: base stock
                // without attributes, otherwise kuncun. For example, kuncun 3 and num 3 shows the
                // stock toast and keeps 3.
                if(list.size()==0){
                    if ((Integer.valueOf(stock) > num)) {
                        num++;
                        tv_num.setText(num + "");
                    } else {
                        Toast.makeText(context, "库存不足", Toast.LENGTH_SHORT).show();
                    }
                }else {
                    if ((kuncun > num)) {
                        num++;
                        tv_num.setText(num + "");
                    } else {
                        Toast.makeText(context, "库存不足", Toast.LENGTH_SHORT).show();
                    }
                }
                break;
            case R.id.head_view:
                dismiss();
                break;
            // Same checks in the same order as the other actions: selection complete, then logged
            // in, then stock above zero.
            case R.id.tv_jia_ru:
                if (!allSelected) {
                    Toast.makeText(context, "请选择属性", Toast.LENGTH_SHORT).show();
                    return;
                }
                if(!StringUtils.isLoggedIn(context)){
                    startActivity(new Intent(context,LoginActivity.class));
                    return;
                }
                if(kuncun<=0){
                    Toast.makeText(context, "库存不足", Toast.LENGTH_SHORT).show();
                    return;
                }
                ShopCar.addShopCar(context,goods_id,str,tv_num.getText().toString());
                dismiss();
                break;
            case R.id.tv_pay:
                if (!allSelected) {
                    Toast.makeText(context, "请选择属性", Toast.LENGTH_SHORT).show();
                    return;
                }
                if(!StringUtils.isLoggedIn(context)){
                    startActivity(new Intent(context,LoginActivity.class));
                    return;
                }
                if(kuncun<=0){
                    Toast.makeText(context, "库存不足", Toast.LENGTH_SHORT).show();
                    return;
                }
                if(qianggou==null||qianggou.equals("null")||qianggou.equals("")){
                    startActivity(new Intent(context,JieSuan.class).putExtra("key",1).putExtra("propertiesName",str)
                            .putExtra("thumbnail",thumbnail).putExtra("count",""+num).putExtra("goodsId",goods_id).putExtra("price",pricess)
                            .putExtra("name",name));
                }else {
                    startActivity(new Intent(context,JieSuan.class).putExtra("key",2).putExtra("propertiesName",str)
                            .putExtra("thumbnail",thumbnail).putExtra("count",""+num).putExtra("goodsId",goods_id).putExtra("price",pricess)
                            .putExtra("name",name));
                }
                dismiss();
                break;
        }
    }

    /**
     * One slot per attribute group, indexed by the type passed to setXuan; an empty string marks
     * an unselected group.
     */
    private ArrayList<XuanShu> xuanShuList;

    private void shuXing() {

    }

    /**
     * Each call discards earlier choices by creating a new adapter and resetting every slot to
     * empty; this fragment is registered as the adapter's Xuan listener.
     */
    private void getShuXing(List<Map<String, Object>> list) {

        adapter = new ShuXing(context, list);
        lv_show.setAdapter(adapter);
        adapter.setXuan(this);
        xuanShuList = new ArrayList<>();
        for (int i = 0; i < list.size(); i++) {
            xuanShuList.add(new XuanShu(""));
        }
    }

    /**
     * Set by getPosition; setXuan reads it without a null check, so getPosition must be called
     * before setXuan.
     */
    private String selectedPositions;

    @Override
    public void getPosition(String str) {
        selectedPositions = str;
    }

    boolean allSelected = false;

    /**
     * Stores or clears the value for group type depending on whether position appears in
     * selectedPositions, rebuilds str, recomputes allSelected, and queries the variant only when
     * all groups are filled.
     */
    @Override
    public void setXuan(int type, String string, int position) {
        str = "";
        if (selectedPositions.contains(position + "")) {
            xuanShuList.get(type).setString(string);
        } else {
            xuanShuList.get(type).setString("");
        }

        // Non-empty values before the last get a trailing comma and the last slot is appended as
        // is; for example ["red","","L"] gives "red," then skips the empty slot, then "red,L".
        for (int i = 0; i < xuanShuList.size(); i++) {
            String option = xuanShuList.get(i).getString();
            if (i == xuanShuList.size() - 1) {
                str += option;
            } else if (!option.equals("")) {
                str += option + ",";
            }
            // These run on each pass of the loop, but only the final, complete str remains
            // visible.
            tv_shu_xing.setText(str);
            tv_yi_xuan.setText(str);
        }
        // Stops at the first empty slot, so allSelected is true only when every slot is filled.
        for (int i = 0; i < xuanShuList.size(); i++) {
            if (xuanShuList.get(i).getString().equals("")) {
                allSelected = false;
                break;
            } else {
                allSelected = true;
            }
        }

        // A partial selection falls back to the base price without a request; kuncun keeps its
        // last value, but allSelected already blocks the actions.
        if (!allSelected) {
            pricess = price;
            return;
        }
        xuanze(goods_id, str);
    }

    /**
     * Price sent to checkout: the base price, or the variant price from the last successful
     * xuanze.
     */
    private String pricess;
    /**
     * Shows MyDialog and posts goodsId and the joined attribute names. The callbacks only record
     * the response or the error, and parsing happens in onFinished.
     */
    private void xuanze(String goods_id, String str) {
        MyDialog.showDiaLog(context);
        RequestParams params = new RequestParams(NameSpace.GOODS_PROPERTIES_BYNAME);
        params.addBodyParameter("goodsId",goods_id);
        params.addBodyParameter("attrname",str);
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
                // A non-null network result replaces any cached body.
                if(result!=null){
                    response = result;
                }
            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                // Marks the request as failed so onFinished skips parsing, closes the progress
                // dialog and shows the server-busy message.
                hasError = true;
                MyDialog.closeDialog();
                Toast.makeText(context,StringUtils.FAN_MANG,Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onCancelled(CancelledException cex) {

            }

            // Expects an object with status and msg whose data is itself a JSON string, parsed a
            // second time. Only status "1" updates pricess, kuncun and their labels, while other
            // statuses just close the dialog.
            @Override
            public void onFinished() {
                if(!hasError){
                    if(response!=null){
                        Log.i("000000000000",response);
                        JSONObject jsonObject = null;
                        try {
                            jsonObject = new JSONObject(response);
                            String status = jsonObject.getString("status");
                            jsonObject.getString("msg");
                            if(status.equals("1")){
                                JSONObject object = new JSONObject(jsonObject.getString("data"));
                                pricess = object.getString("price");
                                tv_show.setText("￥"+pricess);
                                kuncun = Integer.parseInt(object.getString("stock"));
                                tv_ku_cun.setText("库存"+kuncun);
                            }
                            MyDialog.closeDialog();
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        });
    }

    /**
     * Required by DialogInterface.OnKeyListener; it is not registered here and declines every key.
     * The back key is handled by the anonymous listener in onCreateView.
     */
    @Override
    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
        return false;
    }

    /**
     * Holds the selected value of one attribute group, with an empty string meaning none.
     */
    public static class XuanShu implements Serializable {
        private boolean checked;
        private String string;

        public boolean isChecked() {
            return checked;
        }

        public void setChecked(boolean checked) {
            this.checked = checked;
        }

        public XuanShu(String string) {
            this.string = string;
        }

        public void setString(String string) {
            this.string = string;
        }

        public String getString() {
            return string;
        }
    }
}
