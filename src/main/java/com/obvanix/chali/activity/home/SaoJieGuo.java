/*
 * Shows the page named by the "url" intent extra in a WebView under a fixed title, and the left
 * icon closes the screen. Only http and https addresses are loaded.
 */
package com.obvanix.chali.activity.home;

import android.net.Uri;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import com.obvanix.chali.BaseActivity;
import com.obvanix.chali.R;
import com.obvanix.chali.utils.MyWebViewClient;

public class SaoJieGuo extends BaseActivity {
    private WebView web_show;
    private ImageView iv_left ;
    private TextView tv_title ;
    private TextView tv_show;
    private String url;
    @Override
    protected void setView() {
        setContentView(R.layout.activity_sao_hue_guo);
        url=getIntent().getStringExtra("url");
    }

    @Override
    protected void initView() {
        web_show= (WebView) findViewById(R.id.web_show);
        iv_left = (ImageView) findViewById(R.id.iv_left);
        tv_title = (TextView) findViewById(R.id.tv_title);
        tv_title.setText("扫码结果");
    }

    @Override
    protected void initData() {
            //wenview的基础设置
            web_show.getSettings().setJavaScriptEnabled(true);
            // JavaScript runs, but the WebView may not open file URLs, and MyWebViewClient is set
            // as its page client.
            web_show.getSettings().setAllowFileAccess(false);
            web_show.setWebViewClient(new MyWebViewClient());
            // Nothing loads unless the extra passes isWebUrl, so a missing or non-web value leaves
            // the page blank.
            if (isWebUrl(url)) {
                web_show.loadUrl(url);
            }

    }

    private static boolean isWebUrl(String url) {
        if (url == null) {
            return false;
        }
        String scheme = Uri.parse(url.trim()).getScheme();
        return "http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme);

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
