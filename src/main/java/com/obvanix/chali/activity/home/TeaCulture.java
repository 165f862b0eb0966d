/*
 * Shows one article in a WebView, with JavaScript on, loaded from NameSpace.GET_ART with the artid
 * intent extra appended. The back arrow closes the screen.
 */
package com.obvanix.chali.activity.home;

import android.view.View;
import com.obvanix.chali.utils.NameSpace;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.TextView;

import com.obvanix.chali.BaseActivity;
import com.obvanix.chali.R;

/**
 * 茶文化
 */
public class TeaCulture extends BaseActivity {

    private ImageView iv_left, iv_right;//左返回
    private TextView tv_right, tv_title;//右边文本 标题
    private WebView web_show;//显示
    private String artid;//id

    @Override
    protected void setView() {
        setContentView(R.layout.activity_tea_culture);
        artid = getIntent().getStringExtra("artid");
    }

    @Override
    protected void initView() {
        iv_left = (ImageView) findViewById(R.id.iv_left);
        iv_right = (ImageView) findViewById(R.id.iv_right);
        tv_right = (TextView) findViewById(R.id.tv_right);
        tv_title = (TextView) findViewById(R.id.tv_title);
        tv_title.setText("货车头条");
        web_show = (WebView) findViewById(R.id.web_show);
    }

    @Override
    protected void initData() {

        web_show.getSettings().setJavaScriptEnabled(true);//设置WebView属性,可以执行JavaScript脚本。
        // artid is appended as it is; no separator is added here.
        web_show.loadUrl(NameSpace.GET_ART + artid);//设置要加载的网址
        web_show.setWebViewClient(new WebWebViewClient());//保证点击页面内容时，依然在当前页面显示。(再次加载页面)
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

    /*html界面需要重新加载数据*/
    private class WebWebViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            view.loadUrl(url);//在当前webview显示要加载的网址内容。
            // Returning true tells WebView the app has handled the link, and the loadUrl above
            // opens it in this same view.
            return true;
        }
    }
}
