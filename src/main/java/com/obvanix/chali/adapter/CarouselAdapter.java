/*
 * Backs a pager with one full-size, center-cropped ImageView per path in the list. Each view is
 * built when the pager asks for a page and removed when the pager drops it.
 */
package com.obvanix.chali.adapter;

import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.obvanix.chali.R;
import com.squareup.picasso.Picasso;

import java.util.List;

/**
 * The pages of a RollPagerView banner: one image per path, loaded from the shop's file host.
 */
public class CarouselAdapter extends PagerAdapter {
    private List<String> list;

    public CarouselAdapter(List<String> list) {
        this.list = list;
    }

    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        ImageView imageView = new ImageView(container.getContext());
        imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        // Each entry is a path joined to a fixed base address; a failed load shows loadingerr.
        Picasso.with(container.getContext()).load("http://www.shop.example/files" + list.get(position))
                .error(R.drawable.loadingerr).into(imageView);
        container.addView(imageView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        return imageView;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // instantiateItem returns the view itself as the page key, so identity comparison is
        // enough.
        return view == object;
    }
}
