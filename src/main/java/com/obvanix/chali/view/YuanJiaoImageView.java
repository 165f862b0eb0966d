/*
 * Clips the drawn image to a rounded rectangle covering the whole view. onDraw asks radius for the
 * corner size, builds the path, clips the canvas and then lets ImageView draw. Subclasses change
 * the shape by overriding radius alone.
 */
package com.obvanix.chali.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * An ImageView with rounded corners.
 */
public class YuanJiaoImageView extends ImageView {

    /**
     * Kept as a field and reset on every draw, so onDraw allocates no new Path each frame.
     */
    private final Path path = new Path();

    public YuanJiaoImageView(Context context) {
        super(context);
    }

    public YuanJiaoImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** The corner radius, in px. */
    protected float radius(int width, int height) {
        // A fixed 8 dp whatever the size: at density 2.0 this is 16 px.
        return 8 * getResources().getDisplayMetrics().density;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float r = radius(getWidth(), getHeight());
        // addRoundRect appends to the path, so without the reset each draw would add another
        // contour.
        path.reset();
        path.addRoundRect(new RectF(0, 0, getWidth(), getHeight()), r, r, Path.Direction.CW);
        // save and restore keep the clip from leaking into anything drawn on this canvas
        // afterwards.
        canvas.save();
        canvas.clipPath(path);
        super.onDraw(canvas);
        canvas.restore();
    }
}
