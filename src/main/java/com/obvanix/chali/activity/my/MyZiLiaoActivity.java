/*
 * Shows and edits the user's profile, which is held in the "user" preferences. show copies all
 * four values into the views on every onStart. Each edit builds a request for its own endpoint and
 * hands it to save: the avatar comes from the picker via onActivityResult, the nickname and sex
 * from dialogs. save adds the phone and token, posts the request, and on success stores the new
 * value and calls show again. Changing the phone is passed on to VerifyPhoen.
 */
package com.obvanix.chali.activity.my;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.obvanix.chali.BaseActivity;
import com.obvanix.chali.R;
import com.obvanix.chali.utils.MyDialog;
import com.obvanix.chali.utils.NameSpace;
import com.obvanix.chali.utils.StringUtils;
import com.obvanix.chali.view.CircleImageView;
import com.squareup.picasso.Picasso;

import org.json.JSONException;
import org.json.JSONObject;
import org.xutils.common.Callback;
import org.xutils.http.RequestParams;
import org.xutils.x;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * 个人资料: the avatar, nickname, sex and phone of the session. A new avatar (picked with the
 * system picker), nickname or sex is saved on the server, then in the "user" preferences, which
 * the my tab reads. The phone row starts the phone change at VerifyPhoen.
 */
public class MyZiLiaoActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Request code matched in onActivityResult.
     */
    private static final int PICK_IMAGE = 1;
    /**
     * The tapped index picks both the value sent and the value stored; for example, which 1 sends
     * and saves 女.
     */
    private static final String[] SEXES = {"男", "女"};

    private ImageView iv_left;
    private TextView tv_title;
    private RelativeLayout rl_touxiang, rl_nicheng, rl_sex, rl_phone;
    private CircleImageView civ_touxiang;
    private TextView tv_nicheng, tv_sex, tv_phone;
    /**
     * Opened in setView, so it is ready before show runs in onStart.
     */
    private SharedPreferences share;

    @Override
    protected void setView() {
        setContentView(R.layout.activity_my_zi_liao);
        share = getSharedPreferences("user", Context.MODE_PRIVATE);
    }

    @Override
    protected void initView() {
        iv_left = (ImageView) findViewById(R.id.iv_left);
        tv_title = (TextView) findViewById(R.id.tv_title);
        tv_title.setText("个人资料");
        rl_touxiang = (RelativeLayout) findViewById(R.id.rl_touxiang);// 头像
        rl_nicheng = (RelativeLayout) findViewById(R.id.rl_nicheng);// 昵称
        rl_sex = (RelativeLayout) findViewById(R.id.rl_sex);// 性别
        rl_phone = (RelativeLayout) findViewById(R.id.rl_phone);// 手机号码
        civ_touxiang = (CircleImageView) findViewById(R.id.civ_touxiang);
        tv_nicheng = (TextView) findViewById(R.id.tv_nicheng);
        tv_sex = (TextView) findViewById(R.id.tv_sex);
        tv_phone = (TextView) findViewById(R.id.tv_phone);
    }

    /**
     * Left empty because the views are filled in onStart, which runs after onCreate on every
     * start.
     */
    @Override
    protected void initData() {
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Read on every start: the phone changes while XiuGaiPhone is on top.
        show();
    }

    private void show() {
        // The error image is shown when the saved address cannot be loaded.
        Picasso.with(this).load(share.getString("headimg", null)).error(R.drawable.loadingerr)
                .into(civ_touxiang);
        tv_nicheng.setText(share.getString("nickName", ""));
        tv_sex.setText(share.getString("sex", ""));
        tv_phone.setText(share.getString("phone", ""));
    }

    @Override
    protected void initLister() {
        iv_left.setOnClickListener(this);
        rl_touxiang.setOnClickListener(this);
        rl_nicheng.setOnClickListener(this);
        rl_sex.setOnClickListener(this);
        rl_phone.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_left:
                finish();
                break;
            case R.id.rl_touxiang:
                // Lets the user choose any image; the result arrives in onActivityResult with
                // PICK_IMAGE.
                startActivityForResult(new Intent(Intent.ACTION_PICK).setType("image/*"), PICK_IMAGE);
                break;
            case R.id.rl_nicheng:
                changeNickName();
                break;
            case R.id.rl_sex:
                new AlertDialog.Builder(this).setTitle("性别")
                        .setItems(SEXES, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                RequestParams params = new RequestParams(NameSpace.MODIF_YSEX);
                                params.addBodyParameter("sex", SEXES[which]);
                                save(params, "sex", SEXES[which]);
                            }
                        }).show();
                break;
            case R.id.rl_phone:
                startActivity(new Intent(this, VerifyPhoen.class));
                break;
        }
    }

    private void changeNickName() {
        final EditText ed_name = new EditText(this);
        // The dialog starts with the current nickname.
        ed_name.setText(share.getString("nickName", ""));
        new AlertDialog.Builder(this).setTitle("修改昵称").setView(ed_name)
                .setNegativeButton("取消", null)
                .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Trimmed, so a name made only of spaces is rejected before any request is
                        // sent.
                        String name = ed_name.getText().toString().trim();
                        if (TextUtils.isEmpty(name)) {
                            Toast.makeText(MyZiLiaoActivity.this, "昵称不能为空", Toast.LENGTH_SHORT).show();
                            return;
                        }
                        RequestParams params = new RequestParams(NameSpace.MODIFY_NICKNAME);
                        params.addBodyParameter("nickName", name);
                        save(params, "nickName", name);
                    }
                }).show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled pick, another request code or a missing image URI returns without doing
        // anything.
        if (requestCode != PICK_IMAGE || resultCode != RESULT_OK || data == null || data.getData() == null) {
            return;
        }
        // The picked image is copied to a file, which xUtils sends as a multipart part.
        File file = new File(getCacheDir(), "headimg.png");
        try {
            InputStream in = getContentResolver().openInputStream(data.getData());
            // The cache file has a fixed name and is overwritten on each pick.
            OutputStream out = new FileOutputStream(file);
            byte[] buffer = new byte[8192];
            // Copies in 8 KB chunks until read signals the end of the stream with -1.
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
            in.close();
            out.close();
        } catch (IOException | RuntimeException e) {
            Toast.makeText(this, "无法读取图片", Toast.LENGTH_SHORT).show();
            return;
        }
        RequestParams params = new RequestParams(NameSpace.MODIFY_HEADIMG);
        params.setMultipart(true);
        params.addBodyParameter("headimg", file, "image/png");
        // A null value tells save to take the stored avatar address from the server's reply.
        save(params, "headimg", null);
    }

    /**
     * Sends one change with the session's phone and token. On status "1" the value (for the
     * avatar: the path the server answers) goes into the session under key; "-1" logs out.
     */
    private void save(RequestParams params, final String key, final String value) {
        // Every change is sent with the session's phone and token.
        params.addBodyParameter("phone", StringUtils.getPhone(this));
        params.addBodyParameter("token", StringUtils.getToken(this));
        // The dialog is closed in onSuccess and in onError.
        MyDialog.showDiaLog(this);
        x.http().post(params, new Callback.CommonCallback<String>() {
            @Override
            public void onSuccess(String result) {
                MyDialog.closeDialog();
                try {
                    JSONObject jsonObject = new JSONObject(result);
                    String status = jsonObject.getString("status");
                    String msg = jsonObject.getString("msg");
                    if (status.equals("1")) {
                        // For the avatar, the stored value is a fixed server prefix plus the path
                        // in the reply. For example, data {"headimg":"/upload/a.png"} stores the
                        // prefix followed by /upload/a.png.
                        String saved = value != null ? value : "http://www.app-server.example/app"
                                + new JSONObject(jsonObject.getString("data")).getString("headimg");
                        // commit writes before returning, so show reads the new value.
                        share.edit().putString(key, saved).commit();
                        show();
                    } else if (status.equals("-1")) {
                        StringUtils.setLoggedIn(MyZiLiaoActivity.this, false);
                        finish();
                    }
                    // The server's msg is shown for every status.
                    Toast.makeText(MyZiLiaoActivity.this, msg, Toast.LENGTH_SHORT).show();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                MyDialog.closeDialog();
                Toast.makeText(MyZiLiaoActivity.this, StringUtils.FAN_MANG, Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onCancelled(CancelledException cex) {
            }

            @Override
            public void onFinished() {
            }
        });
    }
}
