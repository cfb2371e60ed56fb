/*
 * A TextView styled as a button on a GradientDrawable background it owns, so the colour and corner
 * radius can change after construction.
 */
package com.dorlelor.adsdk.view;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

/**
 * The ad's call-to-action button: centred text on a coloured, optionally rounded background.
 */
public class OpenView extends TextView {

    public interface OnActionClickListener {
        void onActionClick();
    }

    /**
     * Kept as a field so setRoundRadius changes the same drawable the view shows.
     */
    private final GradientDrawable background = new GradientDrawable();

    public OpenView(Context context) {
        super(context);
        setGravity(Gravity.CENTER);
        background.setColor(0xFF1E88E5);
        setBackgroundDrawable(background);
    }

    public void setRoundRadius(int radius) {
        background.setCornerRadius(radius);
    }

    /**
     * Overloads the inherited method with the SDK's listener type; calling the
     * View.OnClickListener version later replaces this one.
     */
    public void setOnClickListener(final OnActionClickListener listener) {
        super.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onActionClick();
            }
        });
    }
}
