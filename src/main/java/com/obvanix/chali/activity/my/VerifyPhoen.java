/*
 * Checks the phone number stored in the "user" preferences with an SMS code. Tapping the send text
 * asks the SMS SDK for a code and starts a 60-second background countdown. Each tick goes to the
 * main-thread handler, which also receives the SDK's events. Four typed characters enable the OK
 * button, which posts phone, token and code to the server; a status of 1 opens XiuGaiPhone and
 * closes this screen. The SDK handler is registered in initData and unregistered in onDestroy.
 */
package com.obvanix.chali.activity.my;

import android.content.Context;
import com.obvanix.chali.utils.NameSpace;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.ContextCompat;
import android.text.Editable;
import android.text.TextWatcher;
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

import org.json.JSONException;
import org.json.JSONObject;
import org.xutils.common.Callback;
import org.xutils.http.RequestParams;
import org.xutils.x;

/**验证手机
 */
public class VerifyPhoen extends BaseActivity implements View.OnClickListener{

    private TextView tv_title,tv_phone,tv_num,btn_ok;
    private ImageView iv_left;
    private EditText ediText;

    private SharedPreferences share;
    private String phone;
    /**
     * Seconds left in the resend countdown; the worker thread decrements it, and the handler
     * resets it to 60 when the countdown ends.
     */
    private int ss=60;

    @Override
    protected void setView() {
        setContentView(R.layout.activity_verify_phoen);
        // These preferences supply the phone number read in initData.
        share=getSharedPreferences("user", Context.MODE_PRIVATE);
    }

    @Override
    protected void initView() {
        tv_title= (TextView) findViewById(R.id.tv_title);
        tv_phone= (TextView) findViewById(R.id.tv_phone);
        tv_num= (TextView) findViewById(R.id.tv_num);
        iv_left= (ImageView) findViewById(R.id.iv_left);
        ediText= (EditText) findViewById(R.id.ediText);
        btn_ok= (TextView) findViewById(R.id.btn_ok);

        tv_title.setText("验证手机号码");
        btn_ok.setEnabled(false);
    }

    @Override
    protected void initData() {
        phone=share.getString("phone","");
        // Masks the characters at indices 3 to 6, e.g. "13812345678" becomes "138****5678". The
        // stored value needs at least seven characters or substring throws, and that includes the
        // empty default.
        String newPhone=phone.substring(0,3)+"****"+phone.substring(7,phone.length());
        tv_phone.setText(newPhone);
        // SDK callbacks are forwarded as a Message with event in arg1, result in arg2 and data in
        // obj. what stays 0, so the handler tells them apart from the countdown codes -9 and -8.
        eventHandler=new EventHandler(){
            public void afterEvent(int event, int result, Object data) {
                Message msg=new Message();
                msg.arg1=event;
                msg.arg2=result;
                msg.obj=data;
                handler.sendMessage(msg);
            }
        };
        SMSSDK.registerEventHandler(eventHandler);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Undoes the registration made in initData, so afterEvent no longer posts to this
        // activity's handler after it is destroyed.
        SMSSDK.unregisterEventHandler(eventHandler);
    }

    @Override
    protected void initLister() {
        tv_num.setOnClickListener(this);
        iv_left.setOnClickListener(this);
        btn_ok.setOnClickListener(this);

        ediText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Exactly four characters enable OK with the shape_btn background; any other
                // length, including five or more, disables it and shows shape_hui.
                if(s.length()==4){
                    btn_ok.setEnabled(true);
                    btn_ok.setBackground(ContextCompat.getDrawable(VerifyPhoen.this,R.drawable.shape_btn));
                }else{
                    btn_ok.setEnabled(false);
                    btn_ok.setBackground(ContextCompat.getDrawable(VerifyPhoen.this,R.drawable.shape_hui));
                }
            }
        });
    }

    @Override
    public void onClick(View v) {

        switch (v.getId()){

//           发送验证码
            case R.id.tv_num:
                // Requests a code for the stored phone with country code 86; the SDK's answer
                // arrives later through eventHandler.
                SMSSDK.getVerificationCode("86",phone);
                Log.i("asd",SMSSDK.getVersion());
                // tv_num stays unclickable until the -8 message, so only one countdown thread runs
                // at a time.
                tv_num.setClickable(false);
                tv_num.setText("重新发送（"+ss+")");
                new Thread(new Runnable(){
                    @Override
                    public void run() {
                        // Each pass posts a -9 tick showing the current ss, sleeps one second,
                        // then decrements. Ticks show 60 down to 1; after about 60 seconds ss
                        // reaches 0 and -8 is posted.
                        while(ss>0){
                            handler.sendEmptyMessage(-9);
                            if (ss <= 0) {
                                break;
                            }
                            try{
                                Thread.sleep(1000);
                            }
                            catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                            ss--;
                        }
                        handler.sendEmptyMessage(-8);
                    }

                }).start();
                break;

            case R.id.iv_left:
                finish();
                break;

//           验证手机号码
            case R.id.btn_ok:
                // The progress dialog is closed in verify's onError or after a reply is parsed.
                MyDialog.showDiaLog(VerifyPhoen.this);
                verify();
                //带入服务器验证
                break;
        }
    }

    private EventHandler eventHandler;
    /**
     * Created on the main thread and bound to its Looper, so handleMessage can update views for
     * messages sent from the countdown thread or from SDK callbacks.
     */
    Handler handler=new Handler(){
        @Override
        public void handleMessage(Message msg) {
            if(msg.what==-9){
                tv_num.setText("重新发送("+ss+")");
            }else if(msg.what==-8){
                tv_num.setText("重新获取");
                tv_num.setClickable(true);
                // Resetting here makes the next countdown start again at 60.
                ss=60;
            }else{
                int event=msg.arg1;
                int result=msg.arg2;
                Object data=msg.obj;
                // Only a completed code request produces a toast; any other result is treated as
                // carrying a Throwable in data.
                if(result==SMSSDK.RESULT_COMPLETE){
                    if(event==SMSSDK.EVENT_GET_VERIFICATION_CODE){
                        Toast.makeText(getApplicationContext(), "验证码已经发送", Toast.LENGTH_SHORT).show();
                    }
                }else{
                    ((Throwable)data).printStackTrace();
                }
            }
        }
    };

    /**验证手机号码
     */
    private void verify(){
        // Sends the stored phone, the token, the typed code and the platform "android". The
        // callbacks record cached or network text, and onFinished acts on it once.
        RequestParams params=new RequestParams(NameSpace.CHECK_PHONE);
        params.setCacheMaxAge(1000*60);
        params.addBodyParameter("phone",phone);
        params.addBodyParameter("token",StringUtils.getToken(this));
        params.addBodyParameter("code",ediText.getText().toString());
        params.addBodyParameter("identify","android");
        x.http().post(params, new Callback.CacheCallback<String>() {

            private String response = null;
            private boolean hasError=false;

            @Override
            public boolean onCache(String result) {
                response=result;
                return false;
            }

            @Override
            public void onSuccess(String result) {
                if(result!=null){
                    response=result;
                }
            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                hasError=true;
                MyDialog.closeDialog();
                Toast.makeText(VerifyPhoen.this,"服务器繁忙，请稍后重试",Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onCancelled(CancelledException cex) {

            }

            @Override
            public void onFinished() {
                if(!hasError&&response!=null){
                    Log.i("0000000",response);
                    try {
                        JSONObject jsonObject=new JSONObject(response);
                        String status=jsonObject.getString("status");
                        String msg=jsonObject.getString("msg");
                        // On status 1 the next screen opens and this one finishes; the server's
                        // msg is shown as a toast for every parsed reply, whether it succeeded or
                        // not.
                        if(status.equals("1")){
                            startActivity(new Intent(VerifyPhoen.this,XiuGaiPhone.class));
                            //修改页面
                            finish();
                        }
                        Toast.makeText(VerifyPhoen.this,msg,Toast.LENGTH_SHORT).show();
                        MyDialog.closeDialog();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }
}
