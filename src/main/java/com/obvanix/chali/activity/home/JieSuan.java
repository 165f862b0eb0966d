/*
 * Runs the checkout screen. The "key" intent extra picks one of three paths: 1 buys a single item
 * from its detail page, 2 is a panic buy, and anything else checks out the shopping cart. The
 * matching load request fills the shared list of item maps and hands it to JieSuanAdapter. jieSuan
 * then turns that list, together with the fields sa, minus, jian and the points checkbox, into the
 * payable amount zhifu and the postage flag. On submit, pay2 or pay sends the order and opens
 * FuKuan for online payment or CGZFActivity for cash on delivery. setView must run before
 * initView, and jieSuan must run after each load and after each change of coupon or points, so
 * that zhifu and postage stay current before submission.
 */
package com.obvanix.chali.activity.home;

import android.app.AlertDialog;
import com.obvanix.chali.utils.NameSpace;
import android.content.Intent;
import android.support.v4.content.ContextCompat;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.obvanix.chali.BaseActivity;
import com.obvanix.chali.R;
import com.obvanix.chali.activity.my.MyDiZhiActivity;
import com.obvanix.chali.activity.my.MyQuanActivity;
import com.obvanix.chali.activity.my.NewDiZhiActivity;
import com.obvanix.chali.activity.shopping.CGZFActivity;
import com.obvanix.chali.adapter.shopping.JieSuanAdapter;
import com.obvanix.chali.utils.HtmlPop;
import com.obvanix.chali.utils.MyDialog;
import com.obvanix.chali.utils.StringUtils;
import com.obvanix.chali.view.NoListview;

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

/**
 * Implements JieSuanAdapter.FaPiao so the adapter can call fapiao for each row; that is how
 * invoice titles typed in the list reach stringList, which the submit methods read.
 */
public class JieSuan extends BaseActivity implements View.OnClickListener, JieSuanAdapter.FaPiao {

    private ImageView iv_left;
    private ImageView iv_right;
    private TextView tv_right;
    private TextView tv_title;
    private TextView tv_ti_jiao;
    private TextView tv_zhi_fu;
    private TextView tv_you_hui;
    private TextView tv_man_jia;
    private TextView tv_name, tv_phone, tv_di_zhi;
    private LinearLayout ll_you_hui, ll_zhi_fu, ll_di_zhi, ll_man_jian, ll_ji_fen, ll_bao_you;
    private NoListview nlv_show;
    private EditText ed_liu_yan;
    private TextView tv_shi_fu;
    private TextView tv_jian;
    /**
     * Holds one map of string fields per line item. Each load replaces it rather than appending to
     * it. jieSuan and pay parse "jifen", "postage", "vip" and "count" with Double.valueOf and
     * Integer.valueOf, so those keys must hold numeric strings.
     */
    private List<Map<String, String>> list = new ArrayList<Map<String, String>>();
    private JieSuanAdapter adapter;
    private CheckBox check_ji_fen;
    private TextView tv_ji_fen;
    /**
     * sa is the free-shipping threshold as sent by the server; at "0", jieSuan never grants free
     * shipping. addrId comes from the load response or from the address picker, and is sent with
     * the order.
     */
    private String sa = "0", addrId;
    /**
     * Holds the full-reduction amount. When the server lists several tiers, the last entry in the
     * "full" array wins.
     */
    private String minus = "0";
    /**
     * Holds the gross total of vip price times count, set by jieSuan. It is passed to
     * MyQuanActivity when a coupon is picked.
     */
    private double jia = 0.0;
    /**
     * Holds the coupon discount returned by the coupon picker; 0.0 means no coupon. jieSuan
     * subtracts it, pay2 sends it whole and pay splits it across rows.
     */
    private double jian = 0.0;
    /**
     * Holds the id of the picked coupon; it stays empty until a coupon result arrives and is sent
     * as "kid".
     */
    private String kid = "";
    /**
     * Holds the payable amount computed by jieSuan; it is sent as "total" and passed to FuKuan.
     */
    private double zhifu = 0.0;
    /**
     * Set to 0 by jieSuan when free shipping applies, otherwise to the summed postage. The submit
     * methods send carriage "0" for each row when it is 0.
     */
    double postage = 0.0;
    /**
     * Set to 1 by getCOD only while every row has COD "1". getDialog shows the cash-on-delivery
     * option only when it is 1.
     */
    private int cod = 0;
    /**
     * Holds the chosen payment mode, sent as "mode": 0 for online, 1 for cash on delivery. After a
     * successful submit it decides which screen opens next.
     */
    private int type = 0;
    private TextView tv_bao_you;
    private TextView tv_bao_you_money;
    private String shopcarId;
    /**
     * Holds invoice titles indexed by row position. It is created lazily by fapiao, and pay and
     * pay2 read it by row index.
     */
    private ArrayList<Object> stringList;
    String propertiesName, count, goodsId, price, thumbnail, name;
    /**
     * Set to 1 for a direct buy, 2 for a panic buy, and any other value for the cart. It picks
     * both the load method and the submit method.
     */
    private int key;

    @Override
    protected void setView() {
        setContentView(R.layout.activity_jie_suan);
        key = getIntent().getIntExtra("key", 0);
        if (key == 1 || key == 2) {
            propertiesName = getIntent().getStringExtra("propertiesName");
            count = getIntent().getStringExtra("count");
            goodsId = getIntent().getStringExtra("goodsId");
            price = getIntent().getStringExtra("price");
            thumbnail = getIntent().getStringExtra("thumbnail");
            name = getIntent().getStringExtra("name");
        } else {
            shopcarId = getIntent().getStringExtra("shopcarId");
        }
    }

    @Override
    protected void initView() {
        iv_left = (ImageView) findViewById(R.id.iv_left);
        iv_right = (ImageView) findViewById(R.id.iv_right);
        tv_right = (TextView) findViewById(R.id.tv_right);
        tv_title = (TextView) findViewById(R.id.tv_title);
        tv_title.setText("结算中心");
        tv_ti_jiao = (TextView) findViewById(R.id.tv_ti_jiao);
        tv_zhi_fu = (TextView) findViewById(R.id.tv_zhi_fu);
        tv_you_hui = (TextView) findViewById(R.id.tv_you_hui);
        tv_man_jia = (TextView) findViewById(R.id.tv_man_jia);
        tv_jian = (TextView) findViewById(R.id.tv_jian);
        tv_bao_you = (TextView) findViewById(R.id.tv_bao_you);
        tv_ji_fen = (TextView) findViewById(R.id.tv_ji_fen);
        tv_shi_fu = (TextView) findViewById(R.id.tv_shi_fu);
        tv_bao_you_money = (TextView) findViewById(R.id.tv_bao_you_money);
        check_ji_fen = (CheckBox) findViewById(R.id.check_ji_fen);
        ed_liu_yan = (EditText) findViewById(R.id.ed_liu_yan);
        nlv_show = (NoListview) findViewById(R.id.nlv_show);
        tv_name = (TextView) findViewById(R.id.tv_name);
        tv_phone = (TextView) findViewById(R.id.tv_phone);
        tv_di_zhi = (TextView) findViewById(R.id.tv_di_zhi);
        ll_di_zhi = (LinearLayout) findViewById(R.id.ll_di_zhi);
        ll_zhi_fu = (LinearLayout) findViewById(R.id.ll_zhi_fu);
        ll_you_hui = (LinearLayout) findViewById(R.id.ll_you_hui);
        ll_ji_fen = (LinearLayout) findViewById(R.id.ll_ji_fen);
        ll_man_jian = (LinearLayout) findViewById(R.id.ll_man_jian);
        ll_bao_you = (LinearLayout) findViewById(R.id.ll_bao_you);
        MyDialog.showDiaLog(this);
        if (key == 1) {
            wangluo2();//详情页直接购买
        } else if (key == 2) {
            wangluo3();//抢购
        } else {
            wangluo();//购物车购买
        }
    }

    /**
     * Loads a panic-buy preview. Unlike the other loads, the address and item sit at the top level
     * of the response under "addr" and "qianggou". The single row gets jifen and postage "0", so
     * points and shipping add nothing. It also gets qianggou "1", which blocks the coupon picker.
     */
    private void wangluo3() {
        // Resets cod so the cash-on-delivery option stays hidden for panic buys; getCOD is not
        // called on this path.
        cod = 0;
        RequestParams params = new RequestParams(NameSpace.PANIC_BUY);
        params.setCacheMaxAge(1000 * 60);//这样设置就可以缓存数据了：60秒缓存
        params.addBodyParameter("phone", StringUtils.getPhone(JieSuan.this));
        params.addBodyParameter("token", StringUtils.getToken(JieSuan.this));
        params.addBodyParameter("goodsId", goodsId);
        params.addBodyParameter("count", count);
        params.addBodyParameter("properties", propertiesName);
        // Same callback pattern as the other requests. onCache stores any cached body and returns
        // false, so the network request still runs, and a successful result then replaces the
        // stored body. onFinished parses whichever body it ends up holding, and only when onError
        // has not fired.
        x.http().post(params, new Callback.CacheCallback<String>() {
            private String response = null;
            private boolean hasError = false;

            @Override
            public boolean onCache(String result) {  //有缓存就先显示 进行一次请求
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
                hasError = true;
                Toast.makeText(JieSuan.this, "服务器繁忙，请稍后重试", Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onCancelled(CancelledException cex) {

            }

            @Override
            public void onFinished() {
                if (!hasError) {
                    if (response != null) {
                        Log.i("000000000", response);
                        try {
                            // The fresh list means a reload never appends to old rows. If status
                            // is not "1", the list stays empty and the screen shows zero totals.
                            list = new ArrayList<Map<String, String>>();
                            JSONObject jsonObject = new JSONObject(response);
                            String status = jsonObject.getString("status");
                            String addrStatus = jsonObject.getString("addrStatus");
                            if (status.equals("1")) {
                                // An addrStatus of "0" means no address is on file. The user is
                                // sent to create one, this screen finishes with RESULT_OK, and the
                                // rest of the parse is skipped.
                                if (addrStatus.equals("0")) {
                                    Toast.makeText(JieSuan.this, "请填写收货地址", Toast.LENGTH_SHORT).show();
                                    startActivityForResult(new Intent(JieSuan.this, NewDiZhiActivity.class)
                                            .putExtra("status", "0"), 1);
                                    MyDialog.closeDialog();
                                    setResult(RESULT_OK);
                                    finish();
                                    return;
                                } else {

                                    JSONObject addr = new JSONObject(jsonObject.getString("addr"));
                                    addrId = addr.getString("addrId");
                                    tv_name.setText("收货人：" + addr.getString("name"));
                                    tv_phone.setText(addr.getString("phone"));
                                    tv_di_zhi.setText(addr.getString("area") + addr.getString("addr"));

                                }
                                minus = "0";
                                ll_man_jian.setVisibility(View.GONE);
                                JSONObject object = new JSONObject(jsonObject.getString("qianggou"));
                                Map<String, String> map = new HashMap<String, String>();
                                map.put("number", object.getString("number"));
                                map.put("thumbnail", object.getString("thumbnail"));
                                map.put("originalPrice", object.getString("originalPrice"));
                                map.put("goodsId", object.getString("goodsId"));
                                map.put("price", object.getString("price"));
                                map.put("name", object.getString("name"));
                                map.put("state", object.getString("state"));
                                map.put("invoice", object.getString("invoice"));
                                map.put("stock", object.getString("stock"));
                                String integralGive = object.getString("integralGive");
                                // Android's JSONObject.getString returns the text "null" for a
                                // JSON null. Normalising that, or an empty value, to "0" keeps
                                // integralGive numeric for the order payload.
                                if (integralGive == null || integralGive.equals("null") || integralGive.equals(""))
                                    integralGive = "0";
                                map.put("integralGive", integralGive);
                                map.put("vip", object.getString("vip"));
                                map.put("ifBack", object.getString("ifBack"));
                                map.put("jifen", "0");
                                map.put("postage", "0");
                                // The coupon click handler scans for this "1" flag and refuses to
                                // open the coupon picker.
                                map.put("qianggou", "1");
                                // The count comes from the intent, not from the response, so
                                // jieSuan multiplies the server's vip price by the quantity the
                                // caller chose.
                                map.put("count", count);
                                list.add(map);

                            }
                            // The adapter is rebuilt and registered for invoice callbacks before
                            // the totals are computed.
                            adapter = new JieSuanAdapter(list, JieSuan.this);
                            nlv_show.setAdapter(adapter);
                            adapter.setFaPiao(JieSuan.this);
                            // Passing "0" for both sa and minus means no free-shipping threshold
                            // and no full reduction for panic buys.
                            jieSuan(list, "0", "0", false);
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
     * Loads a direct-buy preview. The response's data object carries addrStatus, addr, sa, and a
     * nested data object for the item. The row map mixes item fields from the intent (thumbnail,
     * goodsId, count, price, name, propertiesName) with server fields such as vip, postage, jifen
     * and COD.
     */
    private void wangluo2() {
        RequestParams params = new RequestParams(NameSpace.AT_ONCE_BUY);
        params.setCacheMaxAge(1000 * 60);//这样设置就可以缓存数据了：60秒缓存
        params.addBodyParameter("phone", StringUtils.getPhone(JieSuan.this));
        params.addBodyParameter("token", StringUtils.getToken(JieSuan.this));
        params.addBodyParameter("goodsId", goodsId);
        params.addBodyParameter("propertiesName", propertiesName);
        params.addBodyParameter("count", count);
        params.addBodyParameter("price", price);
        x.http().post(params, new Callback.CacheCallback<String>() {
            private boolean hasError = false;
            private String response = null;

            @Override
            public boolean onCache(String result) {  //有缓存就先显示 进行一次请求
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
                Toast.makeText(JieSuan.this, "服务器繁忙，请稍后重试", Toast.LENGTH_SHORT).show();

            }

            @Override
            public void onCancelled(CancelledException cex) {

            }

            @Override
            public void onFinished() {
                if (!hasError) {
                    if (response != null) {
                        Log.i("000000000000", response);
                        try {
                            list = new ArrayList<Map<String, String>>();
                            JSONObject jsonObject = new JSONObject(response);
                            String status = jsonObject.getString("status");
                            String msg = jsonObject.getString("msg");
                            if (status.equals("1")) {
                                JSONObject object = new JSONObject(jsonObject.getString("data"));
                                if (object.getString("addrStatus").equals("0")) {
                                    Toast.makeText(JieSuan.this, "请填写收货地址", Toast.LENGTH_SHORT).show();
                                    startActivityForResult(new Intent(JieSuan.this, NewDiZhiActivity.class)
                                            .putExtra("status", "0"), 1);
                                    MyDialog.closeDialog();
                                    setResult(RESULT_OK);
                                    finish();
                                    return;
                                } else {

                                    JSONObject addr = new JSONObject(object.getString("addr"));
                                    addrId = addr.getString("addrId");
                                    tv_name.setText("收货人：" + addr.getString("name"));
                                    tv_phone.setText(addr.getString("phone"));
                                    tv_di_zhi.setText(addr.getString("area") + addr.getString("addr"));
                                }

                                JSONObject json = new JSONObject(object.getString("data"));
                                Map<String, String> map = new HashMap<String, String>();
                                map.put("thumbnail", thumbnail);
                                map.put("goodsId", goodsId);
                                map.put("count", count);
                                // isNull is true for both a missing key and a JSON null, so jifen
                                // falls back to "0" and jieSuan can parse it.
                                if (json.isNull("jifen")) {
                                    map.put("jifen", "0");
                                } else {
                                    map.put("jifen", json.getString("jifen"));
                                }
                                map.put("invoice", json.getString("invoice"));
                                map.put("COD", json.getString("COD"));
                                map.put("propertiesName", propertiesName);
                                map.put("ifBack", json.getString("ifBack"));
                                map.put("price", price);
                                map.put("name", name);
                                String integralGive = json.getString("integralGive");
                                if (integralGive == null || integralGive.equals("null") || integralGive.equals(""))
                                    integralGive = "0";
                                map.put("integralGive", integralGive);
                                map.put("postage", json.getString("postage"));
                                map.put("vip", json.getString("vip"));
                                map.put("qianggou", "0");

                                // Each entry of "full" overwrites minus and the label, so the last
                                // tier wins. For example, full [{minus:5},{minus:10}] leaves minus
                                // "10" and shows "-￥10". The item's "manjian" is also copied into
                                // the row.
                                if (json.isNull("full")) {
                                    minus = "0";
                                    ll_man_jian.setVisibility(View.GONE);
                                } else {
                                    JSONArray full = new JSONArray(json
                                            .getString("full"));
                                    if (full.length() != 0) {
                                        for (int i = 0; i < full.length(); i++) {
                                            JSONObject jsons = new JSONObject(full
                                                    .getString(i));
                                            minus = jsons.getString("minus");
                                            tv_man_jia.setText("-￥" + minus);
                                            map.put("manjian", json.getString("manjian"));
                                        }
                                    } else {
                                        minus = "0";
                                        ll_man_jian.setVisibility(View.GONE);
                                    }
                                }
                                list.add(map);

                                // getCOD runs after the row is added, so it judges this item's COD
                                // flag. sa is read next, ahead of the jieSuan call below.
                                getCOD(list);
                                sa = object.getString("sa");
                            } else if (status.equals("-1") || status.equals("-2")) {
                                StringUtils.setLoggedIn(JieSuan.this, false);
                                Toast.makeText(JieSuan.this, msg, Toast.LENGTH_SHORT).show();
                            } else {
                                Toast.makeText(JieSuan.this, msg, Toast.LENGTH_SHORT).show();
                            }
                            // This block runs for every status, so a failed load still gets an
                            // empty adapter and zero totals.
                            adapter = new JieSuanAdapter(list, JieSuan.this);
                            nlv_show.setAdapter(adapter);
                            adapter.setFaPiao(JieSuan.this);
                            jieSuan(list, sa, minus, check_ji_fen.isChecked());
                            MyDialog.closeDialog();
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        });
    }

    @Override
    protected void initData() {
    }

    @Override
    protected void initLister() {
        iv_left.setOnClickListener(this);
        tv_ti_jiao.setOnClickListener(this);
        ll_di_zhi.setOnClickListener(this);
        ll_zhi_fu.setOnClickListener(this);
        ll_you_hui.setOnClickListener(this);
        ll_man_jian.setOnClickListener(this);
        check_ji_fen.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // Request code 1 routes the picked address to onActivityResult, which updates the
            // labels and addrId.
            case R.id.ll_di_zhi:
                startActivityForResult(new Intent(this, MyDiZhiActivity.class)
                        .putExtra("key", 1), 1);
                break;
            case R.id.ll_zhi_fu:
                getDialog();
                break;
            case R.id.ll_you_hui:
                // Refuses to open the coupon picker when any row is a panic-buy row. Otherwise it
                // passes jia, the gross total, and waits for request code 2.
                for (int i = 0; i < list.size(); i++) {
                    if (list.get(i).get("qianggou").equals("1")) {
                        Toast.makeText(JieSuan.this, "抢购商品不支持优惠券", Toast.LENGTH_SHORT).show();
                        return;
                    }
                }
                startActivityForResult(new Intent(this, MyQuanActivity.class)
                        .putExtra("jia", jia).putExtra("key", 1), 2);
                break;
            case R.id.check_ji_fen:
                // Recomputes the totals, because jieSuan subtracts points only while the box is
                // checked.
                jieSuan(list, sa, minus, check_ji_fen.isChecked());
                break;
            case R.id.ll_man_jian:
                new HtmlPop(NameSpace.GET_FULL, this).show(
                        getSupportFragmentManager(), "activity_jie_suan");
                break;
            case R.id.tv_ti_jiao:
                // With no rows there is nothing to submit, so the click is ignored and no dialog
                // is shown.
                if (list.size() == 0) { //没有可结算的商品
                    break;
                }
                // This dialog is closed by the submit callback, on success, on a server error
                // status, or on onError.
                MyDialog.showDiaLog(JieSuan.this);

                if (key == 1 || key == 2) {
                    pay2();
                } else {
                    pay();
                }

                break;
            case R.id.iv_left:
                setResult(RESULT_OK);
                finish();
                break;
        }
    }

    /**
     * Builds a two-option payment dialog. Online payment is always offered; cash on delivery is
     * shown only when cod is 1. Tapping an option sets type and the label, then cancels the
     * dialog.
     */
    private void getDialog() {
        AlertDialog dlg = new AlertDialog.Builder(JieSuan.this).create();
        dlg.show();
        Window window = dlg.getWindow();
        // 设置窗口里的内容
        window.setContentView(R.layout.dialog_social_main);
        TextView tv_online = (TextView) window.findViewById(R.id.tv_content1);
        tv_online.setText("在线支付");
        tv_online.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                tv_zhi_fu.setText("在线支付");
                type = 0;
                dlg.cancel();
            }
        });
        TextView tv_cod = (TextView) window.findViewById(R.id.tv_content2);
        if (cod == 1) {
            tv_cod.setVisibility(View.VISIBLE);
        } else {
            tv_cod.setVisibility(View.GONE);
        }

        tv_cod.setText("货到付款");
        tv_cod.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                tv_zhi_fu.setText("货到付款");
                type = 1;
                dlg.cancel();
            }
        });
    }

    /**
     * Submits a direct buy or panic buy, building a single goods object from the intent fields and
     * the first row. The goods parameter is that one object's JSON text, not an array. jian is
     * sent whole as kuponki, and minus as manjian.
     */
    private void pay2() {
        JSONArray array = new JSONArray();
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("count", count);
            jsonObject.put("goodsId", goodsId);
            jsonObject.put("price", price);
            jsonObject.put("properties", propertiesName);
            // When jieSuan has granted free shipping, postage is 0 and carriage is sent as "0";
            // otherwise the row's own postage is sent.
            if (postage == 0) {
                jsonObject.put("carriage", "0");
            } else {
                jsonObject.put("carriage", list.get(0).get("postage"));
            }
            jsonObject.put("img", thumbnail);
            jsonObject.put("gain", list.get(0).get("integralGive"));
            jsonObject.put("goodName", name);
            // Reads the first invoice title, which fapiao fills when the adapter binds row 0.
            jsonObject.put("fapiao", stringList.get(0));
            jsonObject.put("vip", "" + StringUtils.getDouble(Double.valueOf(list.get(0).get("vip"))));
            jsonObject.put("manjian", minus);
            // Points are sent as dikou only while the box is checked, matching what jieSuan
            // subtracted from zhifu.
            if (check_ji_fen.isChecked()) {
                jsonObject.put("dikou", "" + StringUtils.getDouble(Double.parseDouble(list.get(0).get("jifen"))));

            } else {
                jsonObject.put("dikou", "0");
            }
            jsonObject.put("kuponki", String.valueOf(jian));
            array.put(jsonObject);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        RequestParams params = new RequestParams(NameSpace.AT_ONCE_BALANCE);
        params.setCacheMaxAge(1000 * 60);//这样设置就可以缓存数据了：60秒缓存
        params.addBodyParameter("phone", StringUtils.getPhone(JieSuan.this));
        params.addBodyParameter("token", StringUtils.getToken(JieSuan.this));
        params.addBodyParameter("desces", ed_liu_yan.getText().toString());
        params.addBodyParameter("addrId", addrId);
        params.addBodyParameter("kid", kid);
        params.addBodyParameter("mode", "" + type);
        params.addBodyParameter("total", "" + zhifu);
        // The total sent is zhifu, the last amount jieSuan computed, so it reflects the latest
        // coupon, points and shipping state.
        params.addBodyParameter("goods", jsonObject.toString());
        x.http().post(params, new Callback.CacheCallback<String>() {
            private boolean hasError = false;
            private String response = null;

            @Override
            public boolean onCache(String result) {  //有缓存就先显示 进行一次请求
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
                hasError = true;
                Toast.makeText(JieSuan.this, "服务器繁忙，请稍后重试", Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onCancelled(CancelledException cex) {

            }

            @Override
            public void onFinished() {
                if (!hasError) {
                    if (response != null) {
                        Log.i("00000000000", response);
                        try {
                            JSONObject jsonObject = new JSONObject(response);
                            String status = jsonObject.getString("status");
                            String msg = jsonObject.getString("msg");
                            // On success with online payment, FuKuan opens with the order number
                            // and amount; with cash on delivery, CGZFActivity opens instead.
                            // Either way this screen finishes with RESULT_OK.
                            if (status.equals("1")) {
                                if (type == 0) {
                                    startActivityForResult(new Intent(JieSuan.this, FuKuan.class)
                                            .putExtra("orderNumber", jsonObject.getString("orderNumber"))
                                            .putExtra("zhifu", "" + zhifu), 1);
                                } else {
                                    startActivity(new Intent(JieSuan.this, CGZFActivity.class));
                                }
                                setResult(RESULT_OK);
                                finish();
                            } else if (status.equals("-1") || status.equals("-2")) {
                                StringUtils.setLoggedIn(JieSuan.this, false);
                                Toast.makeText(JieSuan.this, msg, Toast.LENGTH_SHORT).show();
                            } else {
                                Toast.makeText(JieSuan.this, msg, Toast.LENGTH_SHORT).show();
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
     * Submits a cart order as a JSON array with one object per row, sent along with shopcarId. The
     * first loop computes each row's gross (vip times count) and their sum, so the coupon can be
     * split in proportion to each row.
     */
    private void pay() {
        List<Double> doublelist = new ArrayList<Double>();
        double zongJia = 0.0;
        JSONArray array = new JSONArray();
        for (int i = 0; i < list.size(); i++) {
            double vip = Double.valueOf(list.get(i).get("vip"));
            // The local count and jia hide the fields of the same names; the field jia is left
            // unchanged here.
            int count = Integer.valueOf(list.get(i).get("count"));
            double jia = vip * count;
            zongJia += jia;
            doublelist.add(jia);
        }
        try {
            for (int i = 0; i < list.size(); i++) {

                JSONObject jsonObject = new JSONObject();
                jsonObject.put("count", list.get(i).get("count"));
                jsonObject.put("goodsId", list.get(i).get("goodsId"));
                jsonObject.put("price", list.get(i).get("price"));
                jsonObject.put("properties", list.get(i).get("propertiesName"));
                // Carriage follows the same rule as in pay2: "0" for each row once free shipping
                // applies, otherwise the row's own postage.
                if (postage == 0) {
                    jsonObject.put("carriage", "0");
                } else {
                    jsonObject.put("carriage", list.get(i).get("postage"));
                }
                jsonObject.put("img", list.get(i).get("thumbnail"));
                jsonObject.put("gain", list.get(i).get("integralGive"));
                jsonObject.put("goodName", list.get(i).get("name"));
                // Row i's invoice title is taken by the same index the adapter used when it called
                // fapiao.
                jsonObject.put("fapiao", stringList.get(i));
                jsonObject.put("vip", StringUtils.getDouble(Double.valueOf(list.get(i).get("vip"))) + "");
                // Unlike pay2, manjian here is each row's own server value, not the shared minus.
                jsonObject.put("manjian", StringUtils.getDouble(Double.valueOf(list.get(i).get("manjian"))) + "");

                if (check_ji_fen.isChecked()) {
                    jsonObject.put("dikou", StringUtils.getDouble(Double.parseDouble(list.get(i).get("jifen"))) + "");

                } else {
                    jsonObject.put("dikou", "0");
                }
                // Splits the coupon by gross share. For example, rows of 60 and 40 with a coupon
                // of 10 give kuponki 6 and 4.
                jsonObject.put("kuponki", StringUtils.getDouble((doublelist.get(i) / zongJia) * jian) + "");
                array.put(jsonObject);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        RequestParams params = new RequestParams(NameSpace.MAKE_ORDER_BYCAR);
        params.setCacheMaxAge(1000 * 60);//这样设置就可以缓存数据了：60秒缓存
        params.addBodyParameter("phone", StringUtils.getPhone(JieSuan.this));
        params.addBodyParameter("token", StringUtils.getToken(JieSuan.this));
        params.addBodyParameter("desces", ed_liu_yan.getText().toString());
        params.addBodyParameter("kid", kid);
        // Goods go as the array text, one element per row, in list order.
        params.addBodyParameter("goods", array.toString());
        params.addBodyParameter("addrId", addrId);
        params.addBodyParameter("shopcarId", shopcarId);
        params.addBodyParameter("total", zhifu + "");
        params.addBodyParameter("mode", "" + type);
        Log.i("fgggggggg", "paydsaf:" + array.toString());
        x.http().post(params, new Callback.CacheCallback<String>() {
            private boolean hasError = false;
            private String response = null;

            @Override
            public boolean onCache(String result) {  //有缓存就先显示 进行一次请求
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
                hasError = true;
                Toast.makeText(JieSuan.this, "服务器繁忙，请稍后重试", Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onCancelled(CancelledException cex) {

            }

            @Override
            public void onFinished() {
                if (!hasError) {
                    if (response != null) {
                        Log.i("00000000000", response);
                        try {
                            JSONObject jsonObject = new JSONObject(response);
                            String status = jsonObject.getString("status");
                            String msg = jsonObject.getString("msg");
                            if (status.equals("1")) {
                                if (type == 0) {

                                    startActivityForResult(new Intent(JieSuan.this, FuKuan.class)
                                            .putExtra("orderNumber", jsonObject.getString("orderNumber"))
                                            .putExtra("zhifu", "" + zhifu), 1);
                                } else {
                                    startActivity(new Intent(JieSuan.this, CGZFActivity.class));
                                }
                                setResult(RESULT_OK);
                                finish();
                            } else if (status.equals("-1") || status.equals("-2")) {
                                StringUtils.setLoggedIn(JieSuan.this, false);
                                Toast.makeText(JieSuan.this, msg, Toast.LENGTH_SHORT).show();
                            } else {
                                Toast.makeText(JieSuan.this, msg, Toast.LENGTH_SHORT).show();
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

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Any key press records RESULT_OK before the default handling, so leaving with the back
        // key reports OK to the caller.
        setResult(RESULT_OK);
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case 1:
                    // The name is shown as returned, without the "收货人：" prefix that the load
                    // methods add.
                    tv_name.setText(data.getStringExtra("name"));
                    tv_phone.setText(data.getStringExtra("phone"));
                    tv_di_zhi.setText(data.getStringExtra("dizhi"));
                    addrId = data.getStringExtra("addrId");
                    break;
                case 2:
                    // A missing jian extra defaults to 0.0, which is treated as no coupon.
                    jian = data.getDoubleExtra("jian", 0.0);
                    kid = data.getStringExtra("kid");
                    // A zero discount shows "不使用优惠券" in black; otherwise the discount shows in
                    // red. Either way the totals are recomputed so zhifu includes the new coupon.
                    if (jian == 0.0) {
                        tv_you_hui.setText("不使用优惠券");
                        tv_you_hui.setTextColor(ContextCompat.getColor(JieSuan.this, R.color.black));
                    } else {
                        tv_you_hui.setTextColor(ContextCompat.getColor(JieSuan.this, R.color.red));
                        tv_you_hui.setText("-￥" + jian);
                    }
                    jieSuan(list, sa, minus, check_ji_fen.isChecked());
                    break;

            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Loads the cart preview. The response's data object carries addrStatus, addr, sa, "full", and
     * a data array with one object per cart row. Each row keeps server values, including its own
     * qianggou, manjian and COD flags.
     */
    private void wangluo() {
        RequestParams params = new RequestParams(NameSpace.BEFOR_GENERATE_ORDER);
        params.setCacheMaxAge(1000 * 60);//这样设置就可以缓存数据了：60秒缓存
        params.addBodyParameter("phone", StringUtils.getPhone(JieSuan.this));
        params.addBodyParameter("token", StringUtils.getToken(JieSuan.this));
        params.addBodyParameter("shopcarId", shopcarId);
        x.http().post(params, new Callback.CacheCallback<String>() {
            private String response = null;
            private boolean hasError = false;

            @Override
            public boolean onCache(String result) {  //有缓存就先显示 进行一次请求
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
                hasError = true;
                Toast.makeText(JieSuan.this, "服务器繁忙，请稍后重试", Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onCancelled(CancelledException cex) {

            }

            @Override
            public void onFinished() {
                if (!hasError) {
                    if (response != null) {
                        Log.i("000000000", response);
                        try {
                            list = new ArrayList<Map<String, String>>();
                            JSONObject jsonObject = new JSONObject(response);
                            String status = jsonObject.getString("status");
                            String msg = jsonObject.getString("msg");
                            if (status.equals("1")) {
                                JSONObject object = new JSONObject(jsonObject.getString("data"));
                                if (object.getString("addrStatus").equals("0")) {
                                    Toast.makeText(JieSuan.this, "请填写收货地址", Toast.LENGTH_SHORT).show();
                                    startActivityForResult(new Intent(JieSuan.this, NewDiZhiActivity.class)
                                            .putExtra("status", "0"), 1);
                                    MyDialog.closeDialog();
                                    setResult(RESULT_OK);
                                    finish();
                                    return;
                                } else {

                                    JSONObject addr = new JSONObject(object.getString("addr"));
                                    addrId = addr.getString("addrId");
                                    tv_name.setText("收货人：" + addr.getString("name"));
                                    tv_phone.setText(addr.getString("phone"));
                                    tv_di_zhi.setText(addr.getString("area") + addr.getString("addr"));
                                }
                                // Every element becomes one row map, in server order; pay later
                                // sends rows in this same order.
                                JSONArray array = new JSONArray(object.getString("data"));
                                for (int i = 0; i < array.length(); i++) {
                                    Map<String, String> map = new HashMap<String, String>();
                                    JSONObject json = new JSONObject(array.getString(i));
                                    map.put("mostFrequency", json.getString("mostFrequency"));
                                    map.put("thumbnail", json.getString("thumbnail"));
                                    map.put("goodsId", json.getString("goodsId"));
                                    map.put("count", json.getString("count"));
                                    map.put("manjian", json.getString("manjian"));
                                    map.put("subtitle", json.getString("subtitle"));
                                    // A missing or null jifen becomes "0" so jieSuan's sum can
                                    // parse it.
                                    if (json.isNull("jifen")) {
                                        map.put("jifen", "0");
                                    } else {
                                        map.put("jifen", json.getString("jifen"));
                                    }
                                    map.put("invoice", json.getString("invoice"));
                                    map.put("COD", json.getString("COD"));
                                    map.put("leastFrequency",
                                            json.getString("leastFrequency"));
                                    map.put("propertiesName",
                                            json.getString("propertiesName"));
                                    map.put("ifBack", json.getString("ifBack"));
                                    map.put("price", json.getString("price"));
                                    map.put("name", json.getString("name"));
                                    // The server's qianggou flag decides whether the coupon click
                                    // is refused for this cart.
                                    map.put("qianggou", json.getString("qianggou"));
                                    String integralGive = json.getString("integralGive");
                                    if (integralGive == null || integralGive.equals("null") || integralGive.equals(""))
                                        integralGive = "0";
                                    map.put("integralGive", integralGive);
                                    map.put("mostsFrequency",
                                            json.getString("mostsFrequency"));
                                    map.put("postage", json.getString("postage"));
                                    map.put("vip", json.getString("vip"));
                                    list.add(map);
                                }
                                getCOD(list);
                                sa = object.getString("sa");

                                // Uses the same last-tier-wins rule as in wangluo2, but reads
                                // "full" from the outer data object.
                                if (object.isNull("full")) {
                                    minus = "0";
                                    ll_man_jian.setVisibility(View.GONE);
                                } else {
                                    JSONArray full = new JSONArray(object
                                            .getString("full"));
                                    if (full.length() != 0) {
                                        for (int i = 0; i < full.length(); i++) {
                                            JSONObject json = new JSONObject(full
                                                    .getString(i));
                                            minus = json.getString("minus");
                                            tv_man_jia.setText("-￥" + minus);
                                        }
                                    } else {
                                        minus = "0";
                                        ll_man_jian.setVisibility(View.GONE);
                                    }
                                }
                            } else if (status.equals("-1") || status.equals("-2")) {
                                StringUtils.setLoggedIn(JieSuan.this, false);
                                Toast.makeText(JieSuan.this, msg, Toast.LENGTH_SHORT).show();
                            } else {
                                Toast.makeText(JieSuan.this, msg, Toast.LENGTH_SHORT).show();
                            }
                            adapter = new JieSuanAdapter(list, JieSuan.this);
                            nlv_show.setAdapter(adapter);
                            adapter.setFaPiao(JieSuan.this);
                            jieSuan(list, sa, minus, check_ji_fen.isChecked());
                            MyDialog.closeDialog();
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        });
    }

    private void getCOD(List<Map<String, String>> list) {
        // 只有全部商品都支持货到付款时才可选货到付款
        for (int i = 0; i < list.size(); i++) {
            // The loop returns at the first row whose COD is not "1". For example, flags
            // ["1","0","1"] set cod to 1 and then 0, then return.
            if (list.get(i).get("COD").equals("1")) {
                cod = 1;
            } else {
                cod = 0;
                return;
            }
        }
    }

    /**
     * Works out the payable amount. It sums points value, postage and gross (vip times count) over
     * all rows, then subtracts the full reduction, the coupon, and the points if checked. Shipping
     * is free when the reduced total reaches a non-zero threshold. For example, vip 50 with count
     * 2 gives 100; minus 10, coupon 5 and checked points 3 leave 82. With sa 80, shipping is free
     * and zhifu is 82; with sa 99, zhifu is 82 plus postage.
     */
    private void jieSuan(List<Map<String, String>> list, String sa, String minus, boolean checked) {
        double baoYou = Double.valueOf(sa);
        double manJian = Double.valueOf(minus);
        double money = 0.0;
        double youFei = 0.0;
        double zongJia = 0.0;
        for (int i = 0; i < list.size(); i++) {
            // jifen is each row's points value in currency, summed across rows.
            money += Double.valueOf(list.get(i).get("jifen"));
            youFei += Double.valueOf(list.get(i).get("postage"));
            zongJia += Double.valueOf(list.get(i).get("vip"))
                    * Integer.valueOf(list.get(i).get("count"));
        }
        // jia keeps the gross before any discount; the coupon click passes it on.
        jia = zongJia;
        // The points row is only ever hidden here, never re-shown, so once hidden it stays hidden
        // on later recalculations.
        if (money > 0.0) {
            tv_ji_fen.setText("可用积分抵￥" + StringUtils.getDouble(money));
        } else {
            ll_ji_fen.setVisibility(View.GONE);
        }

        // Subtractions run in this order: full reduction, coupon, then points when checked.
        zongJia = zongJia - manJian;
        zongJia = zongJia - jian;
        if (checked) {
            zongJia = zongJia - money;
        }
        zongJia = StringUtils.getDouble(zongJia);
        // The threshold is checked against the discounted total, and a threshold of 0 turns free
        // shipping off entirely.
        if (zongJia < baoYou || baoYou == 0.0) {
            postage = youFei;
            ll_bao_you.setVisibility(View.GONE);
            zhifu = zongJia + youFei;
            tv_shi_fu.setText("实付款：￥" + StringUtils.getDouble(zongJia + youFei));
        } else {
            postage = 0.0;
            ll_bao_you.setVisibility(View.VISIBLE);
            // The threshold is printed as a double, so an sa of "80" shows as 80.0.
            tv_bao_you.setText("已享受满" + baoYou + "包邮活动");
            // The saved-postage amount is hidden when no postage was due.
            if (youFei == 0.0) {
                tv_bao_you_money.setVisibility(View.GONE);
            } else {
                tv_bao_you_money.setText("-￥" + youFei);
            }
            zhifu = zongJia;
            tv_shi_fu.setText("实付款：￥" + StringUtils.getDouble(zongJia));

        }

    }

    @Override
    public void fapiao(TextView textView, final int position) {
        if (stringList == null) { //每行绑定都会调用，只建一次，免得清掉已填的发票抬头
            stringList = new ArrayList<Object>();
            for (int i = 0; i < list.size(); i++) {
                stringList.add("");
            }
        }
        textView.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {

                // Only the entry at position changes, and only when position is inside the list's
                // range.
                for (int i = 0; i < list.size(); i++) {
                    if (position == i) {
                        stringList.set(i, s.toString());
                    }
                }
            }
        });
    }
}
