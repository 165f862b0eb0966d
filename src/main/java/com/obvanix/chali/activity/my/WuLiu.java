/*
 * Shows logistics tracking in a WebView for the address passed as the "orderNumber" intent extra,
 * with JavaScript enabled and a red progress bar that hides once loading reaches 100.
 */
package com.obvanix.chali.activity.my;

import android.graphics.Color;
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

public class WuLiu extends BaseActivity {

    private WebView web_show;
    private TextView tv_title;
    private ImageView iv_left;
    private ProgressBar web_bar;

    private String url;
    @Override
    protected void setView() {
        setContentView(R.layout.activity_wu_liu);
        // The extra is used unchanged as the URL loaded in initData, so it must hold a full
        // address.
        url=getIntent().getStringExtra("orderNumber");
    }

    @Override
    protected void initView() {
        web_show= (WebView) findViewById(R.id.web_show);
        iv_left= (ImageView) findViewById(R.id.iv_left);
        tv_title= (TextView) findViewById(R.id.tv_title);
        tv_title.setText("物流");
        web_bar= (ProgressBar) findViewById(R.id.web_bar);
        // SRC_IN tints the bar's progress drawable red while keeping its shape.
        web_bar.getProgressDrawable().setColorFilter(Color.RED, PorterDuff.Mode.SRC_IN);

    }

    @Override
    protected void initData() {
        web_show.getSettings().setJavaScriptEnabled(true);
        web_show.loadUrl(url);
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
        web_show.setWebChromeClient(new WebChromeClient(){
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                super.onProgressChanged(view, newProgress);
                web_bar.setProgress(newProgress);
                // Any value below 100 shows the bar again, so a new page load inside the WebView
                // brings it back.
                if(newProgress==100){
                    web_bar.setVisibility(View.GONE);
                }else{
                    web_bar.setVisibility(View.VISIBLE);
                }
            }
        });
    }
}
