package com.pelnenor.commonutils.util;

import android.app.ProgressDialog;
import android.content.Context;
import android.view.Window;

/**
 * This class shows only one ProgressIndicator at one time. It can be paused and resumed for example when activity is paused or resumed.
 */
public class ProgressIndicatorUtil {
    private static boolean isHiding;
    private static ProgressDialog mProgressDialog;

    public static void dismiss() {
        // A dialog hidden by pause is dismissed too, so resume cannot bring it back.
        if (mProgressDialog != null) {
            mProgressDialog.dismiss();
            mProgressDialog = null;
            isHiding = false;
        }
    }

    public static boolean isShowing() {
        return mProgressDialog != null && mProgressDialog.isShowing();
    }

    public static void pause() {
        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            isHiding = true;
            mProgressDialog.hide();
        }
    }

    public static void resume() {
        if (mProgressDialog != null && isHiding) {
            mProgressDialog.show();
        }
    }

    public static void showProgressIndicator(Context context, String title, String message, Boolean cancelable) {
        dismiss();

        mProgressDialog = new ProgressDialog(context);
        if (title != null) {
            mProgressDialog.setTitle(title);
        } else {
            mProgressDialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        }
        mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        mProgressDialog.setMessage(message);
        mProgressDialog.setCancelable(cancelable);
        mProgressDialog.show();
        isHiding = false;
    }
}
