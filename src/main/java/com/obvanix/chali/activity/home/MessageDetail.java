/*
 * Shows one web page, whose address comes in the "articleUrl" extra, with a back arrow that closes
 * the screen.
 */
package com.obvanix.chali.activity.home;

import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import com.obvanix.chali.BaseActivity;
import com.obvanix.chali.R;
import com.obvanix.chali.utils.MyWebViewClient;

/**
 * 消息详情: shows the page of the extra "articleUrl".
 */
public class MessageDetail extends BaseActivity {

    private ImageView iv_left;
    private TextView tv_title;
    private WebView web_show;
    private String articleUrl;

    @Override
    protected void setView() {
        setContentView(R.layout.activity_message_detail);
        // Read in setView so it is set before initData loads it.
        articleUrl = getIntent().getStringExtra("articleUrl");
    }

    @Override
    protected void initView() {
        iv_left = (ImageView) findViewById(R.id.iv_left);
        tv_title = (TextView) findViewById(R.id.tv_title);
        tv_title.setText("消息详情");
        web_show = (WebView) findViewById(R.id.web_show);
    }

    @Override
    protected void initData() {
        // JavaScript is enabled and the client is set before loadUrl, so they apply from the first
        // page.
        web_show.getSettings().setJavaScriptEnabled(true);
        web_show.setWebViewClient(new MyWebViewClient());
        web_show.loadUrl(articleUrl);
    }

    @Override
    protected void initLister() {
        iv_left.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }
}
