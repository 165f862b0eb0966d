package com.obvanix.chali;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

/**
 * Every screen builds itself in the same steps: its layout, its views, its data, its listeners.
 */
public abstract class BaseActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setView();
        initView();
        initData();
        initLister();
    }

    protected abstract void setView();

    protected abstract void initView();

    protected abstract void initData();

    protected abstract void initLister();
}
