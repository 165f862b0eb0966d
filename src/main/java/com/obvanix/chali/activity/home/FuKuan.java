/*
 * Takes payment for one order, passed in as "orderNumber" with its amount in "zhifu". Balance
 * payment depends on the pay-password state that FindPay refreshes in onStart: with a password,
 * the PoprPassword popup takes over; without one, the user is sent to set it. Alipay payment first
 * asks the server for the order string (request), then runs the Alipay SDK on a background thread
 * (zhifu) and shows the result back on the UI thread. On success the caller gets RESULT_OK and
 * CGZFActivity opens.
 */
package com.obvanix.chali.activity.home;

import android.content.Intent;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSONObject;
import com.alipay.sdk.app.PayTask;
import com.obvanix.chali.BaseActivity;
import com.obvanix.chali.R;
import com.obvanix.chali.activity.my.shezhi.WangJiZhiFuActivity;
import com.obvanix.chali.activity.shopping.CGZFActivity;
import com.obvanix.chali.bean.ZhiFuBaoBean;
import com.obvanix.chali.utils.FindPay;
import com.obvanix.chali.utils.MyDialog;
import com.obvanix.chali.utils.NameSpace;
import com.obvanix.chali.utils.PayResult;
import com.obvanix.chali.utils.StringUtils;
import com.obvanix.chali.utils.paypsd.PoprPassword;

import org.xutils.common.Callback;
import org.xutils.http.RequestParams;
import org.xutils.x;

/**
 * The pay screen (付款): opened with "orderNumber" and "zhifu" (the amount). The balance pays
 * with the pay password (PoprPassword); Alipay gets the order through its SDK. When the order is
 * paid the caller gets RESULT_OK.
 */
public class FuKuan extends BaseActivity implements View.OnClickListener {
    private ImageView iv_left;
    private TextView tv_title, tv_money;
    private LinearLayout ll_yu_e, ll_zhi_fu_bao;
    /**
     * orderNumber names the order on the server. zhifu is the amount as text, shown on screen and
     * handed unchanged to PoprPassword. Both are null if the extras are missing.
     */
    private String orderNumber, zhifu;

    @Override
    protected void setView() {
        setContentView(R.layout.activity_fu_kuan);
        // The extras are read in setView, the first step of BaseActivity.onCreate, so they are set
        // before initData shows the amount.
        orderNumber = getIntent().getStringExtra("orderNumber");
        zhifu = getIntent().getStringExtra("zhifu");
    }

    @Override
    protected void onStart() {
        super.onStart();
        // the pay-password state and the balance, fresh each time (a password may just have been set)
        FindPay.findPay(this);
    }

    @Override
    protected void initView() {
        iv_left = (ImageView) findViewById(R.id.iv_left);
        tv_title = (TextView) findViewById(R.id.tv_title);
        tv_title.setText("付款");
        tv_money = (TextView) findViewById(R.id.tv_money);
        ll_yu_e = (LinearLayout) findViewById(R.id.ll_yu_e);
        ll_zhi_fu_bao = (LinearLayout) findViewById(R.id.ll_zhi_fu_bao);
    }

    @Override
    protected void initData() {
        // For example, zhifu "12.50" is shown as ￥12.50.
        tv_money.setText("￥" + zhifu);
    }

    @Override
    protected void initLister() {
        iv_left.setOnClickListener(this);
        ll_yu_e.setOnClickListener(this);
        ll_zhi_fu_bao.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_left:
                finish();
                break;
            case R.id.ll_yu_e:
                // as AnQuanActivity: "y" has a pay password, "n" has none yet
                if ("y".equals(FindPay.getIsHavePayPassword())) {
                    // The popup gets the amount and the order number and is anchored at the bottom
                    // of ll_fu_kuan.
                    new PoprPassword(this, zhifu, orderNumber, 0, null, null, 0)
                            .showAtLocation(findViewById(R.id.ll_fu_kuan), Gravity.BOTTOM, 0, 0);
                } else if ("n".equals(FindPay.getIsHavePayPassword())) {
                    // Opens the password screen with key 1. When the user comes back, onStart
                    // queries the password state again.
                    startActivity(new Intent(this, WangJiZhiFuActivity.class).putExtra("key", 1));
                    Toast.makeText(this, "请设置支付密码", Toast.LENGTH_SHORT).show();
                } else {
                    // A value that is neither "y" nor "n" means the state is not known, so it is
                    // queried again and the user can tap once more.
                    Toast.makeText(this, "服务器繁忙，请稍后再试", Toast.LENGTH_SHORT).show();
                    FindPay.findPay(this);
                }
                break;
            case R.id.ll_zhi_fu_bao:
                // The dialog stays up through the server request and the SDK call. It is closed on
                // a network error, on a status other than "1", or after the SDK returns.
                MyDialog.showDiaLog(this);
                request();
                break;
            default:
        }
    }

    /** Asks the server for the order's Alipay order string. */
    private void request() {
        RequestParams params = new RequestParams(NameSpace.BUY_SHOPPING);
        // Caches the reply for one minute; because onCache returns false, xUtils still goes to the
        // network for the answer.
        params.setCacheMaxAge(1000 * 60L);
        params.addBodyParameter("phone", StringUtils.getPhone(this));
        params.addBodyParameter("token", StringUtils.getToken(this));
        params.addBodyParameter("orderNumber", orderNumber);
        x.http().post(params, new Callback.CacheCallback<String>() {

            @Override
            public boolean onCache(String result) {
                return false;
            }

            @Override
            public void onSuccess(String result) {
                ZhiFuBaoBean bean = JSONObject.parseObject(result, ZhiFuBaoBean.class);
                // Status "1" carries the order string in data, which is handed to the SDK.
                if (bean.getStatus().equals("1")) {
                    zhifu(bean.getData());
                } else {
                    // Statuses "-1" and "-2" clear the logged-in flag before the message is shown.
                    if (bean.getStatus().equals("-1") || bean.getStatus().equals("-2")) {
                        StringUtils.setLoggedIn(FuKuan.this, false);
                    }
                    MyDialog.closeDialog();
                    Toast.makeText(FuKuan.this, JSONObject.parseObject(result).getString("msg"), Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                MyDialog.closeDialog();
                Toast.makeText(FuKuan.this, "服务器繁忙，请稍后重试", Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onCancelled(CancelledException cex) {
            }

            @Override
            public void onFinished() {
            }
        });
    }

    private void zhifu(final String orderInfo) {
        // PayTask.payV2 blocks until the Alipay flow ends, so it runs off the main thread. Its
        // true argument lets the SDK show its own loading view.
        new Thread(new Runnable() {
            @Override
            public void run() {
                final PayResult payResult = new PayResult(new PayTask(FuKuan.this).payV2(orderInfo, true));
                // The dialog, toasts and navigation must run on the UI thread.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        MyDialog.closeDialog();
                        // resultStatus 9000: paid
                        if (TextUtils.equals(payResult.getResultStatus(), "9000")) {
                            Toast.makeText(FuKuan.this, "支付成功", Toast.LENGTH_SHORT).show();
                            // Set before finish so the caller receives RESULT_OK. If payment
                            // fails, no result is set and the screen stays open for another try.
                            setResult(RESULT_OK);
                            startActivity(new Intent(FuKuan.this, CGZFActivity.class));
                            finish();
                        } else {
                            Toast.makeText(FuKuan.this, "支付失败", Toast.LENGTH_SHORT).show();
                        }
                    }
                });
            }
        }).start();
    }
}
