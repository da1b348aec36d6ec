/*
 * Runs a one-shot barcode scan in a dialog. capture builds a play-services BarcodeDetector whose
 * MultiProcessor feeds trackers from BarcodeTrackerFactory back to this class, and then shows the
 * dialog. onViewCreated checks the camera permission and binds a CameraX preview and RGBA image
 * analysis asynchronously. Each analysed frame is copied into a Bitmap on one background thread
 * and handed to the detector. onBarcodeDetected lets one result through a synchronized flag and
 * finishes on the UI thread.
 */
package com.pelnenor.captureutils.util;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Size;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.camera.core.CameraSelector;
import androidx.camera.core.ImageAnalysis;
import androidx.camera.core.ImageProxy;
import androidx.camera.core.Preview;
import androidx.camera.core.UseCaseGroup;
import androidx.camera.lifecycle.ProcessCameraProvider;
import androidx.camera.view.PreviewView;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.google.android.gms.vision.Frame;
import com.google.android.gms.vision.MultiProcessor;
import com.google.android.gms.vision.barcode.Barcode;
import com.google.android.gms.vision.barcode.BarcodeDetector;
import com.google.common.util.concurrent.ListenableFuture;
import com.pelnenor.captureutils.R;
import com.pelnenor.captureutils.api.BarcodeCaptureCompleteCallback;
import com.pelnenor.commonutils.util.CameraResolution;
import com.pelnenor.commonutils.util.LoggerUtil;
import com.pelnenor.commonutils.util.barcode.BarcodeGraphicTracker;
import com.pelnenor.commonutils.util.barcode.BarcodeTrackerFactory;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * A dialog with the barcode camera. Its frames go to a play-services BarcodeDetector; the first
 * barcode found goes to the callback as its raw value, and the dialog closes.
 */
public class BarcodeCapture extends DialogFragment implements BarcodeGraphicTracker.BarcodeUpdateListener {

    private static final String LOG_TAG = BarcodeCapture.class.getSimpleName();
    public static final String FRAGMENT_TAG = "BarcodeCaptureDialogFragmentID";
    /**
     * A single analysis thread, so detect never runs twice at once and the detector sees frames in
     * order.
     */
    private final Executor executor = Executors.newSingleThreadExecutor();
    private FragmentActivity activity;
    private BarcodeCaptureCompleteCallback callback;
    private BarcodeDetector barcodeDetector;
    MultiProcessor<Barcode> barcodeProcessor;
    private boolean isCaptured = false;
    private PreviewView previewView;
    private TextView txtStatus;

    /**
     * The framework recreates fragments through this empty constructor, which leaves activity and
     * callback null.
     */
    public BarcodeCapture() {
    }

    public BarcodeCapture(FragmentActivity activity, BarcodeCaptureCompleteCallback callback) {
        this.activity = activity;
        this.callback = callback;
    }

    /**
     * The dialog is opened through this method: onViewCreated and onDestroy use barcodeDetector,
     * which is built only here, so it is created before show.
     */
    public void capture(FragmentManager fragmentManager) {
        barcodeDetector = new BarcodeDetector.Builder(activity).setBarcodeFormats(Barcode.ALL_FORMATS).build();
        barcodeProcessor = new MultiProcessor.Builder<>(new BarcodeTrackerFactory(this)).build();
        barcodeDetector.setProcessor(barcodeProcessor);
        show(fragmentManager, FRAGMENT_TAG);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.dialog_barcode_capture, container, false);
    }

    /**
     * Without the play-services runtime the detector is not operational: the dialog says so, and
     * the camera still runs, as the detector may become operational later.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        previewView = view.findViewById(R.id.barcode_preview);
        txtStatus = view.findViewById(R.id.txt_barcode_status);
        if (!barcodeDetector.isOperational()) {
            LoggerUtil.log(LOG_TAG, "Google play service barcode detector not operational!");
            txtStatus.setText(R.string.barcode_detector_not_operational);
        }
        // Without camera permission no camera is bound, and the dialog shows only the permission
        // text.
        if (CameraUtil.checkPermissions(activity)) {
            ListenableFuture<ProcessCameraProvider> cameraProviderFuture = ProcessCameraProvider.getInstance(activity);
            // The listener runs on the main executor because bindCamera sets txtStatus and binds
            // to this fragment's lifecycle. A failed provider is only logged, which leaves the
            // dialog open without a preview.
            cameraProviderFuture.addListener(() -> {
                try {
                    bindCamera(cameraProviderFuture.get());
                } catch (ExecutionException | InterruptedException e) {
                    LoggerUtil.log(LOG_TAG, "Exception on camera provider: ", e);
                }
            }, ContextCompat.getMainExecutor(activity));
        } else {
            txtStatus.setText(R.string.camera_permission_issue);
        }
    }

    /**
     * Binds preview and RGBA analysis of the barcode camera to this dialog, so they stop when it
     * closes.
     */
    private void bindCamera(ProcessCameraProvider cameraProvider) {
        int cameraFacing = CameraUtil.getCurrentCamera(activity, true, cameraProvider);
        // CameraUtil returns -1 when no suitable camera is found, and then nothing is bound.
        if (cameraFacing == -1) {
            txtStatus.setText(R.string.camera_not_available);
            return;
        }
        CameraResolution resolution = CameraUtil.getPreviewSize(activity, true, cameraProvider);
        Size size = new Size(resolution.getWidth(), resolution.getHeight());
        // Preview and analysis target the same size from CameraUtil, so the detector works on
        // frames close to what is displayed.
        Preview preview = new Preview.Builder().setTargetResolution(size).build();
        preview.setSurfaceProvider(previewView.getSurfaceProvider());
        ImageAnalysis imageAnalysis = new ImageAnalysis.Builder()
                .setBackpressureStrategy(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST)
                .setTargetResolution(size)
                .setOutputImageFormat(ImageAnalysis.OUTPUT_IMAGE_FORMAT_RGBA_8888)
                .build();
        imageAnalysis.setAnalyzer(executor, this::detect);
        cameraProvider.bindToLifecycle(this, new CameraSelector.Builder().requireLensFacing(cameraFacing).build(),
                new UseCaseGroup.Builder().addUseCase(preview).addUseCase(imageAnalysis).build());
    }

    private void detect(ImageProxy image) {
        try {
            // The buffer is copied as it is. For example, a 640x480 image fills 640*480*4 =
            // 1,228,800 bytes of the bitmap.
            Bitmap bitmap = Bitmap.createBitmap(image.getWidth(), image.getHeight(), Bitmap.Config.ARGB_8888);
            bitmap.copyPixelsFromBuffer(image.getPlanes()[0].getBuffer());
            barcodeDetector.receiveFrame(new Frame.Builder().setBitmap(bitmap).build());
        } catch (Exception e) {
            LoggerUtil.log(LOG_TAG, "Exception on barcode detection: ", e);
        } finally {
            // Closing in finally releases the image on every path; CameraX delivers no next frame
            // until the current one is closed.
            image.close();
        }
    }

    /**
     * Trackers report a barcode on every frame it stays in view; only the first report counts.
     */
    @Override
    public void onBarcodeDetected(Barcode barcode) {
        // Detection callbacks can come from a worker thread while another call is in flight, so
        // the check and the set happen under one lock. Later calls return before touching the UI.
        synchronized (this) {
            if (isCaptured) {
                return;
            }
            isCaptured = true;
        }
        // The callback and dismiss run on the UI thread, because dismiss needs it. A null callback
        // still closes the dialog.
        activity.runOnUiThread(() -> {
            if (callback != null) {
                callback.onBarcodeCapture(barcode.rawValue);
            }
            dismiss();
        });
    }

    @Override
    public void onDestroy() {
        // Frees the detector's native resources before the base class tears the fragment down.
        barcodeDetector.release();
        super.onDestroy();
    }
}
