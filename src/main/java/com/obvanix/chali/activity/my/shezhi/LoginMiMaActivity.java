/*
 * Changes the login password. onClick trims the three fields, rejects any that are empty, rejects
 * two new entries that differ and rejects a new password equal to the old one. Only then does it
 * show the progress dialog and call xiugai. xiugai posts the current phone number, old and new
 * password and token with xUtils, and onFinished acts on the reply's status once the request ends.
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
import org.xutils.common.Callback.CacheCallback;
import org.xutils.common.Callback.CancelledException;
import org.xutils.http.RequestParams;
import org.xutils.x;

public class LoginMiMaActivity extends BaseActivity implements View.OnClickListener {

	private ImageView iv_left, iv_right;
	private TextView tv_title, tv_right;
	private EditText ed_old_pwd, ed_new_one, ed_new_two;
	private Button btn_ok;

	@Override
	protected void setView() {
		setContentView(R.layout.activity_login_mi_ma);
	}

	@Override
	protected void initView() {
		iv_left = (ImageView) findViewById(R.id.iv_left);
		iv_right = (ImageView) findViewById(R.id.iv_right);
		tv_right = (TextView) findViewById(R.id.tv_right);
		tv_title = (TextView) findViewById(R.id.tv_title);

		tv_title.setText("修改登录密码");
		ed_old_pwd = (EditText) findViewById(R.id.ed_old_pwd);
		ed_new_one = (EditText) findViewById(R.id.ed_new_one);
		ed_new_two = (EditText) findViewById(R.id.ed_new_two);
		btn_ok = (Button) findViewById(R.id.btn_ok);
	}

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
		case R.id.btn_ok:
			// Trimming makes "abc " and "abc" count as the same password in the checks below and
			// in the request.
			String old_pwd = ed_old_pwd.getText().toString().trim();
			String new_one = ed_new_one.getText().toString().trim();
			String new_two = ed_new_two.getText().toString().trim();

			if (TextUtils.isEmpty(old_pwd) || TextUtils.isEmpty(new_one)
					|| TextUtils.isEmpty(new_two)) {
				Toast.makeText(this, "请输入正确内容", Toast.LENGTH_SHORT)
						.show();
			} else {
				// A single equals already decides the match; for example "abc1" and "abc2" reach
				// the mismatch toast.
				if (new_one.equals(new_two) && new_two.equals(new_one)) {
					// A new password equal to the old one is refused here, with no request sent.
					if (old_pwd.equals(new_one)) {
						Toast.makeText(this, "新旧密码密码不能一样",
								Toast.LENGTH_SHORT).show();
					} else {
						// The dialog is closed either in onError or after a reply is parsed in
						// onFinished.
						MyDialog.showDiaLog(this);
						xiugai(old_pwd, new_one);
					}
				} else {
					Toast.makeText(this, "两次输入的新密码不一致",
							Toast.LENGTH_SHORT).show();
				}
			}

			break;
		case R.id.iv_left:
			finish();
			break;
		default:
			break;
		}
	}

	private void xiugai(String old_pwd, String new_one) {
		RequestParams params = new RequestParams(
				NameSpace.CHANGE_PASSWORD);
		// The cache age is 1000 * 60 ms, which is 60 seconds.
		params.setCacheMaxAge(1000 * 60);
		// The account is identified by the phone number and token from StringUtils, not by
		// anything typed on this screen.
		params.addBodyParameter("phone", StringUtils.getPhone(this));
		params.addBodyParameter("password", old_pwd);
		params.addBodyParameter("newPassword", new_one);
		params.addBodyParameter("token", StringUtils.getToken(this));

		x.http().post(params, new CacheCallback<String>() {

			private String response = null;
			private boolean hasError = false;

			@Override
			public boolean onCache(String result) {
				// A cached body is kept but the request still goes to the network, and onSuccess
				// replaces it with any non-null result. hasError is never set in this callback,
				// so onFinished parses whatever response holds.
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
				// Closes the dialog and shows the busy toast; onFinished still runs afterwards.
				MyDialog.closeDialog();
				Toast.makeText(LoginMiMaActivity.this, "服务器繁忙，请稍后重试",
						Toast.LENGTH_SHORT).show();
			}

			@Override
			public void onCancelled(CancelledException cex) {
			}

			@Override
			public void onFinished() {
				// Parsing happens only when a body was received, from the cache or the network.
				if (!hasError) {
					if (response != null) {
						Log.i("0000000000", response);
						try {
							JSONObject jsonObject = new JSONObject(response);
							String status = jsonObject.getString("status");
							String msg = jsonObject.getString("msg");
							// Status "-1" makes the same StringUtils.setLoggedIn(false) call as the
							// settings exit button. Status "1" closes the screen. Any other status
							// shows the server msg.
							if (status.equals("-1")) {
								StringUtils
										.setLoggedIn(LoginMiMaActivity.this,
												false);
							} else if (status.equals("1")) {
								finish();
							} else {
								Toast.makeText(LoginMiMaActivity.this,
										msg, Toast.LENGTH_SHORT)
										.show();
							}
							// Runs for every status that parses, including "1" after finish() has
							// been requested.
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
