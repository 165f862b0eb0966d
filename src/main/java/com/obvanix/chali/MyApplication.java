package com.obvanix.chali;

import android.app.Application;

import org.xutils.x;

/**
 * The app's Application: every x.http() call needs xUtils started first.
 */
public class MyApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        x.Ext.init(this);
    }
}
