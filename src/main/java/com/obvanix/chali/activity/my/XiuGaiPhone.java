/*
 * Lets the user replace the stored phone number with a new 11-character one, confirmed by a
 * 4-character code sent by SMS. Tapping tv_num checks the number's format, asks SMSSDK to send a
 * code and starts a background thread that counts the shared field ss down and posts -9 ticks and
 * a final -8 to handler. SMSSDK results reach the same handler through the EventHandler registered
 * in initData. btn_ok is enabled only while both fields have the right length. Tapping it posts
 * the change with xUtils, and a status of "1" writes the new number into the "user" preferences
 * and closes the screen.
 */
package com.obvanix.chali.activity.my;

import android.content.SharedPreferences;
import com.obvanix.chali.utils.NameSpace;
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
import org.xutils.common.Callback.CacheCallback;
import org.xutils.common.Callback.CancelledException;
import org.xutils.http.RequestParams;
import org.xutils.x;

public class XiuGaiPhone extends BaseActivity implements View.OnClickListener {

	private TextView tv_title, tv_num, btn_ok;
	private ImageView iv_left;
	private EditText ediText, ed_phone;
	private SharedPreferences share;
	private String phone;
	private EventHandler eventHandler;

	@Override
	protected void setView() {
		setContentView(R.layout.activity_xiu_gai_phone);
		// The "user" preferences are kept so that a successful change can write the new phone
		// number there from onFinished.
		share = getSharedPreferences("user", MODE_PRIVATE);
	}

	@Override
	protected void initView() {
		tv_title = (TextView) findViewById(R.id.tv_title);
		tv_num = (TextView) findViewById(R.id.tv_num);
		iv_left = (ImageView) findViewById(R.id.iv_left);
		ediText = (EditText) findViewById(R.id.ediText);
		ed_phone = (EditText) findViewById(R.id.ed_phone);
		btn_ok = (TextView) findViewById(R.id.btn_ok);

		tv_title.setText("修改手机号码");
		btn_ok.setEnabled(false);// 设置按钮禁用

	}

	@Override
	protected void initData() {
		// 初始化EventHandler
		eventHandler = new EventHandler() {
			@Override
			public void afterEvent(int event, int result, Object data) {
				// A new Message keeps what at 0, so handleMessage does not take it for a -9 or -8
				// countdown message and sends it to the SMS result branch; event, result and data
				// travel in arg1, arg2 and obj.
				Message msg = new Message();
				msg.arg1 = event;
				msg.arg2 = result;
				msg.obj = data;
				handler.sendMessage(msg);
			}
		};
		// 注册SDK
		SMSSDK.registerEventHandler(eventHandler);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Unregisters the handler that initData registered, so SMSSDK stops calling into this
		// destroyed screen.
		SMSSDK.unregisterEventHandler(eventHandler);
	}

	@Override
	protected void initLister() {
		tv_num.setOnClickListener(this);
		iv_left.setOnClickListener(this);
		btn_ok.setOnClickListener(this);
		ed_phone.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				// Only the length is checked here, so "12345678901" enables the button; the
				// number's format is checked only when a code is requested.
				if (s.length() == 11) {
					phoneEntered = true;
				} else {
					phoneEntered = false;
				}
				// Both watchers use the same rule with each other's last flag, so the button turns
				// on only when the latest edit of either field leaves the number at 11 characters
				// and the code at 4.
				if (phoneEntered && codeEntered) {
					btn_ok.setEnabled(true);// 设置按钮可用
					btn_ok.setBackground(ContextCompat.getDrawable(XiuGaiPhone.this,
							R.drawable.shape_btn));
				} else {
					btn_ok.setEnabled(false);// 设置按钮禁用
					btn_ok.setBackground(ContextCompat.getDrawable(XiuGaiPhone.this,
							R.drawable.shape_hui));
				}
			}
		});
		ediText.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				// Exactly 4 characters count as a complete code; 3 or 5 disable the button again.
				if (s.length() == 4) {
					codeEntered = true;
				} else {
					codeEntered = false;
				}
				if (phoneEntered && codeEntered) {
					btn_ok.setEnabled(true);// 设置按钮可用
					btn_ok.setBackground(ContextCompat.getDrawable(XiuGaiPhone.this,
							R.drawable.shape_btn));
				} else {
					btn_ok.setEnabled(false);// 设置按钮禁用
					btn_ok.setBackground(ContextCompat.getDrawable(XiuGaiPhone.this,
							R.drawable.shape_hui));
				}
			}
		});
	}

	/**
	 * phoneEntered is set by the phone field's watcher and codeEntered by the code field's watcher.
	 */
	boolean phoneEntered = false, codeEntered = false;

	@Override
	public void onClick(View v) {
		// Read on every click, so phone holds whatever the field showed at the last tap;
		// onFinished later saves this value.
		phone = ed_phone.getText().toString();

		switch (v.getId()) {
		case R.id.btn_ok:
			// The progress dialog stays up until onError or a parsed reply in onFinished closes
			// it.
			MyDialog.showDiaLog(this);
			xiugai();
			break;
		case R.id.tv_num:
			// Accepts 11 digits that start with 1 and then 3, 4, 5, 7 or 8, so "13800000000"
			// passes and "12800000000" or a 10-digit number is refused.
			if (!phone.matches("^1[34578]\\d{9}$")) {
				Toast.makeText(this, "请输入正确额手机号", Toast.LENGTH_SHORT).show();
				return;
			}
			if (StringUtils.isOpenNetwork(this)) {
				// 发送短信
				SMSSDK.getVerificationCode("86", phone);
				Log.i("asd", SMSSDK.getVersion());
				// 倒计时
				tv_num.setClickable(false);
				tv_num.setText("重新发送（" + ss + ")");
				new Thread(new Runnable() {
					@Override
					public void run() {
						// The worker lowers ss once a second and sends -9 each time, so the label
						// runs from 60 down to 1; after the loop it sends -8, which resets ss to
						// 60 for the next request.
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
						handler.sendEmptyMessage(-8);
					}
				}).start();
			} else {
				Toast.makeText(this, "网络无连接，请检查网络！", Toast.LENGTH_SHORT).show();
			}
			break;
		case R.id.iv_left:
			XiuGaiPhone.this.finish();
			break;
		default:
			break;
		}
	}

	/**
	 * 倒计时控制
	 */
	private int ss = 60;
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// -9 and -8 come from the countdown thread; every other message is an SMSSDK event
			// forwarded by afterEvent.
			if (msg.what == -9) {
				tv_num.setText("重新发送(" + ss + ")");
			} else if (msg.what == -8) {
				tv_num.setText("重新获取");
				tv_num.setClickable(true);
				ss = 60;
			} else {
				int event = msg.arg1;
				int result = msg.arg2;
				Object data = msg.obj;
				// Only a successful code request shows a toast; on a failure data is cast to
				// Throwable and only its stack trace is printed.
				if (result == SMSSDK.RESULT_COMPLETE) {
					if (event == SMSSDK.EVENT_SUBMIT_VERIFICATION_CODE) {// 提交验证码成功
					} else if (event == SMSSDK.EVENT_GET_VERIFICATION_CODE) {
						Toast.makeText(getApplicationContext(), "验证码已经发送",
								Toast.LENGTH_SHORT).show();
					}
				} else {
					((Throwable) data).printStackTrace();
				}
			}
		}
	};

	private void xiugai() {
		// Sends the current number from StringUtils.getPhone together with the token, the new
		// number, the typed code and the fixed platform value "android".
		RequestParams params = new RequestParams(
				NameSpace.MODIFY_PHONE);
		// The cache age is 1000 * 60 ms, which is 60 seconds.
		params.setCacheMaxAge(1000 * 60);
		params.addBodyParameter("phone", StringUtils.getPhone(this));

		params.addBodyParameter("token", StringUtils.getToken(this));
		params.addBodyParameter("newPhone", ed_phone.getText().toString());
		params.addBodyParameter("code", ediText.getText().toString());
		params.addBodyParameter("identify", "android");

		x.http().post(params, new CacheCallback<String>() {

			private String response = null;
			// It only marks that onError ran.
			private boolean hasError = false;

			// Drops any cached body and returns false, which in xUtils means the cache is not used
			// and the request goes on to the network.
			@Override
			public boolean onCache(String result) {
				response = null;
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
				MyDialog.closeDialog();
				// Setting hasError makes onFinished skip parsing, since the dialog and toast are
				// already handled here.
				hasError = true;
				Toast.makeText(XiuGaiPhone.this, "服务器繁忙，请稍后重试",
						Toast.LENGTH_SHORT).show();
			}

			@Override
			public void onCancelled(CancelledException cex) {
			}

			@Override
			public void onFinished() {
				// onFinished runs after either success or error, so the flag and a non-null
				// response decide whether a reply is parsed.
				if (!hasError) {
					if (response != null) {
						try {
							JSONObject jsonObject = new JSONObject(response);
							String status = jsonObject.getString("status");
							String msg = jsonObject.getString("msg");
							// Only status "1" saves the number and finishes; the server's msg is
							// shown for every status that parses.
							if (status.equals("1")) {
								SharedPreferences.Editor editor = XiuGaiPhone.this.share
										.edit();
								editor.putString("phone", phone);
								editor.commit();
								finish();
							}
							Toast.makeText(XiuGaiPhone.this, msg,
									Toast.LENGTH_SHORT).show();
							MyDialog.closeDialog();
						} catch (JSONException e) {
							e.printStackTrace();
							MyDialog.closeDialog();
							Toast.makeText(XiuGaiPhone.this, "服务器繁忙，请稍后重试", Toast.LENGTH_SHORT).show();
						}

					}
				}
			}

		});
	}
}
