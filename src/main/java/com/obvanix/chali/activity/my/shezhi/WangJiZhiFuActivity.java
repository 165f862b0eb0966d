/*
 * Sets or resets the payment password after verifying the stored phone number with an SMS code.
 * setView reads the "key" extra and the phone, and initView relies on both to pick the title and
 * show the number. Tapping tv_yzm asks the SMS SDK for a code and starts a background countdown.
 * That thread and the SDK's EventHandler both post Messages to the shared handler, which updates
 * the UI on the main thread. Tapping btn_ok validates the form, then wangLuo posts the code and
 * new password, and the server's JSON reply is acted on in onFinished.
 */
package com.obvanix.chali.activity.my.shezhi;

import android.os.Handler;
import com.obvanix.chali.utils.NameSpace;
import android.os.Message;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import cn.smssdk.EventHandler;
import cn.smssdk.SMSSDK;

import com.obvanix.chali.BaseActivity;
import com.obvanix.chali.R;
import com.obvanix.chali.utils.MyDialog;
import com.obvanix.chali.utils.StringUtils;

import org.json.JSONException;
import org.json.JSONObject;
import org.xutils.common.Callback;
import org.xutils.http.RequestParams;
import org.xutils.x;

/**
 * 设置支付密码Activity
 */

public class WangJiZhiFuActivity extends BaseActivity implements View.OnClickListener {

    private ImageView iv_left;
    private ImageView iv_right;
    private TextView tv_right;
    private TextView tv_title;
    private TextView tv_phone;
    private EditText ed_num;
    private EditText ed_password1;
    private EditText ed_password2;
    private Button btn_ok;
    private TextView tv_yzm;


    /**
     * Countdown seconds for the resend label. The background thread decrements it and handler
     * reads it, then resets it to 60 when the countdown ends.
     */
    private int ss = 60;
    private EventHandler eventHandler;
    /**
     * Stored phone from StringUtils.getPhone. It is shown, checked against the mobile-number
     * pattern, sent to the SMS SDK and posted with the new password.
     */
    String phone;
    /**
     * Mode from the launching intent: 1 selects the set-password title, and any other value
     * selects the forgot-password title.
     */
    private int key;

    @Override
    protected void setView() {
        setContentView(R.layout.activity_wang_ji_zhi_fu);

        // A missing extra yields 0, so the forgot-password title is shown.
        key = getIntent().getIntExtra("key", 0);
        phone = StringUtils.getPhone(this);

    }

    @Override
    protected void initView() {
        iv_left = (ImageView) findViewById(R.id.iv_left);
        iv_right = (ImageView) findViewById(R.id.iv_right);
        tv_right = (TextView) findViewById(R.id.tv_right);
        tv_title = (TextView) findViewById(R.id.tv_title);
        if (key==1){
            tv_title.setText("设置支付密码");
        }else{
            tv_title.setText("忘记支付密码");
        }
        tv_phone = (TextView) findViewById(R.id.tv_phone);
        tv_phone.setText(phone);

        ed_num = (EditText) findViewById(R.id.ed_num);
        ed_password1 = (EditText) findViewById(R.id.ed_password1);
        ed_password2 = (EditText) findViewById(R.id.ed_password2);
        btn_ok = (Button) findViewById(R.id.btn_ok);

        tv_yzm = (TextView) findViewById(R.id.tv_yzm);
    }

    @Override
    protected void initData() {
        // Packs event, result and data into arg1, arg2 and obj. A new Message has what 0, so these
        // messages land in handler's final branch, apart from the countdown's -9 and -8.
        eventHandler = new EventHandler() {
            @Override
            public void afterEvent(int event, int result, Object data) {
                Message msg = new Message();
                msg.arg1 = event;
                msg.arg2 = result;
                msg.obj = data;
                handler.sendMessage(msg);
            }
        };
        // Registered here and unregistered after the password is submitted, so SMS SDK callbacks
        // stop once a submission is sent, or else when the screen is destroyed.
        SMSSDK.registerEventHandler(eventHandler);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        SMSSDK.unregisterEventHandler(eventHandler);
    }

    @Override
    protected void initLister() {
        iv_left.setOnClickListener(this);
        btn_ok.setOnClickListener(this);
        tv_yzm.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // All three fields are read on every click, including the back button, where they go
        // unused.
        String num = ed_num.getText().toString();
        String password1 = ed_password1.getText().toString();
        String password2 = ed_password2.getText().toString();
        switch (v.getId()) {
            case R.id.iv_left:
                finish();
                break;
            case R.id.btn_ok:
                // The checks run in order, and the first failure shows a toast and breaks out of
                // the switch without submitting. The length test is a minimum: "12345" is
                // rejected, "123456" passes.
                if (TextUtils.isEmpty(num)) {
                    Toast.makeText(this, "验证码不能为空", Toast.LENGTH_SHORT).show();
                    break;
                } else if (TextUtils.isEmpty(password1) || password1.length() < 6) {
                    Toast.makeText(this, "请设置6位支付密码", Toast.LENGTH_SHORT).show();
                    break;
                } else if (TextUtils.isEmpty(password2) || password2.length() < 6) {
                    Toast.makeText(this, "请设置6位支付密码", Toast.LENGTH_SHORT).show();
                    break;
                } else if (!password1.equals(password2)) {
                    Toast.makeText(this, "两次输入的密码不一致", Toast.LENGTH_SHORT).show();
                    break;
                }
                // The progress dialog stays up until onError or onFinished closes it.
                MyDialog.showDiaLog(this);
                wangLuo(num,password1);
                // From here on, SDK events no longer reach handler, so a later "code sent" toast
                // is not shown.
                SMSSDK.unregisterEventHandler(eventHandler);

                break;
            case R.id.tv_yzm:
                // Accepts 11 digits starting with 1 and then one of 3, 4, 5, 7 or 8. For example,
                // 13812345678 matches but 12812345678 does not.
                if (!phone.matches("^1[34578]\\d{9}$")) {
                    Toast.makeText(this, "请输入正确额手机号", Toast.LENGTH_SHORT).show();
                    break;
                } else if (!StringUtils.isOpenNetwork(this)) {
                    Toast.makeText(this, "网络无连接，请检查网络！", Toast.LENGTH_SHORT).show();
                    break;
                }
                // Requests a code for the stored phone under country code 86.
                SMSSDK.getVerificationCode("86", phone);
                Log.i("asd", SMSSDK.getVersion());
                // The label is disabled and greyed so no second request can start while the
                // countdown runs.
                tv_yzm.setClickable(false);
                tv_yzm.setTextColor(ContextCompat.getColor(this, R.color.hui_black));
                tv_yzm.setText("重新发送（" + ss + ")");
                // Each pass posts -9, sleeps one second, then decrements. Starting from 60, it
                // posts 60 ticks (60 down to 1) over about 60 seconds, then posts -8 once ss
                // reaches 0.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        while (ss > 0) {
                            handler.sendEmptyMessage(-9);
                            if (ss <= 0) {
                                break;
                            }
                            try {
                                Thread.sleep(1000);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                            ss--;
                        }
                        handler.sendEmptyMessage(-8);
                    }
                }).start();
                break;
        }
    }

    /**
     * Runs on the main thread. -9 redraws the countdown, -8 restores the resend label, and
     * anything else is an SMS SDK event.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == -9) {
                tv_yzm.setText("重新发送(" + ss + ")");
            } else if (msg.what == -8) {
                tv_yzm.setText("重新获取");
                tv_yzm.setClickable(true);
                tv_yzm.setTextColor(ContextCompat.getColor(WangJiZhiFuActivity.this, R.color.black));
                // Resetting to 60 lets the next tap start a full countdown again.
                ss = 60;
            } else {
                int event = msg.arg1;
                int result = msg.arg2;
                Object data = msg.obj;

                if (result == SMSSDK.RESULT_COMPLETE) {
                    //回调完成
                    if (event == SMSSDK.EVENT_GET_VERIFICATION_CODE) {
                        //获取验证码成功
                        Toast.makeText(getApplicationContext(), "验证码已经发送", Toast.LENGTH_SHORT).show();
                    }
                } else {
                    ((Throwable) data).printStackTrace();
                }
            }
        }
    };

    /**
     * Posts the phone, new password, SMS code, platform tag and token. The reply is handled only
     * in onFinished, and the dialog is closed there or in onError.
     */
    private void wangLuo(String num,String password) {
        String url=NameSpace.INIT_PAY_PASSWORD;
        RequestParams params=new RequestParams(url);
        // 1000*60 = 60000 ms, so a cached reply is usable for one minute.
        params.setCacheMaxAge(1000*60);
        params.addBodyParameter("phone",phone);
        params.addBodyParameter("payPassword",password);
        params.addBodyParameter("checkCode",num);
        params.addBodyParameter("identify","android");
        params.addBodyParameter("token", StringUtils.getToken(this));
        // Returning false from onCache lets the network request still run. The cached body is kept
        // in response and replaced by any non-null network result, and onFinished parses whichever
        // came last.
        x.http().post(params, new Callback.CacheCallback<String>() {

            // response holds the last body seen from cache or network. hasError starts false, and
            // onFinished parses only while it stays false.
            private String response=null;
            private boolean hasError=false;

            @Override
            public boolean onCache(String result) {
                response = result;
                return false;
            }

            @Override
            public void onSuccess(String result) {
                if (result!=null) {
                    response=result;
                }
            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                // Closes the dialog and shows a server-busy toast, so the user is not left
                // waiting.
                MyDialog.closeDialog();
                Toast.makeText(WangJiZhiFuActivity.this, "服务器繁忙，请稍后重试", Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onCancelled(Callback.CancelledException cex) {

            }

            @Override
            public void onFinished() {
                if (!hasError) {
                    // With no cached body and no successful reply, response is still null and
                    // nothing is parsed.
                    if (response!= null) {
                        Log.i("0000000000",response);
                        try {
                            JSONObject jsonObject=new JSONObject(response);
                            String status=jsonObject.getString("status");
                            String msg=jsonObject.getString("msg");
                            // "-1" clears the stored flag through StringUtils.setLoggedIn, and "1"
                            // closes the screen. The server's msg is shown for every status.
                            if (status.equals("-1")){
                                StringUtils.setLoggedIn(WangJiZhiFuActivity.this,false);
                            }else if (status.equals("1")){
                                finish();
                            }
                            Toast.makeText(WangJiZhiFuActivity.this, msg, Toast.LENGTH_SHORT).show();
                            MyDialog.closeDialog();
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        });
    }
}
