/*
 * Lets a user reset the password for a phone number in two steps: an SMS verification code is
 * requested through SMSSDK, then the phone, new password and code are posted to the
 * password-retrieval endpoint through xUtils. setView, initView, initData and initLister build the
 * screen and wire the click listener, and onClick branches on the tapped view. The handler field
 * runs on the main thread and takes three kinds of messages: countdown ticks (-9) and the
 * countdown end (-8) from a background thread, and SMSSDK results forwarded by eventHandler. The
 * counter ss is shared by that thread and the handler.
 */
package com.obvanix.chali.activity.login;

import android.os.Handler;
import com.obvanix.chali.utils.NameSpace;
import android.os.Message;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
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

import org.json.JSONObject;
import org.xutils.common.Callback;
import org.xutils.ex.HttpException;
import org.xutils.http.RequestParams;
import org.xutils.x;

public class ForgotActivity extends BaseActivity implements View.OnClickListener{

    private ImageView iv_left;
    private TextView tv_title;
    private EditText ed_phone;
    private EditText ed_num;
    private EditText ed_password_one;
    private EditText ed_password_two;
    private TextView tv_yzm;
    private TextView tv_ok;
    private TextView tv_login;
    /**
     * Kept in a field so onDestroy can unregister the same instance that initData registered.
     */
    private EventHandler eventHandler;
    /**
     * Seconds left before another code may be requested. The timer thread counts it down from 60
     * to 0, and the handler sets it back to 60 when the countdown ends.
     */
    private int ss = 60;

    @Override
    protected void setView() {
        setContentView(R.layout.activity_forgot);
    }

    @Override
    protected void initView() {

        ed_phone = (EditText) findViewById(R.id.ed_phone);
        ed_num = (EditText) findViewById(R.id.ed_num);
        ed_password_one = (EditText) findViewById(R.id.ed_password_one);
        ed_password_two = (EditText) findViewById(R.id.ed_password_two);
        tv_yzm = (TextView) findViewById(R.id.tv_yzm);
        tv_ok = (TextView) findViewById(R.id.tv_ok);
        tv_login = (TextView) findViewById(R.id.tv_login);

        tv_title = (TextView) findViewById(R.id.tv_title);
        tv_title.setText("忘记密码");
        iv_left = (ImageView) findViewById(R.id.iv_left);

    }

    @Override
    protected void initData() {
        eventHandler = new EventHandler() {
            @Override
            public void afterEvent(int event, int result, Object object) {
                // The new Message keeps what at 0, so handleMessage sends it to its SMS branch
                // rather than treating it as the countdown codes -9 or -8.
                Message msg = new Message();
                msg.arg1 = event;
                msg.arg2 = result;
                msg.obj = object;
                ForgotActivity.this.handler.sendMessage(msg);
            }
        };
        SMSSDK.registerEventHandler(eventHandler);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Removes the listener registered in initData, so SMS events that arrive after this screen
        // closes no longer reach its handler.
        SMSSDK.unregisterEventHandler(eventHandler);
    }

    @Override
    protected void initLister() {
        iv_left.setOnClickListener(this);
        tv_login.setOnClickListener(this);
        tv_ok.setOnClickListener(this);
        tv_yzm.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // All four fields are read on every click, even for the back and login taps, so each case
        // works from the text as it stood at the tap.
        String phone = ed_phone.getText().toString();
        String num = ed_num.getText().toString();
        String password_one = ed_password_one.getText().toString();
        String password_two = ed_password_two.getText().toString();
        switch (v.getId()){
            case R.id.iv_left:
                finish();
                break;
            // The back arrow and the login link do the same thing: they only close this screen.
            case R.id.tv_login:
                finish();
                break;
            case R.id.tv_ok:
                // Checks run in order and stop at the first failure, each with its own toast. The
                // pattern needs exactly 11 digits, starting with 1 and then 3, 4, 5, 7 or 8. For
                // example, 13812345678 passes, while 12812345678 and 1381234567 fail.
                if (TextUtils.isEmpty(phone) || !phone.matches("^1[34578]\\d{9}$")) {
                    Toast.makeText(this, "请输入正确的手机号", Toast.LENGTH_SHORT).show();
                } else if (TextUtils.isEmpty(num)) {
                    Toast.makeText(this, "请输入验证码", Toast.LENGTH_SHORT).show();
                }else if (TextUtils.isEmpty(password_one)){
                    Toast.makeText(this, "请输入密码", Toast.LENGTH_SHORT).show();
                }else if (TextUtils.isEmpty(password_two)){
                    Toast.makeText(this, "请再次输入密码",Toast.LENGTH_SHORT).show();
                }else if (!password_one.equals(password_two)){
                    Toast.makeText(this,"两次输入的密码不一样",Toast.LENGTH_SHORT).show();
                }else {
                    // The dialog is shown and the button disabled before posting, so a second tap
                    // cannot send a duplicate request. The callbacks in forGot close the dialog
                    // and re-enable the button on error, on a non-1 status and on a parse failure.
                    MyDialog.showDiaLog(ForgotActivity.this);
                    tv_ok.setEnabled(false);
                    forGot(phone,password_one,num);
                }
                break;
            case R.id.tv_yzm:
                // Only the format is checked here, since an empty string already fails the
                // pattern.
                if (phone.matches("^1[34578]\\d{9}$")){
                    // Without a connection, nothing is sent and the countdown does not start.
                    if (!StringUtils.isOpenNetwork(this)) {
                        Toast.makeText(this, "网络无连接，请检查网络！", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    //请求发送短信验证码
                    SMSSDK.getVerificationCode("86", phone);
                    Log.i("asd", SMSSDK.getVersion());

                    // The button is made unclickable and grey before the timer starts, so a second
                    // countdown thread cannot start while ss is running down. The -8 message makes
                    // it clickable again.
                    tv_yzm.setClickable(false);
                    tv_yzm.setTextColor(ContextCompat.getColor(this, R.color.hui_black));
                    // The label shows the starting value of ss at once, before the first tick from
                    // the thread arrives.
                    tv_yzm.setText("重新发送（" + ss + ")");

                    // Background countdown. While ss is above 0 it posts -9, sleeps one second,
                    // then decrements. Starting from 60, that is 60 ticks, about a minute,
                    // followed by a single -8.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            for (; ss > 0; ss--) {
                                handler.sendEmptyMessage(-9);
                                if (ss <= 0) {
                                    break;
                                }
                                try {
                                    Thread.sleep(1000);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                            }
                            // Sent once ss reaches 0. The handler then resets ss to 60, which lets
                            // the next tap start a fresh countdown.
                            handler.sendEmptyMessage(-8);
                        }
                    }).start();
                }else {
                    Toast.makeText(this, "请输入正确额手机号", Toast.LENGTH_SHORT).show();
                }
                break;


        }
    }

    /**
     * The field is initialised while the activity is constructed on the main thread, so the
     * no-argument Handler binds to the main looper. Messages sent from the timer thread and from
     * eventHandler therefore update views on the UI thread.
     */
    Handler handler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == -9) {
                // ss is read when the message is handled, so the label shows the current count,
                // which may already be lower than when the tick was sent.
                tv_yzm.setText("重新发送(" + ss + ")");
            } else if (msg.what == -8) {
                tv_yzm.setText("重新获取");
                tv_yzm.setClickable(true);
                tv_yzm.setTextColor(ContextCompat.getColor(ForgotActivity.this, R.color.black));
                ss = 60;
            } else {
                // Any other what value, including the 0 carried by eventHandler's messages, is
                // treated as an SMSSDK event.
                int event = msg.arg1;
                int result = msg.arg2;
                Object data = msg.obj;
                // Only a completed code request gets a toast. Other completed events are ignored,
                // and for a failed result obj is cast to Throwable and only printed.
                if (result == SMSSDK.RESULT_COMPLETE) {
                    if (event == SMSSDK.EVENT_GET_VERIFICATION_CODE) {
                        Toast.makeText(getApplicationContext(), "验证码已经发送", Toast.LENGTH_SHORT).show();
                    }
                } else {
                    ((Throwable) data).printStackTrace();
                }
            }
        }
    };



    private void forGot(String phone,String password_one, String num) {


        // Builds the POST body for the password-retrieval endpoint. The cache max age is 1000*60 =
        // 60000 ms, so a stored reply counts as fresh for one minute.
        RequestParams params = new RequestParams(NameSpace.RETRIEVE_PASSWORD);
        params.setCacheMaxAge(1000*60);
        params.addBodyParameter("phone", phone);
        params.addBodyParameter("password", password_one);
        params.addBodyParameter("checkCode", num);
        params.addBodyParameter("phone", phone);
        params.addBodyParameter("identify", "android");


        // xUtils may call onCache with a stored reply, then calls onSuccess or onError, and
        // finally onFinished. The two fields carry the outcome of the earlier callbacks into
        // onFinished, which is the only place the reply is parsed.
        x.http().post(params, new Callback.CacheCallback<String>() {
            private String response = null;
            private boolean hasError = false;
            @Override
            public boolean onCache(String result) {
                // Returning false rejects the cached body as the final answer, so the network
                // request still runs. The cached text stays in response unless onSuccess brings a
                // non-null body.
                response = result;
                return false;
            }

            @Override
            public void onSuccess(String result) {
                if (result != null) {
                    // A null body does not overwrite a cached one.
                    response = result;
                }
            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                //请求异常后的回调方法
                hasError = true;
                // Lets the user retry. Setting hasError makes onFinished skip parsing.
                tv_ok.setEnabled(true);
                MyDialog.closeDialog();
                Toast.makeText(x.app(), ex.getMessage(), Toast.LENGTH_LONG).show();
                if (ex instanceof HttpException) { //网络错误
                    HttpException httpEx = (HttpException) ex;
                    int responseCode = httpEx.getCode();
                    String responseMsg = httpEx.getMessage();
                    String errorResult = httpEx.getResult();
                }else {

                    // For failures that are not HttpException, a second toast follows the
                    // exception message.
                    tv_login.setEnabled(true);
                    Toast.makeText(ForgotActivity.this, "连接不到服务器", Toast.LENGTH_SHORT).show();
                }


            }

            @Override
            public void onCancelled(CancelledException cex) {

            }

            @Override
            public void onFinished() {
                //不管成功或者失败都会回调此方法
                if (! hasError && response != null) {
                        Log.i("0000000000", response);
                    try {
                        // Expects a JSON object with status and msg. getString throws when either
                        // key is missing, which lands in the catch below.
                        JSONObject jsonObject = new JSONObject(response);
                        String status = jsonObject.getString("status");
                        String msg = jsonObject.getString("msg");
                        // Status 1 closes the screen and shows the server's message. Any other
                        // status keeps the form open, with the button enabled again.
                        if (status.equals("1")){
                            MyDialog.closeDialog();
                            finish();

                            Toast.makeText(ForgotActivity.this, msg, Toast.LENGTH_SHORT).show();

                        }else {
                            MyDialog.closeDialog();
                            tv_ok.setEnabled(true);
                            Toast.makeText(ForgotActivity.this, msg, Toast.LENGTH_SHORT).show();
                        }

                    } catch (Exception e) {
                        // Bad or unexpected JSON is treated like an unreachable server, so the
                        // form becomes usable again.
                        e.printStackTrace();
                        MyDialog.closeDialog();
                        tv_ok.setEnabled(true);
                        Toast.makeText(ForgotActivity.this, "连接不到服务器", Toast.LENGTH_SHORT).show();
                    }
                }

            }
        });
    }

}
