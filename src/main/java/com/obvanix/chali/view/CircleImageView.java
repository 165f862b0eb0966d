/*
 * Draws its image clipped to a circle on square views, or a pill shape otherwise, by overriding
 * the corner radius that YuanJiaoImageView clips with.
 */
package com.obvanix.chali.view;

import android.content.Context;
import android.util.AttributeSet;

/**
 * A round ImageView, for avatars.
 */
public class CircleImageView extends YuanJiaoImageView {

    public CircleImageView(Context context) {
        super(context);
    }

    public CircleImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected float radius(int width, int height) {
        // Half the shorter side: a 100×60 px view gets 30, so the short ends become full half
        // circles.
        return Math.min(width, height) / 2f;
    }
}
