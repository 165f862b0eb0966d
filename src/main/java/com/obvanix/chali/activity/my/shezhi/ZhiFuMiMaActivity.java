/*
 * Changes the payment password. onClick validates the old password and two copies of the new one,
 * then xiugai posts them with the stored phone and token. The JSON reply is read in onFinished,
 * which can close the screen on success. Every path that gets a response closes the progress
 * dialog and shows a toast.
 */
package com.obvanix.chali.activity.my.shezhi;

import android.text.TextUtils;
import com.obvanix.chali.utils.NameSpace;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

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
 * 支付密码Activity
 */

public class ZhiFuMiMaActivity extends BaseActivity implements View.OnClickListener {

    private ImageView iv_left;
    private ImageView iv_right;
    private TextView tv_right;
    private TextView tv_title;
    private EditText ed_old_pwd;
    private EditText ed_new_one;
    private EditText ed_new_two;
    private Button btn_ok;

    @Override
    protected void setView() {
        setContentView(R.layout.activity_zhi_fu_mi_ma);
    }

    @Override
    protected void initView() {
        iv_left = (ImageView) findViewById(R.id.iv_left);
        iv_right = (ImageView) findViewById(R.id.iv_right);
        tv_right = (TextView) findViewById(R.id.tv_right);
        tv_title = (TextView) findViewById(R.id.tv_title);
        // The title is fixed, since this screen has only one mode.
        tv_title.setText("修改支付密码");

        ed_old_pwd = (EditText) findViewById(R.id.ed_old_pwd);
        ed_new_one = (EditText) findViewById(R.id.ed_new_one);
        ed_new_two = (EditText) findViewById(R.id.ed_new_two);
        btn_ok = (Button) findViewById(R.id.btn_ok);

    }

    /**
     * No setup is needed beyond the views, so this is empty.
     */
    @Override
    protected void initData() {

    }

    @Override
    protected void initLister() {
        iv_left.setOnClickListener(this);
        btn_ok.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_left:
                finish();
                break;
            case R.id.btn_ok:
                // Values are trimmed, so " 123456 " is compared and sent as "123456".
                String old_pwd=ed_old_pwd.getText().toString().trim();
                String new_one=ed_new_one.getText().toString().trim();
                String new_two=ed_new_two.getText().toString().trim();

                // Checks run in order: any empty field, then mismatched new entries, then new
                // equal to old. The first failure toasts and breaks, so no request is sent.
                if (TextUtils.isEmpty(old_pwd)||TextUtils.isEmpty(new_one)||TextUtils.isEmpty(new_two)){
                    Toast.makeText(ZhiFuMiMaActivity.this, "请输入6位支付密码", Toast.LENGTH_SHORT).show();
                    break;
                }else if (!new_one.equals(new_two)||!new_two.equals(new_one)) {
                    Toast.makeText(ZhiFuMiMaActivity.this, "两次输入的新密码不一致", Toast.LENGTH_SHORT).show();
                    break;
                }else if (old_pwd.equals(new_one)) {
                    Toast.makeText(ZhiFuMiMaActivity.this, "新旧密码密码不能一样", Toast.LENGTH_SHORT).show();
                    break;
                }
                // The dialog is closed later, in onError or onFinished.
                MyDialog.showDiaLog(this);
                xiugai(old_pwd,new_one);
                break;
        }
    }

    private void xiugai(String old_pwd, String new_one) {
        String url=NameSpace.CHANGEPAY_PASSWORD;
        RequestParams params=new RequestParams(url);
        // 1000*60 = 60000 ms, so a cached reply is usable for one minute.
        params.setCacheMaxAge(1000*60);
        // The phone is read fresh from StringUtils at send time, not stored in a field.
        params.addBodyParameter("phone",StringUtils.getPhone(this));
        params.addBodyParameter("payPassword",old_pwd);
        params.addBodyParameter("newPayPassword",new_one);
        params.addBodyParameter("token",StringUtils.getToken(this));

        // Returning false from onCache lets the network request still run. The cached body is kept
        // in response and replaced by any non-null network result, and onFinished parses whichever
        // came last.
        x.http().post(params, new Callback.CacheCallback<String>() {
            // response keeps the latest body from cache or network. hasError starts false, and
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
                // Closes the dialog and shows a server-busy toast on a failed request.
                MyDialog.closeDialog();
                Toast.makeText(ZhiFuMiMaActivity.this, "服务器繁忙，请稍后重试", Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onCancelled(Callback.CancelledException cex) {

            }

            @Override
            public void onFinished() {
                if (!hasError) {
                    // With no cached body and no successful reply, nothing is parsed here.
                    if (response!= null) {
                        Log.i("0000000000",response);
                        try {
                            JSONObject jsonObject=new JSONObject(response);
                            // getString throws JSONException if "status" or "msg" is missing,
                            // which skips the rest of this block for the catch below.
                            String status=jsonObject.getString("status");
                            String msg=jsonObject.getString("msg");
                            // "-1" clears the stored flag through StringUtils.setLoggedIn, and "1"
                            // closes the screen. The server's msg is toasted for every status.
                            if (status.equals("-1")){
                                StringUtils.setLoggedIn(ZhiFuMiMaActivity.this,false);
                            }else if (status.equals("1")){
                                finish();
                            }
                            // The dialog is closed before the server's message is toasted.
                            MyDialog.closeDialog();
                            Toast.makeText(ZhiFuMiMaActivity.this, msg, Toast.LENGTH_SHORT).show();
                        } catch (JSONException e) {
                            // Malformed JSON, or a reply missing status or msg, closes the dialog
                            // and shows the busy toast instead of a server message.
                            e.printStackTrace();
                            MyDialog.closeDialog();
                            Toast.makeText(ZhiFuMiMaActivity.this, "服务器繁忙，请稍后重试", Toast.LENGTH_SHORT).show();
                        }
                    }
                }
            }
        });
    }
}
