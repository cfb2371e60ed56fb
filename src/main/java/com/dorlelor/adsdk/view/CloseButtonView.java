/*
 * Draws the close glyph on every draw pass, sizing both disc and cross from the view's current
 * width and height.
 */
package com.dorlelor.adsdk.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;

import com.dorlelor.adsdk.utils.DensityUtils;

/**
 * A drawn close button (a white cross on a dark disc), since the SDK ships no resources. The cross
 * fills the middle of the view, so a larger view gives a larger touch area around it.
 */
public class CloseButtonView extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public CloseButtonView(Context context) {
        super(context);
        // The stroke is fixed at 2 dp; the disc is drawn with the paint's default fill style, so
        // it is solid.
        paint.setStrokeWidth(DensityUtils.dpToPx(context, 2));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;
        // The disc radius is 60% of half the shorter side; for a 48 by 48 px view, cx = cy = 24, r
        // = 14.4 and each cross arm ends d = 6.48 px from the centre along both axes.
        float r = Math.min(cx, cy) * 0.6f;
        // The colour is set again before each shape because one Paint serves both.
        paint.setColor(0x66000000);
        canvas.drawCircle(cx, cy, r, paint);
        paint.setColor(Color.WHITE);
        float d = r * 0.45f;
        canvas.drawLine(cx - d, cy - d, cx + d, cy + d, paint);
        canvas.drawLine(cx + d, cy - d, cx - d, cy + d, paint);
    }
}
