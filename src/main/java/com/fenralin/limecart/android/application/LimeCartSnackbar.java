/*
 * Shows snackbars with white message text. Plain messages use the short duration, and those with
 * an action use the long one, leaving time to tap it.
 */
package com.fenralin.limecart.android.application;

import android.graphics.Color;
import android.support.design.widget.Snackbar;
import android.view.View;
import android.widget.TextView;

import com.fenralin.limecart3.R;

public class LimeCartSnackbar {
    public static void show(View view, String text) {
        create(view, text, Snackbar.LENGTH_SHORT).show();
    }

    public static void show(View view, String text, String actionText, View.OnClickListener actionListener) {
        Snackbar snackbar = create(view, text, Snackbar.LENGTH_LONG);
        snackbar.setAction(actionText, actionListener);
        snackbar.show();
    }

    private static Snackbar create(View view, String text, int duration) {
        Snackbar snackbar = Snackbar.make(view, text, duration);
        // Finds the message view by the design library's snackbar_text id to recolour it.
        TextView v = snackbar.getView().findViewById(R.id.snackbar_text);
        v.setTextColor(Color.WHITE);
        return snackbar;
    }
}
