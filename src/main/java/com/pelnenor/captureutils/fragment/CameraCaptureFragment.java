/*
 * Hosts a CameraX preview and, depending on the manual-capture argument, either takes single
 * stills on demand or streams RGBA analysis frames to a background worker. onResume calls
 * startCamera, which waits for the camera provider and then binds use cases in bindPreview;
 * onPause calls stopCamera, which unbinds them and waits for the worker to finish. In streaming
 * mode, frames go from the analyzer executor into a one-slot queue. A dedicated thread takes them
 * from that queue and passes them to the capture callbacks. The frame thread and stopCamera
 * coordinate through isActive and the objSync lock. onViewCreated must run before binding, because
 * bindPreview and prepareForCapturing use the views and the display it looks up.
 */
package com.pelnenor.captureutils.fragment;

import android.app.DialogFragment;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.PixelFormat;
import android.hardware.display.DisplayManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Size;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.camera.core.Camera;
import androidx.camera.core.CameraControl;
import androidx.camera.core.CameraSelector;
import androidx.camera.core.FocusMeteringAction;
import androidx.camera.core.ImageAnalysis;
import androidx.camera.core.ImageCapture;
import androidx.camera.core.ImageCaptureException;
import androidx.camera.core.ImageProxy;
import androidx.camera.core.MeteringPoint;
import androidx.camera.core.Preview;
import androidx.camera.core.UseCaseGroup;
import androidx.camera.core.ViewPort;
import androidx.camera.lifecycle.ProcessCameraProvider;
import androidx.camera.view.PreviewView;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.common.util.concurrent.ListenableFuture;
import com.leinardi.android.speeddial.SpeedDialActionItem;
import com.pelnenor.captureutils.R;
import com.pelnenor.captureutils.api.CameraCaptureCallbacks;
import com.pelnenor.captureutils.api.CameraControlCallbacks;
import com.pelnenor.captureutils.api.CameraPreviewCallBack;
import com.pelnenor.captureutils.api.MainViewCallbacks;
import com.pelnenor.captureutils.api.SpeedDialActionMenuCallback;
import com.pelnenor.captureutils.util.CameraSettingUtil;
import com.pelnenor.captureutils.util.CameraUtil;
import com.pelnenor.captureutils.util.GraphicOverlayView;
import com.pelnenor.captureutils.util.NCheckFrame;
import com.pelnenor.commonutils.util.AppSettings;
import com.pelnenor.commonutils.util.CameraResolution;
import com.pelnenor.commonutils.util.LoggerUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

public class CameraCaptureFragment extends Fragment {

    private static final String LOG_TAG = CameraCaptureFragment.class.getSimpleName();
    public static final String FRAGMENT_TAG = "CameraCaptureDialogFragmentID";
    private static final int BYTES_PER_RGB_PIXEL = 3;
    /**
     * Runs the analyzer and the still-capture callbacks, so all frame conversion happens on this
     * single thread rather than on the main thread.
     */
    private Executor executor = Executors.newSingleThreadExecutor();
    protected CameraCaptureCallbacks callbacks;
    protected boolean playShutter = false;
    /**
     * A value of -1 means no bottom margin was passed in arguments, and the capture button keeps
     * its layout from the XML.
     */
    private int buttonBottomMargin = -1;
    protected boolean isManualCapture = false;
    protected boolean enableFlash = false;
    protected boolean enableInfo = false;
    protected boolean disableFaceRectangle = false;
    private boolean isFlashOn = false;
    private SpeedDialActionItem aspectRatioButton, switchCameraButton, flashOffButton, flashOnButton;
    private Runnable runnableAspectRatio, runnableSwitchCamera, runnableFlash;
    private GraphicOverlayView graphicOverlayView;
    protected View mainLayout;
    protected CameraPreviewCallBack cameraPreviewCallBack;
    private MainViewCallbacks mainViewCallbacks;
    private PreviewView mPreviewView;

    protected TextView txtExtractionStatus;
    protected TextView txtLastExtractionSummary;
    protected TextView txtDetectionSummary;
    protected TextView txtFaceQuality;
    protected TextView txtCapturingState;
    protected TextView txtFaceTemplateSize;
    protected TextView txtIOD;
    protected TextView txtFastDetection;
    protected TextView txtFaceConfidence;
    protected TextView txtFaceMask;
    protected FloatingActionButton btnCapture;
    protected ImageView imgFaceMask;
    protected View viewDebug;
    protected View viewCapturingState;
    protected boolean currentPowerSavingModeState = false;
    /**
     * Keeps the frame worker loop running. startCamera sets it true and stopCamera sets it false,
     * which lets the loop in processCameraFrames end.
     */
    private boolean isActive = true;

    /**
     * Variables for Resolution change dialog
     */
    private CameraResolutionDialogFragment cameraResolutionDialogFragment;
    /**
     * Set when the resolution dialog is shown and cleared by the dialog's dismiss callback. While
     * it is true, analysis frames are dropped and capture taps are ignored.
     */
    private boolean mIsResolutionDialogOpen = false;
    /**
     * The frame worker holds this lock for its whole loop. stopCamera takes it to wait until that
     * loop has ended before reporting that the preview stopped.
     */
    private Object objSync = new Object();
    private TextView textCameraStatus;
    private View viewCameraStatus;
    protected View powerSavingView;
    /**
     * Wall-clock time of the last frame queued in streaming mode, used to throttle frames when
     * power saving is on.
     */
    private long lastFrameProcessed;
    private Display display;
    private DisplayManager.DisplayListener displayListener;
    /**
     * Capacity one, so at most one frame waits for the worker. Each new frame replaces any older
     * one that was not yet consumed.
     */
    private BlockingQueue<NCheckFrame> frameQueue = new ArrayBlockingQueue<>(1);
    /**
     * Gives a minimum gap of 1000 / 0.5 = 2000 ms between processed frames in power-saving mode.
     */
    private static final float POWER_SAVING_FRAME_PER_SEC = 0.5f;
    protected MediaPlayer mPlayer;
    protected SpeedDialActionMenuCallback speedDialActionMenuCallback;
    protected CameraControlCallbacks controlCallbacks;
    private ImageAnalysis imageAnalysis = null;
    private ImageCapture imageCapture = null;
    private Preview preview = null;
    private Camera camera;
    private ImageCapture.OnImageCapturedCallback captureCallback;

    private ProcessCameraProvider cameraProvider;

    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        LoggerUtil.log(LOG_TAG, "onConfigurationChanged");
        // Depends on display being set in onViewCreated. All three use cases get the new rotation
        // so captured and analyzed images match the screen orientation.
        int rotation = display.getRotation();
        if (preview != null) {
            preview.setTargetRotation(rotation);
        }

        if (imageAnalysis != null) {
            imageAnalysis.setTargetRotation(rotation);
        }

        if (imageCapture != null) {
            imageCapture.setTargetRotation(rotation);
        }
    }

    /**
     * True once bindPreview has bound a camera. stopCamera does not clear it, so it stays true
     * after the camera is unbound.
     */
    public boolean isCameraAvailable() {
        return camera != null;
    }

    /**
     * Builds and binds the use cases for the current camera. The preview is paired with
     * ImageCapture in manual mode and with ImageAnalysis otherwise. Success or failure is reported
     * through cameraPreviewCallBack, and any exception is caught and reported as a failure.
     */
    private void bindPreview(ProcessCameraProvider cameraProvider) {
        try {
            int cameraFacing = CameraUtil.getCurrentCamera(getActivity(), false, cameraProvider);
            // A value of -1 is taken to mean no usable camera, which leads to the failure branch
            // that hides the preview.
            if (cameraFacing != -1) {
                textCameraStatus.setVisibility(View.GONE);
                mPreviewView.setVisibility(View.VISIBLE);
                // Clears the use cases from the last binding so that flash, capture and rotation
                // code never work with a stale one if this bind fails partway.
                preview = null;
                imageAnalysis = null;
                imageCapture = null;
                CameraSelector cameraSelector = new CameraSelector.Builder().requireLensFacing(cameraFacing).build();
                int rotation = ((WindowManager) getActivity().getSystemService(
                        Context.WINDOW_SERVICE)).getDefaultDisplay().getRotation();
                LoggerUtil.log(LOG_TAG, "bindPreview rotation " + rotation);
                CameraResolution selectedResolution = CameraUtil.getPreviewSize(getActivity(), false, cameraProvider);
                LoggerUtil.log(LOG_TAG, "bindPreview mPreviewView " + mPreviewView.getWidth() + " " + mPreviewView.getHeight());

                Size newSize = null;
                // In the natural and upside-down rotations the screen is portrait, so width and
                // height are swapped. For example, a 1920 by 1080 resolution becomes a 1080 by
                // 1920 target.
                if (rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_180) {
                    newSize = new Size(selectedResolution.getHeight(), selectedResolution.getWidth());
                } else {
                    newSize = new Size(selectedResolution.getWidth(), selectedResolution.getHeight());
                }

                LoggerUtil.log(LOG_TAG, "bindPreview size " + newSize);
                Preview.Builder previewBuilder = new Preview.Builder();
                preview = previewBuilder.setTargetResolution(newSize).build();
                ViewPort viewPort = mPreviewView.getViewPort();
                LoggerUtil.log(LOG_TAG, "bindPreview viewport rotation " + viewPort.getRotation());
                // Grouping the use cases under the PreviewView's viewport gives them a shared crop
                // region, so stills and frames cover what the preview shows.
                UseCaseGroup.Builder viewPortBuilder = new UseCaseGroup.Builder();
                UseCaseGroup groupedUseCases = null;

                // Manual capture takes single pictures, otherwise frames are analyzed continuously
                if (isManualCapture) {
                    ImageCapture.Builder imageCaptureBuilder = new ImageCapture.Builder();
                    imageCapture = imageCaptureBuilder.setTargetResolution(newSize).setTargetRotation(rotation).build();
                    groupedUseCases = viewPortBuilder.addUseCase(preview)
                            .addUseCase(imageCapture)
                            .setViewPort(viewPort).build();
                    // Results arrive on the executor thread. Errors only reach the superclass, so
                    // a failed still produces no frame and no callback.
                    captureCallback = new ImageCapture.OnImageCapturedCallback() {
                        @Override
                        public void onCaptureSuccess(ImageProxy image) {
                            super.onCaptureSuccess(image);
                            processImage(image);
                        }

                        @Override
                        public void onError(ImageCaptureException exception) {
                            super.onError(exception);
                        }
                    };
                } else {
                    // Starts the frame worker before the analyzer is set, so the queue already has
                    // a consumer when the first frame arrives.
                    processCameraFrames();
                    ImageAnalysis.Builder builder = new ImageAnalysis.Builder();
                    imageAnalysis = builder
                            .setBackpressureStrategy(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST)
                            .setTargetResolution(newSize)
                            .setTargetRotation(rotation)
                            .setOutputImageFormat(ImageAnalysis.OUTPUT_IMAGE_FORMAT_RGBA_8888)
                            .build();

                    imageAnalysis.setAnalyzer(executor, new ImageAnalysis.Analyzer() {
                        @Override
                        public void analyze(ImageProxy image) {
                            // Each branch must close the image. CameraX delivers no further frames
                            // until the current one is closed.
                            if (mIsResolutionDialogOpen) {
                                image.close();
                                return; // Skip frames while the resolution dialog is open
                            } else if (!currentPowerSavingModeState || //if power saving mode not enabled
                                    System.currentTimeMillis() - lastFrameProcessed >= 1000f / POWER_SAVING_FRAME_PER_SEC) { //proceed if power saving mode is enabled and X seconds is passed
                                processImageFrames(image);
                            } else {
                                image.close();
                            }
                        }
                    });
                    groupedUseCases = viewPortBuilder.addUseCase(preview)
                            .addUseCase(imageAnalysis)
                            .setViewPort(viewPort).build();
                }

                preview.setSurfaceProvider(mPreviewView.getSurfaceProvider());
                if (!isManualCapture) {
                    // Sizes the overlay and notifies controlCallbacks before the camera is bound,
                    // so the listener is ready before the first frame.
                    prepareForCapturing();
                }
                // Binding to the activity's lifecycle makes CameraX start and stop the camera with
                // it. The use cases are also unbound by hand in stopCamera.
                camera = cameraProvider.bindToLifecycle(getActivity(), cameraSelector, groupedUseCases);
                // When preview is not authorized, the camera stays bound, but a blocking status
                // view covers it. The switch-camera and aspect-ratio menu items are removed, and
                // tap-to-focus and capture are not wired up.
                if (cameraPreviewCallBack != null && !cameraPreviewCallBack.previewAuthorize()) {
                    LoggerUtil.log(LOG_TAG, "Camera is blocked");
                    textCameraStatus.setVisibility(View.GONE);
                    viewCameraStatus.setVisibility(View.VISIBLE);
                    if (speedDialActionMenuCallback != null) {
                        speedDialActionMenuCallback.removeSpeedDialActionItem(switchCameraButton);
                        speedDialActionMenuCallback.removeSpeedDialActionItem(aspectRatioButton);
                        speedDialActionMenuCallback.updateFloatingActionMenu();
                    }
                } else {
                    viewCameraStatus.setVisibility(View.GONE);
                    if (speedDialActionMenuCallback != null) {
                        speedDialActionMenuCallback.addSpeedDialActionItem(switchCameraButton, runnableSwitchCamera);
                        speedDialActionMenuCallback.addSpeedDialActionItem(aspectRatioButton, runnableAspectRatio);
                        speedDialActionMenuCallback.updateFloatingActionMenu();
                    }

                    // Posted to the UI thread because it changes menu items. It runs after camera
                    // and imageCapture are set, so isFlashAvailable sees the new binding.
                    getActivity().runOnUiThread(() -> updateFlashButton());
                    LoggerUtil.log(LOG_TAG, "bindPreview currentReslution" +
                            preview.getResolutionInfo().getResolution().getWidth() + "*" + preview.getResolutionInfo().getResolution().getHeight());

                    // Tap to focus
                    CameraControl cameraControl = camera.getCameraControl();
                    mPreviewView.setOnTouchListener((view, event) -> {
                        // The metering point factory turns view coordinates into camera
                        // coordinates, so the touched spot in the view is the one focused and
                        // metered.
                        MeteringPoint point = mPreviewView.getMeteringPointFactory().createPoint(event.getX(), event.getY());
                        cameraControl.startFocusAndMetering(new FocusMeteringAction.Builder(point).build());
                        return true;
                    });
                    // Copied into a local variable because the lambda needs an effectively final
                    // value. The copy ties the button to this binding's capture use case.
                    ImageCapture finalImageCapture = imageCapture;
                    btnCapture.setOnClickListener((view) -> {
                        // Authorization is checked again on every tap, not only at bind time. Taps
                        // while the resolution dialog is open do nothing.
                        if (!mIsResolutionDialogOpen && cameraPreviewCallBack != null && cameraPreviewCallBack.previewAuthorize()) {
                            finalImageCapture.takePicture(executor, captureCallback);
                        }
                    });
                }
                // Reached for both the authorized and the blocked case, since the camera is bound
                // in each.
                if (cameraPreviewCallBack != null) {
                    cameraPreviewCallBack.onPreviewSuccess();
                }
            } else {
                textCameraStatus.setVisibility(View.GONE);
                mPreviewView.setVisibility(View.GONE);
                if (cameraPreviewCallBack != null) {
                    cameraPreviewCallBack.onPreviewFailed();
                }
            }
        } catch (Exception e) {
            LoggerUtil.log(LOG_TAG, "Exception on bindPreview: ", e);
            if (cameraPreviewCallBack != null) {
                cameraPreviewCallBack.onPreviewFailed();
            }
        }
    }

    /**
     * Handles one still from the manual capture. It disables the capture button on the UI thread,
     * wraps the image and passes it to onImageCaptured. The image is closed in every case,
     * including when no frame could be made.
     */
    private void processImage(ImageProxy image) {
        if (isManualCapture) {
            if (getActivity() != null) {
                getActivity().runOnUiThread(() -> btnCapture.setEnabled(false));
            }
            NCheckFrame nCheckFrame = createNCheckFrame(image);
            if (nCheckFrame != null && callbacks != null) {
                callbacks.onImageCaptured(nCheckFrame);
            }
        }
        image.close();
    }

    /**
     * Replaces whatever frame is waiting in the queue with this one. drainTo empties the single
     * slot first so offer always succeeds, and the worker therefore only sees the newest frame.
     */
    private void processImageFrames(ImageProxy image) {
        if (!isManualCapture) {
            NCheckFrame nCheckFrame = createNCheckFrame(image);
            if (nCheckFrame != null) {
                try {
                    // The timestamp is updated only when a frame was actually made, so unsupported
                    // formats do not reset the power-saving interval.
                    lastFrameProcessed = System.currentTimeMillis();
                    ArrayList<NCheckFrame> temp = new ArrayList<>();
                    frameQueue.drainTo(temp);
                    frameQueue.offer(nCheckFrame);
                } catch (Exception e) {
                    LoggerUtil.log(LOG_TAG, "exception on onPreviewFrame: ", e);
                }
            }
        }
        image.close();
    }

    /**
     * Returns null for a null image or for any format other than JPEG and RGBA_8888. A JPEG uses
     * only its single encoded plane and rotation. RGBA also passes width, height and row stride,
     * because rows can be padded beyond width times four bytes.
     */
    private NCheckFrame createNCheckFrame(ImageProxy image) {
        if (image != null) {
            if (image.getFormat() == ImageFormat.JPEG) {
                return new NCheckFrame(image.getPlanes()[0].getBuffer(), image.getImageInfo().getRotationDegrees(), image.getFormat());
            } else if (image.getFormat() == PixelFormat.RGBA_8888) {
                return new NCheckFrame(image.getPlanes()[0].getBuffer(), image.getWidth(), image.getHeight(),
                        image.getPlanes()[0].getRowStride(), image.getImageInfo().getRotationDegrees(), image.getFormat());
            }
        }
        return null;
    }

    /**
     * Scales the resolution to fit inside the PreviewView while keeping its aspect ratio. For
     * example, a 1080 by 1920 size in a 1080 by 2000 view gives a width of 0.5625 × 2000 = 1125,
     * which exceeds 1080. The width is therefore capped at 1080 and the height stays 1920 / 1080 ×
     * 1080 = 1920.
     */
    private Size calculateTextureViewSize(Size selectedSize) {

        float ratioResolution = (float) selectedSize.getWidth() / (float) selectedSize.getHeight();

        float newWidth = ratioResolution * (float) mPreviewView.getHeight();
        float newHeight = (float) selectedSize.getHeight() / (float) selectedSize.getWidth() * (float) mPreviewView.getWidth();

        // Whichever dimension would overflow is clamped to the view, and the other keeps the
        // ratio-derived value, so the result touches the view on one axis.
        if (newWidth > mPreviewView.getWidth()) {
            newWidth = mPreviewView.getWidth();
        } else {
            newHeight = mPreviewView.getHeight();
        }
        LoggerUtil.log(LOG_TAG, "resolution w * h " + selectedSize.getWidth() + "*" + selectedSize.getHeight());
        LoggerUtil.log(LOG_TAG, "preview  w * h " + mPreviewView.getWidth() + "*" + mPreviewView.getHeight());
        LoggerUtil.log(LOG_TAG, "new size float w * h " + newWidth + "*" + newHeight);
        LoggerUtil.log(LOG_TAG, "new size int  w * h " + Math.round(newWidth) + "*" + Math.round(newHeight));
        return new Size(Math.round(newWidth), Math.round(newHeight));
    }

    /**
     * Allows the user to change resolution
     */
    private void changeResolution() {
        // Does nothing until a camera is bound or while the dialog is already open. It also does
        // nothing if no resolutions are reported.
        if (camera != null) {
            List<CameraResolution> cameraResolutions = CameraUtil.getAvailableResolutions(getActivity(), false, cameraProvider);
            if (!mIsResolutionDialogOpen) {
                if (cameraResolutions.size() > 0) {
                    cameraResolutionDialogFragment = new CameraResolutionDialogFragment();
                    cameraResolutionDialogFragment.setStyle(DialogFragment.STYLE_NORMAL, R.style.CustomDialog);
                    int[] camResolution = CameraSettingUtil.getFaceCamResolution(getActivity());
                    // indexOf returns -1 when the saved resolution is not in the list. Math.max
                    // then turns that into 0, so the first entry is preselected.
                    int lastSelectedResolutionPosition = cameraResolutions.indexOf(new CameraResolution(camResolution[0], camResolution[1]));
                    // Choosing a resolution saves it and rebinds through restartCamera, so the new
                    // size takes effect for preview and frames. The second callback clears the
                    // open flag.
                    cameraResolutionDialogFragment.setCameraResolutions(cameraResolutions, Math.max(lastSelectedResolutionPosition, 0), selectedResolution -> {
                        CameraSettingUtil.setFaceCameraResolution(getActivity(), selectedResolution.getWidth(),
                                selectedResolution.getHeight());
                        restartCamera();
                        cameraResolutionDialogFragment.dismiss();
                    }, () -> {
                        mIsResolutionDialogOpen = false;
                    });
                    cameraResolutionDialogFragment.setCancelable(true);
                    cameraResolutionDialogFragment.show(getActivity().getFragmentManager(), "Select  camera resolution");
                    // Set after show, from the main thread. The analyzer thread reads it to drop
                    // frames while the dialog is up.
                    mIsResolutionDialogOpen = true;
                }
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_camera_capture, container, false);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            Bundle args = getArguments();
            // Reads the capture options from arguments. They must be set before onViewCreated,
            // which uses isManualCapture to show or hide the capture button.
            buttonBottomMargin = args.getInt(getString(R.string.button_bottom_margin), -1);
            isManualCapture = args.getBoolean(getString(R.string.manual_capture), false);
            enableFlash = args.getBoolean(getString(R.string.enable_flash), false);
            enableInfo = args.getBoolean(getString(R.string.show_info), false);
        }
    }

    @Override
    public void onPause() {
        LoggerUtil.log(LOG_TAG, "On Pause");
        // Stopping before super.onPause means the frame worker has ended by the time the fragment
        // is paused.
        stopCamera();

        // mPlayer is created in onResume, so each pause releases the player made by the matching
        // resume. MediaPlayer.create gives null when the sound cannot be played.
        if (mPlayer != null) {
            mPlayer.release();
        }

        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        LoggerUtil.log(LOG_TAG, "onResume");

        // Created on every resume and released on every pause, so only one player exists at a
        // time.
        mPlayer = MediaPlayer.create(getActivity(), R.raw.shutter_sound);
        viewDebug.setVisibility(View.GONE);

        startCamera();
    }

    /**
     * Sizes the overlay to match the area the preview occupies and places it to match the
     * preview's scale type. It then passes camera facing, frame size, overlay, rotations and the
     * fitted size to controlCallbacks. It runs before binding and again whenever the preview view
     * changes size.
     */
    private void prepareForCapturing() {
        LoggerUtil.log(LOG_TAG, "initializeGraphicOverlayView");
        CameraResolution selectedResolution = CameraUtil.getPreviewSize(getActivity(), false, cameraProvider);
        int rotation = display.getRotation();

        // Width and Height are swapped if the display is in its natural or upside-down rotation
        Size newSize = null;
        if (rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_180) {
            newSize = new Size(selectedResolution.getHeight(), selectedResolution.getWidth());
        } else {
            newSize = new Size(selectedResolution.getWidth(), selectedResolution.getHeight());
        }

        Size textureViewSize = calculateTextureViewSize(newSize);
        RelativeLayout.LayoutParams graphicOverlayViewParams = new RelativeLayout.LayoutParams(textureViewSize.getWidth(), textureViewSize.getHeight());
        graphicOverlayViewParams.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
        // Positions 0, 1 and 2 align the preview and overlay to the top, center and bottom. Any
        // other value leaves the scale type unchanged and the overlay only centered horizontally.
        switch (AppSettings.getPreviewPosition(getActivity())) {
            case 0:
                mPreviewView.setScaleType(PreviewView.ScaleType.FIT_START);
                graphicOverlayViewParams.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
                break;
            case 1:
                mPreviewView.setScaleType(PreviewView.ScaleType.FIT_CENTER);
                graphicOverlayViewParams.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
                break;
            case 2:
                mPreviewView.setScaleType(PreviewView.ScaleType.FIT_END);
                graphicOverlayViewParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
                break;
        }
        graphicOverlayView.setLayoutParams(graphicOverlayViewParams);
        final int cameraFacing = CameraUtil.getCurrentCamera(getActivity(), false, cameraProvider);
        int sensorRotation = CameraUtil.getSensorOrientation(getActivity(), false, cameraProvider);
        // Combines the sensor orientation with the display rotation, giving the rotation the
        // frames need to appear upright.
        int cameraOrientation = CameraUtil.getEffectiveImageRotation(sensorRotation, rotation);
        if (controlCallbacks != null) {
            controlCallbacks.beforePreviewStart(cameraFacing, newSize.getWidth(), newSize.getHeight(), graphicOverlayView, textureViewSize,
                    cameraOrientation, sensorRotation);
        }
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mPreviewView = view.findViewById(R.id.camera);
        viewCameraStatus = view.findViewById(R.id.camera_status);
        textCameraStatus = view.findViewById(R.id.txt_description);
        graphicOverlayView = view.findViewById(R.id.graphicOverlayView);
        mainLayout = view.findViewById(R.id.main_layout);
        // Compatible mode renders through a TextureView, so view transforms such as the mirroring
        // scale below apply to the preview.
        mPreviewView.setImplementationMode(PreviewView.ImplementationMode.COMPATIBLE);
        if (AppSettings.isMirrored(getActivity())) {
            // Mirrors only the displayed preview. The captured and analyzed images are not flipped
            // by this.
            mPreviewView.setScaleX(-1);
        }

        mainLayout.setOnClickListener((clickedView) -> {
            if (mainViewCallbacks != null) {
                mainViewCallbacks.onViewTouched();
            }

        });

        viewCapturingState = view.findViewById(R.id.face_capture_progress_view);
        txtCapturingState = view.findViewById(R.id.txt_capturing_state);

        viewDebug = view.findViewById(R.id.debub_view);
        txtExtractionStatus = view.findViewById(R.id.txt_extraction_status);
        txtLastExtractionSummary = view.findViewById(R.id.txt_last_extraction_summary);
        txtDetectionSummary = view.findViewById(R.id.txt_detection_summary);
        txtFaceQuality = view.findViewById(R.id.txt_quality);
        txtFaceTemplateSize = view.findViewById(R.id.txt_template_size);
        txtIOD = view.findViewById(R.id.txt_iod);
        txtFastDetection = view.findViewById(R.id.txt_fast_detection);
        txtFaceConfidence = view.findViewById(R.id.txt_face_confidence);
        imgFaceMask = view.findViewById(R.id.img_face_mask);
        txtFaceMask = view.findViewById(R.id.txt_face_mask);

        btnCapture = view.findViewById(R.id.btn_capture);

        if (isManualCapture) {
            btnCapture.show();
        } else {
            btnCapture.hide();
        }

        // Used for rotation in onConfigurationChanged and prepareForCapturing, so it must be set
        // before the camera binds.
        display = getActivity().getWindowManager().getDefaultDisplay();

        powerSavingView = view.findViewById(R.id.powersaving_view);

        playShutter = AppSettings.isShutterSoundEnabled(getActivity());

        if (buttonBottomMargin != -1) {
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            params.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
            params.addRule(RelativeLayout.ALIGN_BOTTOM, R.id.main_layout);
            // For example, 8 dp at density 2.75 gives 22 px for the left, top and right margins.
            // The bottom margin is the raw argument value.
            int dp = Math.round(dpToPx(getActivity(), 8f));
            params.setMargins(dp, dp, dp, buttonBottomMargin);
            btnCapture.setLayoutParams(params);
        }
        // Notify that the fragment's views are ready.
        if (controlCallbacks != null) {
            controlCallbacks.onFragmentCreated();
        }

        mPreviewView.addOnLayoutChangeListener((v, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) -> {
            // Only a real width or height change counts. Moving the view without resizing it does
            // not re-run the overlay setup.
            boolean isLayoutSizeChanged = (right - left) != (oldRight - oldLeft) || (bottom - top) != (oldBottom - oldTop);
            if (!isLayoutSizeChanged) {
                return;
            }
            // Before the camera provider exists the listener does nothing. In manual mode there is
            // no overlay setup to redo.
            if (cameraProvider != null) {
                if (!isManualCapture) {
                    if (controlCallbacks != null) {
                        // Tells the listener that frames stop and the preview stopped before the
                        // overlay is recomputed for the new size.
                        controlCallbacks.beforeFramesStop();
                        controlCallbacks.onPreviewStopped();
                    }
                    prepareForCapturing();
                }
            }
        });

        final Random random = new Random(System.currentTimeMillis());

        // Camera switch
        switchCameraButton = new SpeedDialActionItem.Builder(getResources().getInteger(R.integer.floating_menu_switch_camera),
                R.drawable.ic_switch_camera_white_24dp).create();
        aspectRatioButton = new SpeedDialActionItem.Builder(getResources().getInteger(R.integer.floating_menu_aspect_ratio),
                R.drawable.ic_baseline_aspect_ratio_24dp).create();

        // Flash
        int flashID = getResources().getInteger(R.integer.floating_menu_flash);
        // Both flash items share one menu id, and the callback swaps one for the other to reflect
        // the current state.
        flashOnButton = new SpeedDialActionItem.Builder(flashID, R.drawable.ic_flash_off_white_24dp).create();
        flashOffButton = new SpeedDialActionItem.Builder(flashID, R.drawable.ic_flash_on_white_24dp).create();

        runnableSwitchCamera = new Runnable() {
            @Override
            public void run() {
                // -1 is taken to mean there is no other camera to switch to, in which case the
                // camera keeps running as it is.
                int cameraFacing = CameraUtil.switchCamera(getActivity(), false, cameraProvider);
                if (cameraFacing != -1) {
                    restartCamera();
                }
            }
        };

        runnableAspectRatio = new Runnable() {
            @Override
            public void run() {
                changeResolution();
            }
        };

        runnableFlash = new Runnable() {
            @Override
            public void run() {
                flash();
            }
        };

        // Runs before any camera is bound. At this point isFlashAvailable is false, so both flash
        // items are removed; bindPreview updates them again once a camera is bound.
        updateFlashButton();

        if (speedDialActionMenuCallback != null) {
            speedDialActionMenuCallback.addSpeedDialActionItem(aspectRatioButton, runnableAspectRatio);
            speedDialActionMenuCallback.addSpeedDialActionItem(switchCameraButton, runnableSwitchCamera);
            speedDialActionMenuCallback.updateFloatingActionMenu();
        }
    }

    private boolean isResolutionDialogOpen() {
        if (cameraResolutionDialogFragment != null && cameraResolutionDialogFragment.isVisible()) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Must be set before frames arrive. Frames and stills that come while it is null are skipped
     * and not queued for later.
     */
    public void setCameraCaptureCallbacks(CameraCaptureCallbacks callbacks) {
        this.callbacks = callbacks;
    }

    public void setMainViewCallbacks(MainViewCallbacks mainViewCallbacks) {
        this.mainViewCallbacks = mainViewCallbacks;
    }

    /**
     * Has no effect unless the fragment was created in manual-capture mode.
     */
    public void showCaptureButton(boolean isShow) {
        if (isManualCapture) {
            if (isShow) {
                btnCapture.show();
            } else {
                btnCapture.hide();
            }
        }
    }

    /**
     * Returns -1 when the context is null, so callers get a negative value rather than an
     * exception.
     */
    public static float dpToPx(Context context, float valueInDp) {
        if (context == null) {
            return -1;
        }
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return valueInDp * metrics.density;
    }

    /**
     * Flips the stored flash state, swaps the menu item to match, and sets the flash mode that the
     * next still capture will use.
     */
    private void flash() {
        if (isFlashOn) {
            isFlashOn = false;
            speedDialActionMenuCallback.replaceSpeedDialActionItem(flashOnButton, flashOffButton, runnableFlash);
            speedDialActionMenuCallback.updateFloatingActionMenu();
            imageCapture.setFlashMode(ImageCapture.FLASH_MODE_OFF);
        } else {
            isFlashOn = true;
            speedDialActionMenuCallback.replaceSpeedDialActionItem(flashOffButton, flashOnButton, runnableFlash);
            speedDialActionMenuCallback.updateFloatingActionMenu();
            imageCapture.setFlashMode(ImageCapture.FLASH_MODE_ON);
        }
    }

    /**
     * Takes a still with the same executor and callback as the on-screen button. It does nothing
     * when frames are streamed instead.
     */
    public void takePicture() {
        if (isManualCapture) {
            imageCapture.takePicture(executor, captureCallback);
        }
    }

    private void startCamera() {
        // A fresh queue on each start drops any frame left over from the previous session.
        frameQueue = new ArrayBlockingQueue<>(1);
        // Set before the provider is requested, so the worker started later in bindPreview enters
        // its loop.
        isActive = true;
        LoggerUtil.log(LOG_TAG, "startCamera Starting camera");
        if (CameraUtil.checkPermissions(getActivity())) {
            ListenableFuture<ProcessCameraProvider> cameraProviderFuture = ProcessCameraProvider.getInstance(getActivity());
            // The listener runs on the main executor, so bindPreview and its view changes happen
            // on the UI thread.
            cameraProviderFuture.addListener(() -> {
                try {
                    cameraProvider = cameraProviderFuture.get();
                    bindPreview(cameraProvider);
                } catch (ExecutionException | InterruptedException e) {
                    e.printStackTrace();
                }
            }, ContextCompat.getMainExecutor(getActivity()));
        } else {
            LoggerUtil.log(LOG_TAG, "Permission not granted!");
            // Without camera permission, no provider is requested; the permission message is shown
            // and failure is reported.
            textCameraStatus.setText(getString(R.string.camera_permission_issue));
            viewCameraStatus.setVisibility(View.VISIBLE);
            if (cameraPreviewCallBack != null) {
                cameraPreviewCallBack.onPreviewFailed();
            }
        }
    }

    private void stopCamera() {
        // Cleared first so the worker's loop condition fails on its next check.
        isActive = false;

        if (controlCallbacks != null) {
            controlCallbacks.beforeFramesStop();
        }
        if (cameraProvider != null) {
            // Unbinding stops the preview and the analyzer, so no new frames enter the queue once
            // this returns.
            cameraProvider.unbindAll();
        }

        // Blocks until the worker leaves its loop and releases the lock. This can take up to the
        // one-second poll timeout, so onPreviewStopped only runs after the last onFrameCaptured
        // call.
        synchronized (objSync) {
            if (controlCallbacks != null) {
                controlCallbacks.onPreviewStopped();
            }
        }
    }

    /**
     * Starts one consumer thread per binding in streaming mode. It holds objSync the whole time it
     * runs and passes queued frames to onFrameCaptured until isActive becomes false.
     */
    private void processCameraFrames() {
        Thread thread = new Thread() {
            @Override
            public void run() {
                synchronized (objSync) //to sync with stopCamera
                {
                    while (isActive) //for this.stop
                    {
                        // The poll times out every 1000 ms, so isActive is checked again at least
                        // once a second even when no frames arrive.
                        try {
                            //get next frame
                            NCheckFrame frame = frameQueue.poll(1000, TimeUnit.MILLISECONDS);

                            //if is interrupted (to stop) - exit
                            if (Thread.currentThread().isInterrupted()) {
                                return;
                            }

                            if (frame != null && callbacks != null) {
                                callbacks.onFrameCaptured(frame);
                            }
                        } catch (Exception e) {
                            // Exceptions thrown by the callback are logged and the loop continues
                            // with the next frame.
                            LoggerUtil.log(LOG_TAG, "Exception on Camera frame processing: ", e);
                        }
                    }
                    LoggerUtil.log(LOG_TAG, "thread run1");
                }
            }
        };
        thread.start();
    }

    /**
     * Shows the flash item in its off state only when flash was enabled by arguments and the bound
     * camera supports it for still capture. Otherwise, both flash items are removed.
     */
    private void updateFlashButton() {
        if (enableFlash && isFlashAvailable()) {
            isFlashOn = false;
            if (speedDialActionMenuCallback != null) {
                speedDialActionMenuCallback.replaceSpeedDialActionItem(flashOnButton, flashOffButton, runnableFlash);
            }
        } else {
            if (speedDialActionMenuCallback != null) {
                speedDialActionMenuCallback.removeSpeedDialActionItem(flashOnButton);
                speedDialActionMenuCallback.removeSpeedDialActionItem(flashOffButton);
            }
        }
        if (speedDialActionMenuCallback != null) {
            speedDialActionMenuCallback.updateFloatingActionMenu();
        }
    }

    private boolean isFlashAvailable() {
        // Needs manual mode and a built capture use case, so flash is never offered while frames
        // are being analyzed.
        return camera != null && camera.getCameraInfo().hasFlashUnit() && isManualCapture && imageCapture != null;
    }

    /**
     * Because stopCamera waits for the old worker to exit before startCamera sets isActive again,
     * the old and new worker threads never run their loops at the same time.
     */
    protected void restartCamera() {
        stopCamera();
        startCamera();
    }
}
