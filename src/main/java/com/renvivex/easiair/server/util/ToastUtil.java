/*
 * Shows toasts through one shared Toast that is reused, so a new message replaces the text and
 * duration of the current toast rather than queuing another. The resource-id overloads resolve the
 * string first, and the plain showToast calls use the short duration.
 */
package com.renvivex.easiair.server.util;

import android.content.Context;
import android.widget.Toast;

public class ToastUtil {

    /**
     * Made from the first caller's context and kept for the whole process; the context passed in
     * later calls goes unused here.
     */
    private static Toast toast = null;

    private ToastUtil() {
    }

    public static void showToast(Context context, String text) {
        showToastWithDuration(context, text, Toast.LENGTH_SHORT);
    }

    public static void showToast(Context context, int textId) {
        showToastWithDuration(context, textId, Toast.LENGTH_SHORT);
    }

    public static void showToastWithDuration(Context context, String text, int duration) {
        if (toast != null) {
            toast.setText(text);
            toast.setDuration(duration);
        } else {
            toast = Toast.makeText(context, text, duration);
        }
        toast.show();
    }

    public static void showToastWithDuration(Context context, int textId, int duration) {
        // The string is resolved from the context passed in, even when the shared toast already
        // exists.
        showToastWithDuration(context, context.getString(textId), duration);
    }

}
