/*
 * Opens the user's level page in a WebView, passing phone and token as query parameters, with
 * JavaScript on. A red progress bar tracks page loading and hides once it reaches 100.
 */
package com.obvanix.chali.activity.my;

import android.graphics.Color;
import com.obvanix.chali.utils.NameSpace;
import android.graphics.PorterDuff;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.obvanix.chali.BaseActivity;
import com.obvanix.chali.R;
import com.obvanix.chali.utils.MyWebViewClient;
import com.obvanix.chali.utils.StringUtils;

public class MyLevelActivity extends BaseActivity {
    ImageView iv_left;
    TextView tv_title;
    private WebView web_show;
    private ProgressBar web_bar;
    @Override
    protected void setView() {
        setContentView(R.layout.activity_my_level);
    }

    @Override
    protected void initView() {
        iv_left = (ImageView)findViewById(R.id.iv_left);
        tv_title = (TextView)findViewById(R.id.tv_title);
        web_show = (WebView)findViewById(R.id.web_show);
        web_bar = (ProgressBar)findViewById(R.id.web_bar);
        // SRC_IN tints the bar's progress drawable solid red.
        web_bar.getProgressDrawable().setColorFilter(Color.RED,PorterDuff.Mode.SRC_IN);
        tv_title.setText("我的等级");
    }

    @Override
    protected void initData() {
        web_show.getSettings().setJavaScriptEnabled(true);
        // Phone and token are joined into the URL as they are, with no encoding.
        web_show.loadUrl(NameSpace.MY_LEVEL+"?phone="+StringUtils.getPhone(this)+"&token="+StringUtils.getToken(this));
        web_show.setWebViewClient(new MyWebViewClient());
    }

    @Override
    protected void initLister() {
        iv_left.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        web_show.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                super.onProgressChanged(view, newProgress);
                web_bar.setProgress(newProgress);
                // Progress runs from 0 to 100; the bar shows again if a later load reports less
                // than 100.
                if (newProgress == 100) {
                    web_bar.setVisibility(View.GONE);
                } else {
                    web_bar.setVisibility(View.VISIBLE);
                }
            }
        });
    }
}
