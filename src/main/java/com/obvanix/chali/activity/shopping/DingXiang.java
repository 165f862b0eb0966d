/*
 * Loads one order from the server by the order number passed in the intent, and fills the detail
 * screen with it. initData posts the phone, token and order number to ORDER_DETAIL, and the answer
 * comes back through the callback. On status "1", the data object goes to show, which sets the
 * status text, the consignee, the address, one inflated row per goods line, and the money and
 * order-number blocks. Any other status shows the server's msg. A network failure shows a
 * busy-server toast, and a reply that cannot be parsed is only printed.
 */
package com.obvanix.chali.activity.shopping;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.obvanix.chali.BaseActivity;
import com.obvanix.chali.R;
import com.obvanix.chali.utils.NameSpace;
import com.obvanix.chali.utils.StringUtils;
import com.squareup.picasso.Picasso;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xutils.common.Callback;
import org.xutils.http.RequestParams;
import org.xutils.x;

/**
 * 订单详情: an order's status, address, goods and amounts.
 */
public class DingXiang extends BaseActivity {

    //0待付款,1待发货,2待收货,3待评价，4退款中,5退款完成，6交易成功,7交易关闭
    private static final String[] ZHUANG_TAI = {"待付款", "待发货", "待收货", "待评价", "退款中", "退款完成", "交易成功", "交易关闭"};

    private ImageView iv_left;
    private TextView tv_title, tv_zhuang_tai, tv_name, tv_di_zhi, tv_jin_e, tv_bian_hao;
    private LinearLayout ll_goods;
    /**
     * Set in setView from the "orderNumber" extra and used only as the request's orderNumber
     * field.
     */
    private String orderNumber;

    @Override
    protected void setView() {
        setContentView(R.layout.activity_ding_xiang);
        orderNumber = getIntent().getStringExtra("orderNumber");
    }

    @Override
    protected void initView() {
        iv_left = (ImageView) findViewById(R.id.iv_left);
        tv_title = (TextView) findViewById(R.id.tv_title);
        tv_title.setText("订单详情");
        tv_zhuang_tai = (TextView) findViewById(R.id.tv_zhuang_tai);
        tv_name = (TextView) findViewById(R.id.tv_name);
        tv_di_zhi = (TextView) findViewById(R.id.tv_di_zhi);
        ll_goods = (LinearLayout) findViewById(R.id.ll_goods);
        tv_jin_e = (TextView) findViewById(R.id.tv_jin_e);
        tv_bian_hao = (TextView) findViewById(R.id.tv_bian_hao);
    }

    @Override
    protected void initData() {
        RequestParams params = new RequestParams(NameSpace.ORDER_DETAIL);
        params.addBodyParameter("phone", StringUtils.getPhone(this));
        params.addBodyParameter("token", StringUtils.getToken(this));
        params.addBodyParameter("orderNumber", orderNumber);
        x.http().post(params, new Callback.CommonCallback<String>() {
            @Override
            public void onSuccess(String result) {
                try {
                    JSONObject jsonObject = new JSONObject(result);
                    String status = jsonObject.getString("status");
                    if (status.equals("1")) {
                        // data is read with getString and parsed again, which works whether the
                        // server sends a nested object or a JSON text.
                        show(new JSONObject(jsonObject.getString("data")));
                    } else {
                        // -1 and -2 both clear the stored logged-in flag through StringUtils
                        // before msg is shown; other failing statuses only show msg.
                        if (status.equals("-1") || status.equals("-2")) {
                            StringUtils.setLoggedIn(DingXiang.this, false);
                        }
                        Toast.makeText(DingXiang.this, jsonObject.getString("msg"), Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    // A reply that is not JSON, or that lacks a key, leaves the screen as laid
                    // out, with nothing shown to the user.
                    e.printStackTrace();
                }
            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                Toast.makeText(DingXiang.this, "服务器繁忙，请稍后重试", Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onCancelled(CancelledException cex) {
            }

            @Override
            public void onFinished() {
            }
        });
    }

    private void show(JSONObject data) throws JSONException {
        int status = Integer.parseInt(data.getString("status"));
        // Codes outside 0..length-1 show an empty status instead of indexing out of range; for
        // example status 3 shows the fourth name and status 8 shows nothing.
        tv_zhuang_tai.setText(status >= 0 && status < ZHUANG_TAI.length ? ZHUANG_TAI[status] : "");
        tv_name.setText("收货人：" + data.getString("name") + "   " + data.getString("phone"));
        tv_di_zhi.setText("收货地址：" + data.getString("area") + data.getString("addr"));
        // lines is read as text and parsed again, in the same way as data above.
        JSONArray lines = new JSONArray(data.getString("lines"));
        // Clears earlier rows so that a repeat call does not stack a second copy of the goods.
        ll_goods.removeAllViews();
        for (int i = 0; i < lines.length(); i++) {
            JSONObject line = lines.getJSONObject(i);
            // The container is passed only for layout params, since attach is false; addView below
            // attaches the row.
            View view = LayoutInflater.from(this).inflate(R.layout.item_duo_ding, ll_goods, false);
            // img is a path appended to a fixed base address; a failed load shows the loadingerr
            // drawable.
            Picasso.with(this).load("http://www.shop.example/app" + line.getString("img")).error(R.drawable.loadingerr).into((ImageView) view.findViewById(R.id.iv_tu));
            ((TextView) view.findViewById(R.id.tv_name)).setText(line.getString("good_name"));
            ((TextView) view.findViewById(R.id.tv_shu_xing)).setText(line.getString("properties"));
            ((TextView) view.findViewById(R.id.tv_vip)).setText("￥" + line.getString("vip"));
            ((TextView) view.findViewById(R.id.tv_num)).setText("x" + line.getString("count"));
            ll_goods.addView(view);
        }
        // The five amounts are shown as the server wrote them, one per line, with coupon and
        // points marked as minus; no sum is computed here.
        tv_jin_e.setText("商品金额：￥" + data.getString("goodsTotal")
                + "\n运费：￥" + data.getString("freight")
                + "\n优惠券：-￥" + data.getString("couponMoney")
                + "\n积分抵扣：-￥" + data.getString("integralMoney")
                + "\n实付款：￥" + data.getString("pay"));
        // getString throws if any of these keys is missing, which ends show there and leaves the
        // screen partly filled.
        tv_bian_hao.setText("订单编号：" + data.getString("orderNumber")
                + "\n下单时间：" + data.getString("createTime")
                + "\n备注：" + data.getString("note"));
    }

    @Override
    protected void initLister() {
        iv_left.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }
}
