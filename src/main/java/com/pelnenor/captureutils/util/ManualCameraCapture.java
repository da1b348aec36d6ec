/*
 * Wraps a ManualCameraCaptureFragment in a dialog. capture shows the dialog, and onViewCreated
 * puts the camera fragment into its container with manual capture switched on and this dialog
 * passed as the second argument. This dialog receives the Bitmap through FaceCaptureComplete,
 * compresses it for the callback and closes.
 */
package com.pelnenor.captureutils.util;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.pelnenor.captureutils.R;
import com.pelnenor.captureutils.api.ManualCaptureCompleteCallBack;
import com.pelnenor.captureutils.fragment.ManualCameraCaptureFragment;
import com.pelnenor.commonutils.util.AppSettings;
import com.pelnenor.commonutils.util.BitmapUtil;

/**
 * A dialog with the face camera in manual capture. The picture taken with its capture button goes
 * to the callback as JPEG bytes, and the dialog closes.
 */
public class ManualCameraCapture extends DialogFragment implements ManualCaptureCompleteCallBack {

    public static final String FRAGMENT_TAG = "ManualCameraCaptureDialogFragmentID";
    private FragmentActivity activity;
    private CameraCaptureCompleteCallback callback;

    /**
     * The framework recreates fragments through this empty constructor, which leaves activity and
     * callback null.
     */
    public ManualCameraCapture() {
    }

    public ManualCameraCapture(FragmentActivity activity, CameraCaptureCompleteCallback callback) {
        this.activity = activity;
        this.callback = callback;
    }

    public void capture(FragmentManager fragmentManager) {
        show(fragmentManager, FRAGMENT_TAG);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.dialog_manual_camera_capture, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Bundle args = new Bundle();
        // The flag is stored under the manual_capture string resource as its key, with the value
        // true.
        args.putBoolean(getString(R.string.manual_capture), true);
        // The child fragment manager ties the camera fragment to this dialog, so it is removed
        // along with the dialog.
        getChildFragmentManager().beginTransaction()
                .replace(R.id.manual_capture_container, ManualCameraCaptureFragment.newInstance(args, this, null, null, null))
                .commit();
    }

    /**
     * Runs on the camera's capture thread, so the dialog is closed on the UI thread.
     */
    @Override
    public void FaceCaptureComplete(Bitmap bitmap) {
        if (callback != null) {
            // Compression uses the quality from AppSettings and runs on the calling thread before
            // the dismiss is posted. A null callback skips it.
            callback.onCameraCaptureComplete(BitmapUtil.toCompressedByteArray(bitmap, AppSettings.getCompressQuality(activity)));
        }
        activity.runOnUiThread(this::dismiss);
    }

    public interface CameraCaptureCompleteCallback {
        void onCameraCaptureComplete(byte[] image);
    }
}
