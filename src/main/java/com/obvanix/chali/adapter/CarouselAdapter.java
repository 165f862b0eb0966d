package com.obvanix.chali.adapter;

import android.support.v4.view.PagerAdapter;
import android.view.View;

import java.util.List;

// SKELETON: compiles only; its issue gives it its behaviour.
public class CarouselAdapter extends PagerAdapter {
    public CarouselAdapter(List<String> list) {
    }

    @Override
    public int getCount() {
        return 0;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }
}
