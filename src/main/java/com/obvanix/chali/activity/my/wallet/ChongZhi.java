/*
 * Lets the user confirm or edit a recharge amount and pay it through Alipay. The amount arrives as
 * the "money" extra and goes into an edit box whose filter allows two decimal places. Confirming
 * posts the amount to ALI_RECHARGE; when the reply's status is "1", its data string goes to
 * PayTask.payV2 on a background thread. The payment result returns through mHandler on the main
 * thread, where status "9000" shows success and opens MyWalletActivity, and any other status shows
 * failure.
 */
package com.obvanix.chali.activity.my.wallet;

import android.content.Intent;
import com.obvanix.chali.utils.NameSpace;
import android.os.Handler;
import android.os.Message;
import android.text.InputFilter;
import android.text.InputType;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSONObject;
import com.alipay.sdk.app.PayTask;
import com.obvanix.chali.BaseActivity;
import com.obvanix.chali.R;
import com.obvanix.chali.bean.ZhiFuBaoBean;
import com.obvanix.chali.utils.PayResult;
import com.obvanix.chali.utils.StringUtils;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.util.Map;

import org.xutils.common.Callback;
import org.xutils.http.RequestParams;
import org.xutils.x;

public class ChongZhi extends BaseActivity implements View.OnClickListener {
    private ImageView iv_left;
    private TextView tv_title;
    private LinearLayout ll_zhi, ll_yin;
    private Button btn_ok;
    private IWXAPI api;
    private EditText ed_num;
    /**
     * The amount passed in by ChongJinE. It is "" when the placeholder row was used, leaving the
     * box empty.
     */
    String money;

    @Override
    protected void setView() {
        setContentView(R.layout.activity_chong_zhi);
        // Creates a WeChat API handle for this activity.
        api = WXAPIFactory.createWXAPI(this, "YOUR_WECHAT_APP_ID");
    }

    @Override
    protected void initView() {
        iv_left = (ImageView) findViewById(R.id.iv_left);
        tv_title = (TextView) findViewById(R.id.tv_title);
        ed_num = (EditText) findViewById(R.id.ed_num);
        tv_title.setText("充值");
        ll_zhi = (LinearLayout) findViewById(R.id.ll_zhi);
        ll_yin = (LinearLayout) findViewById(R.id.ll_yin);
        btn_ok = (Button) findViewById(R.id.btn_ok);
        type = 1;
    }

    @Override
    protected void initData() {
        money = getIntent().getStringExtra("money");
        ed_num.setText(money);
        // Shows a numeric keypad that allows a decimal point.
        ed_num.setInputType(InputType.TYPE_CLASS_NUMBER
                | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        ed_num.setFilters(new InputFilter[]{new InputFilter() {

            // limits input to two decimal places; a leading "." becomes "0."
            @Override
            public CharSequence filter(CharSequence source, int start, int end,
                                       Spanned dest, int dstart, int dend) {

                // Returning null accepts the typed text, and returning "" rejects it. Typing "."
                // into an empty box inserts "0." instead.
                if (source.equals(".") && dest.toString().length() == 0) {
                    return "0.";

                }

                if (dest.toString().contains(".")) {

                    int index = dest.toString().indexOf(".");
                    // Counts the dot plus the digits after it. For example, with "12.34" this
                    // gives ".34", length 3, so any further character is rejected.
                    int mlength = dest.toString().substring(index).length();
                    if (mlength == 3) {
                        return "";
                    }
                }

                return null;

            }
        }});
    }

    @Override
    protected void initLister() {
        iv_left.setOnClickListener(this);
        btn_ok.setOnClickListener(this);
        ll_zhi.setOnClickListener(this);
        ll_yin.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_left:
                finish();
                break;
            case R.id.btn_ok:
                // The button is disabled and greyed before the request, so repeated taps cannot
                // send more orders. The code here never enables it again.
                btn_ok.setEnabled(false);
                btn_ok.setBackground(getResources().getDrawable(R.drawable.shape_hui));
                request();
                break;
            case R.id.ll_zhi:
                type = 1;
                break;
            default:
        }
    }

    private String Resultmsg = " ";

    public void request() {
        RequestParams params = new RequestParams(NameSpace.ALI_RECHARGE);
        params.setCacheMaxAge(1000 * 60L);
        String userPhone = StringUtils.getPhone(this);
        String token = StringUtils.getToken(this);
        params.addBodyParameter("phone", userPhone);
        params.addBodyParameter("token", token);
        // The amount is sent exactly as the box holds it, including "" if the user left it empty.
        params.addBodyParameter("money", ed_num.getText().toString());
        x.http().post(params, new Callback.CacheCallback<String>() {

            private boolean hasError = false;

            @Override
            public boolean onCache(String result) {
                return false;
            }

            @Override
            public void onSuccess(String result) {
                // fastjson maps the reply onto ZhiFuBaoBean. A status other than "1" does nothing
                // visible and the button stays disabled.
                ZhiFuBaoBean bean = JSONObject.parseObject(result, ZhiFuBaoBean.class);
                if (bean.getStatus().equals("1")) {
                    zhifu(bean.getData());
                }
            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                Toast.makeText(ChongZhi.this, "Please check your network", Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onCancelled(CancelledException cex) {
            }

            @Override
            public void onFinished() {
            }
        });
    }

    /**
     * Set to 1 in initView and again when ll_zhi is tapped. A tap on ll_yin falls to the default
     * case and does not change it.
     */
    private int type;


    private void zhifu(String data) {
        final String orderInfo = data;
        // payV2 blocks while the Alipay flow runs, so it must stay off the main thread. Its true
        // flag asks the SDK to show its loading indicator.
        Runnable payRunnable = new Runnable() {
            @Override
            public void run() {
                PayTask alipay = new PayTask(ChongZhi.this);
                Map<String, String> result = alipay.payV2(orderInfo, true);
                Message msg = new Message();
                // 1 is the tag that handleMessage checks, to tell the payment result apart from
                // other messages.
                msg.what = 1;
                msg.obj = result;
                mHandler.sendMessage(msg);
            }
        };
        new Thread(payRunnable).start();
    }


    /**
     * Created during activity construction on the main thread, so handleMessage runs there and can
     * show toasts and start activities.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 1) {
                PayResult payResult = new PayResult((Map<String, String>) msg.obj);
                String resultInfo = payResult.getResult();
                String resultStatus = payResult.getResultStatus();
                // 判断resultStatus 为9000则代表支付成功
                if (TextUtils.equals(resultStatus, "9000")) {
                    Toast.makeText(ChongZhi.this, "支付成功", Toast.LENGTH_SHORT).show();
                    // On success MyWalletActivity is opened on top, and this activity is not
                    // finished.
                    startActivity(new Intent(ChongZhi.this, MyWalletActivity.class));
                } else {
                    Toast.makeText(ChongZhi.this, "支付失败", Toast.LENGTH_SHORT).show();
                }
            }
        }
    };

}
