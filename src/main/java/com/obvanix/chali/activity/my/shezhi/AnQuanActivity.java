/*
 * Account-and-security menu with links to change the login password, change the payment password
 * and reset a forgotten one. FindPay.findPay runs each time the screen starts, and the two payment
 * rows branch on FindPay.getIsHavePayPassword(): "y" and "n" open different screens, and any other
 * value shows a busy toast and queries again.
 */
package com.obvanix.chali.activity.my.shezhi;

import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.obvanix.chali.BaseActivity;
import com.obvanix.chali.R;
import com.obvanix.chali.utils.FindPay;

public class AnQuanActivity extends BaseActivity implements View.OnClickListener {

	private ImageView iv_left, iv_right;
	private TextView tv_title, tv_right;
	private RelativeLayout rl_change, rl_xgzfmi, rl_wangji;

	@Override
	protected void setView() {
		setContentView(R.layout.activity_an_quan);

	}

	@Override
	protected void onStart() {
		super.onStart();
		// Runs on every start, including a return from a payment screen, so the "y"/"n" state is
		// queried again before the rows are tapped.
		FindPay.findPay(AnQuanActivity.this);
	}

	@Override
	protected void initView() {
		iv_left = (ImageView) findViewById(R.id.iv_left);
		iv_right = (ImageView) findViewById(R.id.iv_right);
		tv_right = (TextView) findViewById(R.id.tv_right);
		tv_title = (TextView) findViewById(R.id.tv_title);

		tv_title.setText("账号与安全");
		rl_change = (RelativeLayout) findViewById(R.id.rl_change);// 修改登陆密码
		rl_xgzfmi = (RelativeLayout) findViewById(R.id.rl_xgzfmi);// 修改支付密码
		rl_wangji = (RelativeLayout) findViewById(R.id.rl_wangji);// 忘记支付密码
	}

	@Override
	protected void initData() {
	}

	@Override
	protected void initLister() {
		iv_left.setOnClickListener(this);
		rl_change.setOnClickListener(this);
		rl_xgzfmi.setOnClickListener(this);
		rl_wangji.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.rl_change:
			startActivity(new Intent(AnQuanActivity.this,
					LoginMiMaActivity.class));
			break;
		case R.id.rl_xgzfmi:
			// "y" opens ZhiFuMiMaActivity; "n" opens WangJiZhiFuActivity with key 1 instead, so a
			// user without a payment password is sent to set one.
			if (FindPay.getIsHavePayPassword().equals("y")) {
				startActivity(new Intent(AnQuanActivity.this,
						ZhiFuMiMaActivity.class));
			} else if (FindPay.getIsHavePayPassword().equals("n")) {

				startActivity(new Intent(AnQuanActivity.this,
						WangJiZhiFuActivity.class).putExtra("key", 1));
				Toast.makeText(AnQuanActivity.this, "请设置支付密码",
						Toast.LENGTH_SHORT).show();
			} else {
				Toast.makeText(AnQuanActivity.this, "服务器繁忙，请稍后再试",
						Toast.LENGTH_SHORT).show();
				// Starts a new query so that a later tap can find "y" or "n".
				FindPay.findPay(AnQuanActivity.this);
			}
			break;
		case R.id.rl_wangji:
			// With "y" the forgot-password row opens WangJiZhiFuActivity with no extra; with "n"
			// it shows the same key 1 screen as the change row.
			if (FindPay.getIsHavePayPassword().equals("y")) {
				startActivity(new Intent(AnQuanActivity.this,
						WangJiZhiFuActivity.class));
			} else if (FindPay.getIsHavePayPassword().equals("n")) {
				Toast.makeText(AnQuanActivity.this, "请设置支付密码",
						Toast.LENGTH_SHORT).show();
				startActivity(new Intent(AnQuanActivity.this,
						WangJiZhiFuActivity.class).putExtra("key", 1));
			} else {
				Toast.makeText(AnQuanActivity.this, "服务器繁忙，请稍后再试",
						Toast.LENGTH_SHORT).show();
				FindPay.findPay(AnQuanActivity.this);
			}
			break;
		case R.id.iv_left:
			AnQuanActivity.this.finish();
			break;
		default:
			break;
		}
	}
}
