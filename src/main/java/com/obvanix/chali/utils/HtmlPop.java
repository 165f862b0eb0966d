/*
 * Shows a URL in a WebView inside a dialog fragment sized to the lower half of the screen, with a
 * close control that dismisses it. The URL travels in the arguments bundle, which onCreateView
 * reads when the view is built.
 */
package com.obvanix.chali.utils;

import android.app.Activity;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebView;

import com.obvanix.chali.R;

/**
 * A sheet at the bottom of the screen that shows a page of the server in a WebView; the
 * activity that opens it hosts it.
 */
public class HtmlPop extends DialogFragment {
    public HtmlPop() {
    }

    public HtmlPop(String url, Activity activity) {
        Bundle args = new Bundle();
        args.putString("url", url);
        setArguments(args);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Style 0 is the normal dialog style, and the BottomDialog theme sets the dialog's look.
        setStyle(0, R.style.BottomDialog);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.pop_html, container, false);
        WebView web_show = (WebView) view.findViewById(R.id.web_show);
        // JavaScript is on, and MyWebViewClient keeps followed links inside this view.
        web_show.getSettings().setJavaScriptEnabled(true);
        web_show.setWebViewClient(new MyWebViewClient());
        web_show.loadUrl(getArguments().getString("url"));
        view.findViewById(R.id.tv_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Done in onStart, when the dialog's window exists: full screen width, half the screen
        // height (960 px on a 1920 px screen), pinned to the bottom.
        WindowManager.LayoutParams lp = getDialog().getWindow().getAttributes();
        lp.width = HightAndWidth.getWidth(getActivity());
        lp.height = HightAndWidth.getHight(getActivity()) / 2;
        lp.gravity = Gravity.BOTTOM;
        getDialog().getWindow().setAttributes(lp);
    }
}
