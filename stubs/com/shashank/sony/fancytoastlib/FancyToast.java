/*
 * Stand-in for FancyToast (com.shashank.sony:fancytoast), because that library is published on
 * JitPack only, which is not served here. It shows a plain Toast with the given text; the style
 * type and icon flag are not drawn.
 */
package com.shashank.sony.fancytoastlib;

import android.content.Context;
import android.widget.Toast;

public class FancyToast {

    public static Toast makeText(Context context, CharSequence message, int duration, int type, boolean androidIcon) {
        return Toast.makeText(context, message, duration);
    }
}
