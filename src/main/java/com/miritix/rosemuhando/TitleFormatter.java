/*
 * Supplies the text used when sharing the current screen and the colour that goes with it; both
 * are read from the context on each call.
 */
package com.miritix.rosemuhando;

import android.app.Activity;
import android.content.Context;

/**
 * The screen's title as shared text, and the colour it is shown in.
 */
public final class TitleFormatter {

    private TitleFormatter() {
    }

    /**
     * The title of the screen, or the application's label for any other context. Shared text is
     * plain, so the colour does not change it.
     */
    public static String format(Context context, int color) {
        CharSequence title = context instanceof Activity ? ((Activity) context).getTitle() : null;
        // Falls back to the app label when the context is not an Activity or the activity has no
        // title.
        return title != null ? title.toString() : context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }

    /**
     * The theme's primary colour.
     */
    public static int getColor(Context context) {
        return ThemeUtils.resolveColor(context, R.attr.colorPrimary);
    }
}
