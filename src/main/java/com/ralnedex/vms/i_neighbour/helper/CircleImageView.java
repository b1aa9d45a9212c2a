/*
 * Each draw rebuilds a circle path centred in the view, clips the canvas to it and lets ImageView
 * draw inside; all constructors end in the three-argument one, which sets centre-crop scaling.
 */
package com.ralnedex.vms.i_neighbour.helper;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.util.AttributeSet;
import android.widget.ImageView;

/** An ImageView whose picture is drawn as a circle, cropped to fill it (used for user photos). */
public class CircleImageView extends ImageView {

    private final Path circle = new Path();

    public CircleImageView(Context context) {
        this(context, null);
    }

    public CircleImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CircleImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setScaleType(ScaleType.CENTER_CROP);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        circle.reset();
        // A 200 by 120 view gives centre (100, 60) and radius 60.
        circle.addCircle(getWidth() / 2f, getHeight() / 2f, Math.min(getWidth(), getHeight()) / 2f, Path.Direction.CW);
        int saved = canvas.save();
        canvas.clipPath(circle);
        super.onDraw(canvas);
        // Lifts the clip so later drawing on this canvas is not cut to the circle.
        canvas.restoreToCount(saved);
    }
}
