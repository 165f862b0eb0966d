/*
 * Settings menu that opens the account-and-security screen, asks before clearing cached data and
 * logs the user out. Exit calls StringUtils.setLoggedIn(false) and returns RESULT_OK to the
 * caller; the back arrow just closes the screen.
 */
package com.obvanix.chali.activity.my.shezhi;

import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obvanix.chali.BaseActivity;
import com.obvanix.chali.R;
import com.obvanix.chali.utils.DataCleanManager;
import com.obvanix.chali.utils.StringUtils;

public class MySheZhiActivity extends BaseActivity implements View.OnClickListener {

	private ImageView iv_left, iv_right;
	private TextView tv_title, tv_right;
	private RelativeLayout rl_zhaq, rl_tuisong, rl_huancun;
	private Button btn_exit;

	@Override
	protected void setView() {
		setContentView(R.layout.activity_my_she_zhi);
	}

	@Override
	protected void initView() {
		iv_left = (ImageView) findViewById(R.id.iv_left);
		iv_right = (ImageView) findViewById(R.id.iv_right);
		tv_right = (TextView) findViewById(R.id.tv_right);
		tv_title = (TextView) findViewById(R.id.tv_title);

		tv_title.setText("设置");
		rl_zhaq = (RelativeLayout) findViewById(R.id.rl_zhaq);// 账号与安全
		rl_tuisong = (RelativeLayout) findViewById(R.id.rl_tuisong);// 推送设置
		rl_huancun = (RelativeLayout) findViewById(R.id.rl_huancun);// 清理缓存
		btn_exit = (Button) findViewById(R.id.btn_exit);

	}

	@Override
	protected void initData() {
	}

	@Override
	protected void initLister() {
		iv_left.setOnClickListener(this);
		rl_zhaq.setOnClickListener(this);
		rl_tuisong.setOnClickListener(this);
		rl_huancun.setOnClickListener(this);
		btn_exit.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.rl_zhaq:
			startActivity(new Intent(MySheZhiActivity.this,
					AnQuanActivity.class));
			break;
		case R.id.rl_huancun:
			clearCache();
			break;
		case R.id.btn_exit:
			// Exit clears the flag through StringUtils.setLoggedIn and returns RESULT_OK, on which
			// MyFragment selects the home tab. Only this path sets a result.
			StringUtils.setLoggedIn(this, false);
			MySheZhiActivity.this.setResult(RESULT_OK);
			MySheZhiActivity.this.finish();
			break;

		case R.id.iv_left:
			MySheZhiActivity.this.finish();
			break;
		default:
			break;
		}
	}

	// 清除缓存
	private void clearCache() {
		// create() builds the dialog first so that setButton can attach both buttons before
		// show().
		final AlertDialog alert = new AlertDialog.Builder(this).create();
		alert.setTitle("操作提示");
		alert.setMessage("您确定要清除缓存吗？");
		// The cancel listener is empty; tapping an AlertDialog button already dismisses the
		// dialog.
		alert.setButton(AlertDialog.BUTTON_NEGATIVE, "取消",
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {

					}
				});
		alert.setButton(AlertDialog.BUTTON_POSITIVE, "确定",
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						// The cache is cleared only after the user confirms with the positive
						// button.
						DataCleanManager.clearAllCache(MySheZhiActivity.this);
					}
				});
		alert.show();
	}
}
