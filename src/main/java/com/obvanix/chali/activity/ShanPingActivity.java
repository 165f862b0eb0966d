/*
 * Splash screen that fades an image in for 2 seconds, then opens MainActivity and finishes itself,
 * so back cannot return to it. On API 15 and later it adjusts the window flags before the image
 * shows.
 */
package com.obvanix.chali.activity;

import android.content.Intent;
import android.os.Build;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageView;

import com.obvanix.chali.BaseActivity;
import com.obvanix.chali.MainActivity;
import com.obvanix.chali.R;

public class ShanPingActivity extends BaseActivity {

    //闪屏动画
    private AlphaAnimation alphaAnimation;
    private ImageView iv_shan;


    @Override
    protected void setView() {

        setContentView(R.layout.activity_shan_ping);
        // Translucent status is added and then cleared at once, so the net flags are system bar
        // backgrounds drawn and a translucent navigation bar.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
            Window window = getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            //设置透明导航栏
            window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
        }
    }

    @Override
    protected void initView() {
        iv_shan = (ImageView) findViewById(R.id.iv_shan);
        // The image fades in from 10% to full opacity over the run.
        alphaAnimation = new AlphaAnimation(0.1f, 1.0f);
        alphaAnimation.setDuration(2000);
        iv_shan.startAnimation(alphaAnimation);
        alphaAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // finish() removes the splash from the back stack once MainActivity starts.
                startActivity(new Intent(ShanPingActivity.this, MainActivity.class));
                finish();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
    }

    @Override
    protected void initData() {

    }

    @Override
    protected void initLister() {

    }

}
