/*
 * Shows a short FancyToast for an event level, choosing the toast style from that level. The
 * resource-id overload resolves the string through the Activity and then calls the text overload,
 * which builds the toast with the application context and shows it.
 */
package com.pelnenor.commonutils.util;

import android.app.Activity;
import android.widget.Toast;

import com.shashank.sony.fancytoastlib.FancyToast;

public final class EventToast {

    public static void showToast(EventToastLevel level, int stringResourceId, Activity ctx) {
        showToast(level, ctx.getString(stringResourceId), ctx);
    }

    public static void showToast(EventToastLevel level, String text, Activity ctx) {
        Toast toast;
        // the fourth argument selects the toast style for the level
        switch (level) {
            case SUCCESS:
                toast = FancyToast.makeText(ctx.getApplicationContext(), text, Toast.LENGTH_SHORT,
                        1, false);
                break;
            case INFO:
                toast = FancyToast.makeText(ctx.getApplicationContext(), text, Toast.LENGTH_SHORT,
                        4, false);
                break;
            case ERROR:
                toast = FancyToast.makeText(ctx.getApplicationContext(), text, Toast.LENGTH_SHORT,
                        3, false);
                break;
            case WARN:
                toast = FancyToast.makeText(ctx.getApplicationContext(), text, Toast.LENGTH_SHORT,
                        2, false);
                break;
            // All four declared levels have their own case, so this default is reached only if the
            // enum gets a new constant.
            default:
                toast = FancyToast.makeText(ctx.getApplicationContext(), text, Toast.LENGTH_SHORT,
                        5, false);
        }
        toast.show();
    }

    /**
     * The private constructor stops instantiation, so the class is used only through its static
     * methods.
     */
    private EventToast() {
    }

    /**
     * The level selects the style branch in showToast.
     */
    public enum EventToastLevel {
        INFO,
        WARN,
        ERROR,
        SUCCESS;

    }
}
