/*
 * Signs a user in with phone and password. The credentials are posted through xUtils to the login
 * endpoint, and on success the returned profile and token are saved in the "user" shared
 * preferences. initData pre-fills the form from those same preferences. The buttons submit, close
 * the screen, or open RegisterActivity or ForgotActivity. The request callback gathers the reply
 * across onCache, onSuccess and onError, and parses it only in onFinished, and only when no error
 * occurred.
 */
package com.obvanix.chali.activity.login;

import android.content.Context;
import com.obvanix.chali.utils.NameSpace;
import android.content.Intent;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.obvanix.chali.BaseActivity;
import com.obvanix.chali.R;
import com.obvanix.chali.utils.MyDialog;

import org.json.JSONObject;
import org.xutils.common.Callback;
import org.xutils.ex.HttpException;
import org.xutils.http.RequestParams;
import org.xutils.x;

public class LoginActivity extends BaseActivity implements View.OnClickListener{

    private ImageView iv_left;
    private TextView tv_title;
    private TextView tv_login;
    private EditText ed_phone;
    private EditText ed_passwold;
    /**
     * The preferences file named user, opened in initData. It is used to pre-fill the form and,
     * after a successful login, to store the profile. MODE_PRIVATE limits it to this app.
     */
    private SharedPreferences share;
    private TextView tv_zhuce;
    private TextView tv_wangji;

    @Override
    protected void setView() {
        setContentView(R.layout.activity_login);
    }

    @Override
    protected void initView() {
        ed_phone = (EditText) findViewById(R.id.ed_phone);
        ed_passwold = (EditText) findViewById(R.id.ed_passwold);
        tv_login = (TextView) findViewById(R.id.tv_login);
        tv_zhuce = (TextView) findViewById(R.id.tv_zhuce);
        tv_wangji = (TextView) findViewById(R.id.tv_wangji);

        iv_left = (ImageView) findViewById(R.id.iv_left);
        tv_title = (TextView) findViewById(R.id.tv_title);
        tv_title.setText("登陆");

    }

    @Override
    protected void initData() {
        share = getSharedPreferences("user", Context.MODE_PRIVATE);
        // Missing keys yield empty strings, so a first launch shows empty fields.
        ed_phone.setText(share.getString("phone", ""));
        ed_passwold.setText(share.getString("passwold", ""));
    }

    @Override
    protected void initLister() {
        iv_left.setOnClickListener(this);
        tv_login.setOnClickListener(this);
        tv_zhuce.setOnClickListener(this);
        tv_wangji.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        String phone = ed_phone.getText().toString();
        String passwold = ed_passwold.getText().toString();
        switch (v.getId()){
            case R.id.iv_left:
                finish();
                break;
            case R.id.tv_login:
                // Only emptiness is checked here. The phone is sent without the format check used
                // by the register and reset screens.
                if (TextUtils.isEmpty(phone)){
                    Toast.makeText(this, "账号不能为空", Toast.LENGTH_SHORT).show();
                }else if (TextUtils.isEmpty(passwold)){
                    Toast.makeText(this, "密码不能为空",Toast.LENGTH_SHORT).show();
                }else {
                    // The dialog is shown and the button disabled so taps cannot send duplicate
                    // requests. The error, non-1 status and parse-failure paths undo both.
                    MyDialog.showLoginDiaLog(LoginActivity.this);
                    tv_login.setEnabled(false);
                    login(phone,passwold);

                }
                break;
            case R.id.tv_zhuce:
                // Registration and reset open on top of this screen without finishing it, so
                // closing them lands back here.
                startActivity(new Intent(LoginActivity.this, RegisterActivity.class));

                break;

            case R.id.tv_wangji:
                startActivity(new Intent(LoginActivity.this,ForgotActivity.class));
                break;


        }
    }


    private void login(String phone,String passwold) {


        RequestParams params = new RequestParams(NameSpace.LOGIN);
        // A stored reply counts as fresh for 1000*60 = 60000 ms, one minute.
        params.setCacheMaxAge(1000*60);
        params.addBodyParameter("phone", phone);
        params.addBodyParameter("password", passwold);

        x.http().post(params, new Callback.CacheCallback<String>() {
            private String result = null;
            private boolean hasError = false;
            @Override
            public boolean onCache(String s) {
                // Returning false keeps the network request going. The cached body is kept until
                // onSuccess supplies a non-null one.
                result = s;
                return false;
            }

            @Override
            public void onSuccess(String s) {
                if (s != null) {
                    result = s;
                }
            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                //请求异常后的回调方法
                hasError = true;
                // Frees the form for a retry. hasError stops onFinished from parsing.
                MyDialog.closeDialog();
                tv_login.setEnabled(true);
                Toast.makeText(x.app(), ex.getMessage(), Toast.LENGTH_LONG).show();
                if (ex instanceof HttpException) { //网络错误
                    HttpException httpEx = (HttpException) ex;
                    int responseCode = httpEx.getCode();
                    String responseMsg = httpEx.getMessage();
                    String errorResult = httpEx.getResult();
                }else {

                    Toast.makeText(LoginActivity.this, "连接不到服务器", Toast.LENGTH_SHORT).show();
                }


            }

            @Override
            public void onCancelled(CancelledException e) {

            }

            @Override
            public void onFinished() {
                //不管成功或者失败都会回调此方法
                if (!hasError && result != null) {
                    // The editor is created up front but committed only when the inner user status
                    // is 1; in every other case nothing is written.
                    SharedPreferences.Editor edit = share.edit();
                    try {
                        JSONObject jsonObject = new JSONObject(result);
                        String status = jsonObject.getString("status");
                        String msg = jsonObject.getString("msg");
                        // Reply shape read here: status and msg at the top level, and data read as
                        // a string and parsed again to get token and user. user is parsed the same
                        // way and supplies its own status, phone, headimg, nickName, sex, username
                        // and level. Any missing key throws into the catch.
                        if (status.equals("1")){

                            MyDialog.closeDialog();
                            JSONObject object = new JSONObject(jsonObject.getString("data"));
                            String token = object.getString("token");
                            JSONObject asObject = new JSONObject(object.getString("user"));
                            String state = asObject.getString("status");
                            // The profile is saved only when the inner user status is 1. For any
                            // other value the screen still finishes below with nothing stored.
                            if (state.equals("1")){
                                edit.putString("phone",asObject.getString("phone"));
                                String fromImg = asObject.getString("headimg");
                                // The stored head image is an absolute address: a fixed server
                                // prefix followed by the relative headimg path from the reply.
                                String headImg = "http://www.app-server.example/app"+fromImg;
                                edit.putString("headimg",headImg);
                                edit.putString("nickName",asObject.getString("nickName"));
                                edit.putString("sex",asObject.getString("sex"));
                                edit.putString("username",asObject.getString("username"));
                                edit.putString("level",asObject.getString("level"));
                                edit.putBoolean("isBoolean",true);
                                edit.putString("token",token);
                                // commit writes synchronously before the finish() below, so the
                                // saved values are already in place for whatever reads these
                                // preferences next.
                                edit.commit();
                            }

                            finish();
                            Toast.makeText(LoginActivity.this, msg, Toast.LENGTH_SHORT).show();
                        }else if (status.equals("0")){
                            MyDialog.closeDialog();
                            tv_login.setEnabled(true);
                            Toast.makeText(LoginActivity.this, msg, Toast.LENGTH_SHORT).show();
                        }else {
                            MyDialog.closeDialog();
                            tv_login.setEnabled(true);
                            Toast.makeText(LoginActivity.this, msg, Toast.LENGTH_SHORT).show();

                        }

                    } catch (Exception e) {
                        // Parse failures and missing keys are reported as an unreachable server,
                        // and the button is enabled again.
                        e.printStackTrace();
                        MyDialog.closeDialog();
                        tv_login.setEnabled(true);
                        Toast.makeText(LoginActivity.this, "连接不到服务器", Toast.LENGTH_SHORT).show();
                    }
                }

            }
        });
    }


}
