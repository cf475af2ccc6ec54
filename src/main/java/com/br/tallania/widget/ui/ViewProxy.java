package com.br.tallania.widget.ui;

import android.view.View;

/**
 * The view alpha and position helpers the slide-to-cancel of the voice recorder uses.
 */
public class ViewProxy {

    public static void setAlpha(View view, float alpha) {
        view.setAlpha(alpha);
    }

    /**
     * Left edge in the parent's coordinates, translation included.
     */
    public static float getX(View view) {
        return view.getX();
    }
}
