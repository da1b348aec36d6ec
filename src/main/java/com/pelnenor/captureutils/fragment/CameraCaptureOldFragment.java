/*
 * Shows a live camera preview on a TextureView through the legacy Camera API and hands frames to
 * CameraCaptureCallbacks: preview frames in automatic mode, full pictures in manual-capture mode.
 * startCamera opens the camera chosen in AppSettings, fits and transforms the preview to the
 * display, and starts a worker thread. onPreviewFrame keeps only the newest frame in a one-slot
 * queue, and the worker drains that queue into onFrameCapture. stopCamera releases the camera,
 * clears isActive and then waits on objSync until the worker leaves its loop before reporting the
 * stop. Lifecycle events, the texture listener, the camera switch and the resolution dialog all
 * funnel into startCamera, stopCamera or restartCamera.
 */
package com.pelnenor.captureutils.fragment;

import android.app.DialogFragment;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Matrix;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Pair;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.leinardi.android.speeddial.SpeedDialActionItem;
import com.pelnenor.captureutils.R;
import com.pelnenor.captureutils.api.CameraCaptureCallbacks;
import com.pelnenor.captureutils.api.CameraControlCallbacks;
import com.pelnenor.captureutils.api.CameraPreviewCallBack;
import com.pelnenor.captureutils.api.SpeedDialActionMenuCallback;
import com.pelnenor.captureutils.util.AttributeView;
import com.pelnenor.captureutils.util.CameraOldUtil;
import com.pelnenor.captureutils.util.CameraSettingUtil;
import com.pelnenor.captureutils.util.CameraUtil;
import com.pelnenor.commonutils.util.AppSettings;
import com.pelnenor.commonutils.util.CameraResolution;
import com.pelnenor.commonutils.util.LoggerUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Implements the texture, preview-frame and picture callbacks itself, so the TextureView and the
 * camera call straight back into this fragment, and AttributeView reports its size through
 * onAttributeViewAvailable.
 */
public class CameraCaptureOldFragment extends Fragment implements TextureView.SurfaceTextureListener, Camera.PreviewCallback, Camera.PictureCallback, AttributeView.AttributeViewCallBack {

    public static final String FRAGMENT_TAG = "CameraCaptureDialogFragmentID";
    protected final static String MANUAL_CAPTURE = "MANUAL_CAPTURE";
    private static final String LOG_TAG = CameraCaptureOldFragment.class.getSimpleName();
    private static final float POWER_SAVING_FRAME_PER_SEC = 0.5f;
    /**
     * Factor that fits the preview, with its sides swapped for the display orientation, inside the
     * screen; it is passed to beforePreviewStart.
     */
    private float mScalingFactor;
    private TextureView mTexture;
    private View viewCameraStatus;
    private TextView textCameraStatus;
    private Camera mCamera;
    private AttributeView mAttributeView;
    /**
     * Preview sizes are in camera order as set on Camera.Parameters, display sizes are the default
     * display in pixels, and mCameraDisplayOrientation is in degrees and picks the branch in
     * onAttributeViewAvailable.
     */
    private int mCameraPreviewWidth, mCameraPreviewHeight, mDisplayWidth, mDisplayHeight, mCameraDisplayOrientation;
    /**
     * Time of the last frame queued, used by onPreviewFrame to throttle frames in power-saving
     * mode.
     */
    private long lastFrameProcessed;

    protected CameraCaptureCallbacks callbacks;
    protected View mainLayout;
    protected FloatingActionButton btnCapture;
    protected View viewExtraction;
    protected View viewDebug;
    protected TextView txtExtractionStatus, txtLastExtractionSummary, txtDetectionSummary, txtFaceQuality, txtIOD, txtFastDetection, txtFaceTemplateSize;
    protected TextView txtFaceConfidence;
    protected CameraControlCallbacks controlCallbacks;
    protected View powerSavingView;
    private CameraResolutionDialogFragment mCameraResolutionDialogFragment;
    private SpeedDialActionItem switchCameraButton;
    private SpeedDialActionItem aspectRatioButton;
    protected ImageView imgFaceMask;
    protected TextView txtFaceMask;
    private MediaPlayer mPlayer;
    private Thread thread;
    private boolean playShutter = false;
    /**
     * Loop condition of the worker thread; every startCamera sets it true, and stopCamera sets it
     * false only when a camera was open.
     */
    private boolean isActive = true;
    /**
     * In manual mode no preview callback is registered, so frames only reach callbacks through the
     * capture button.
     */
    protected boolean isManualCapture = false;
    protected CameraPreviewCallBack cameraPreviewCallBack;
    private RelativeLayout rtlLyout;
    protected SpeedDialActionMenuCallback speedDialActionMenuCallback;
    private Runnable runnableSwitchCamera, runnableAspectRatio;
    protected boolean currentPowerSavingModeState = false;
    /**
     * Preview size in pixels after scaling by mScalingFactor, truncated to whole pixels;
     * onAttributeViewAvailable uses it to center the overlay.
     */
    private float mDisplayPreviewWidth;
    private float mDisplayPreviewHeight;
    /**
     * -1 means the capture button keeps the position given by the layout.
     */
    private int buttonBottomMargin = -1;
    /**
     * Single-slot hand-off between the camera callback and the worker; because it holds at most
     * one frame, a slow consumer only ever sees the latest frame.
     */
    private BlockingQueue<byte[]> imageQueue = new ArrayBlockingQueue<byte[]>(1);
    /**
     * The worker holds this lock for its whole run, which lets stopCamera block on it until the
     * worker has finished.
     */
    private Object objSync = new Object();
    /**
     * True while the resolution dialog is showing; frames are then neither queued nor delivered.
     */
    private boolean mIsResolutionDialogOpen = false;

    /**
     * Returns -1 for a null context; otherwise multiplies by the display density, e.g. 8 dp at
     * density 2.75 gives 22 px.
     */
    public static float dpToPx(Context context, float valueInDp) {
        if (context == null) {
            return -1;
        }
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return valueInDp * metrics.density;
    }

    private void processCameraFrames() {
        thread = new Thread() {
            public void run() {
                // The lock covers the whole loop, not each frame, so stopCamera's synchronized
                // block waits until isActive is seen false and the loop ends, up to one poll
                // timeout later.
                synchronized (objSync) {
                    while (isActive) {
                        try {
                            // The one-second timeout lets a cleared isActive be noticed even when
                            // no frames arrive.
                            byte[] frame = imageQueue.poll(1000, TimeUnit.MILLISECONDS);
                            if (Thread.currentThread().isInterrupted()) {
                                return;
                            }
                            // A frame is dropped, not requeued, when no callbacks are set or the
                            // resolution dialog is open.
                            if (frame != null && callbacks != null && !mIsResolutionDialogOpen) {
                                callbacks.onFrameCapture(frame, mCameraPreviewWidth, mCameraPreviewHeight, mCameraDisplayOrientation);
                            }
                        } catch (Exception e) {
                            // Exceptions from the consumer are logged and the loop carries on with
                            // the next frame.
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
     * Returns an empty list when no camera is open, so changeResolution then offers no choices.
     */
    public List<CameraResolution> getCameraResolutions() {
        if (mCamera != null) {
            return CameraOldUtil.getResolutions(mCamera.getParameters());
        } else {
            return new ArrayList<>();
        }
    }

    protected boolean isCameraAvailable() {
        return mCamera != null;
    }

    @Override
    public void onAttributeViewAvailable(int width, int height) {
        // Centers the overlay on the preview box for the current orientation; e.g. orientation 0,
        // display 1080x1920 and box 1080x607 translate by (0, 656.5).
        Matrix transform = new Matrix();

        if (mCameraDisplayOrientation == 0) {
            transform.postTranslate((mDisplayWidth - mDisplayPreviewWidth) / 2.0f, (mDisplayHeight - mDisplayPreviewHeight) / 2.0f);
        }
        if (mCameraDisplayOrientation == 90) {
            transform.postTranslate((mDisplayWidth - mDisplayPreviewWidth) / 2.0f, (mDisplayPreviewHeight - mDisplayHeight) / 2.0f);
        }
        if (mCameraDisplayOrientation == 180) {
            transform.postTranslate((mDisplayPreviewWidth - mDisplayWidth) / 2.0f, (mDisplayPreviewHeight - mDisplayHeight) / 2.0f);
        }
        if (mCameraDisplayOrientation == 270) {
            transform.postTranslate((mDisplayPreviewWidth - mDisplayWidth) / 2.0f, (mDisplayHeight - mDisplayPreviewHeight) / 2.0f);
        }

        // Flips the overlay vertically about the display center, and also horizontally when
        // mirrored, matching the horizontal flip startCamera gives the preview in that case.
        if (AppSettings.isMirrored(getActivity()))
            transform.postScale(-1, -1, mDisplayWidth / 2, mDisplayHeight / 2);
        else
            transform.postScale(1, -1, mDisplayWidth / 2, mDisplayHeight / 2);
        mAttributeView.setTransform(transform);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Display size and rotation may have changed, so the camera is reopened to recompute sizes
        // and transforms.
        restartCamera();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            // The argument key comes from a string resource, and a missing argument keeps -1.
            buttonBottomMargin = getArguments().getInt(getString(R.string.button_bottom_margin), -1);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_camera_capture_old, container, false);
    }

    @Override
    public void onPause() {
        // The camera is released first so no preview callback runs while the player is released.
        // mPlayer is recreated in onResume; MediaPlayer.create gives null when the sound cannot be played.
        stopCamera();
        if (mPlayer != null) {
            mPlayer.release();
        }
        super.onPause();
        // mCameraResolutionDialogFragment is set whenever this flag is true, because
        // changeResolution assigns it before setting the flag.
        if (mIsResolutionDialogOpen) {
            mCameraResolutionDialogFragment.dismiss();
        }
    }

    @Override
    public void onPictureTaken(byte[] imgData, Camera camera) {
        // The Camera API stops the preview after takePicture, so the preview is restarted before
        // the image is reported and the button is enabled again.
        if (mCamera != null)
            mCamera.startPreview();
        btnCapture.setEnabled(true);
        if (callbacks != null) {
            // The picture size was set equal to the preview size, so the preview dimensions
            // describe this image too.
            callbacks.onImageCapture(imgData, mCameraPreviewWidth, mCameraPreviewHeight, mCameraDisplayOrientation);
        }
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        // In power-saving mode a frame is accepted only 2000 ms after the last accepted one; e.g.
        // frames at 0, 500 and 2100 ms keep only those at 0 and 2100.
        final boolean isPowerSavingIdle = currentPowerSavingModeState && System.currentTimeMillis() - lastFrameProcessed < 2000.0f;
        if (isPowerSavingIdle || mIsResolutionDialogOpen) {
            return;
        }
        try {
            // Drains before offering: with capacity 1 the offer would fail while an older frame
            // waits, so the old frame is discarded and the newest kept.
            lastFrameProcessed = System.currentTimeMillis();
            final ArrayList list = new ArrayList();
            imageQueue.drainTo(list);
            imageQueue.offer(data);
        } catch (Exception ex) {
            LoggerUtil.log(LOG_TAG, "exception on onPreviewFrame: ", ex);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        if (isManualCapture) {
            btnCapture.show();
        } else {
            btnCapture.hide();
        }

        // Created again on every resume because onPause releases it.
        mPlayer = MediaPlayer.create(getActivity(), R.raw.shutter_sound);
        viewDebug.setVisibility(View.GONE);
        // If the texture is not ready yet, onSurfaceTextureAvailable starts the camera once it is.
        if (mTexture.isAvailable())
            startCamera();
    }

    @Override
    public void onSurfaceTextureAvailable(final SurfaceTexture surfaceTexture, final int width, final int height) {
        // Stops first so that a camera already opened by onResume is released before it is
        // reopened.
        stopCamera();
        startCamera();
    }

    @Override
    public boolean onSurfaceTextureDestroyed(final SurfaceTexture surfaceTexture) {
        // Returning false tells TextureView not to release the SurfaceTexture itself.
        return false;
    }

    @Override
    public void onSurfaceTextureSizeChanged(final SurfaceTexture surfaceTexture, final int width, final int height) {
    }

    @Override
    public void onSurfaceTextureUpdated(final SurfaceTexture surfaceTexture) {
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mTexture = view.findViewById(R.id.texture_preview);
        mTexture.setSurfaceTextureListener(this);

        viewCameraStatus = view.findViewById(R.id.camera_status);
        textCameraStatus = view.findViewById(R.id.txt_description);
        mAttributeView = view.findViewById(R.id.attribute_view);
        mainLayout = view.findViewById(R.id.main_layout);
        viewExtraction = view.findViewById(R.id.face_capture_progress_view);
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
        btnCapture.setOnClickListener(v -> {
            // Disabled so repeated taps cannot queue several captures, until the picture arrives or
            // autofocus fails. A picture is taken only when autofocus reports success.
            btnCapture.setEnabled(false);
            mCamera.autoFocus((success, camera) -> {
                if (success) {
                    // The third argument is the JPEG callback, so onPictureTaken receives
                    // compressed image data.
                    mCamera.takePicture(null, null, CameraCaptureOldFragment.this);
                } else {
                    btnCapture.setEnabled(true);
                }
            });
        });
        powerSavingView = view.findViewById(R.id.powersaving_view);

        playShutter = AppSettings.isShutterSoundEnabled(getActivity());

        // Only an explicit margin replaces the layout: the button is centered at the bottom of
        // main_layout with 8 dp on the other sides.
        if (buttonBottomMargin != -1) {
            RelativeLayout.LayoutParams buttonParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            buttonParams.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
            buttonParams.addRule(RelativeLayout.ALIGN_BOTTOM, R.id.main_layout);
            int dpAsPixels = Math.round(dpToPx(getActivity(), 8));
            buttonParams.setMargins(dpAsPixels, dpAsPixels, dpAsPixels, buttonBottomMargin);
            btnCapture.setLayoutParams(buttonParams);
        }

        Random rand = new Random(System.currentTimeMillis());

        // Item ids come from integer resources; startCamera removes or re-adds these same items
        // depending on whether the preview is authorized.
        switchCameraButton = new SpeedDialActionItem.Builder(getResources().getInteger(R.integer.floating_menu_switch_camera), R.drawable.ic_switch_camera_white_24dp)
                .create();
        aspectRatioButton = new SpeedDialActionItem.Builder(getResources().getInteger(R.integer.floating_menu_aspect_ratio), R.drawable.ic_baseline_aspect_ratio_24dp)
                .create();
        // Switches the selected camera and restarts, since startCamera reads the current camera
        // from AppSettings on every start.
        runnableSwitchCamera = new Runnable() {
            @Override
            public void run() {
                CameraOldUtil.switchCamera(getActivity());
                restartCamera();
            }
        };
        runnableAspectRatio = new Runnable() {
            @Override
            public void run() {
                changeResolution();
            }
        };
        // speedDialActionMenuCallback is used here without a null check, so it must be set before
        // the view is created.
        speedDialActionMenuCallback.addSpeedDialActionItem(aspectRatioButton, runnableAspectRatio);
        speedDialActionMenuCallback.addSpeedDialActionItem(switchCameraButton, runnableSwitchCamera);
        speedDialActionMenuCallback.updateFloatingActionMenu();

        if (controlCallbacks != null) {
            // Tells the controller the views exist, so it may now call methods that touch them.
            controlCallbacks.onFragmentCreated();
        }
    }

    /**
     * Order matters: startCamera opens a new camera and worker, so the old ones must be released
     * first.
     */
    protected void restartCamera() {
        stopCamera();
        startCamera();
    }

    public void setCameraCaptureCallbacks(CameraCaptureCallbacks callbacks) {
        this.callbacks = callbacks;
    }

    /**
     * Runs the checks, opens the camera, computes sizes and transforms, configures parameters and
     * starts the preview; each failure path reports onPreviewFailed and returns.
     */
    protected void startCamera() {
        // Set before the checks, but the worker is only started on the success path.
        isActive = true;
        if (!CameraUtil.checkPermissions(getActivity())) {
            LoggerUtil.log(LOG_TAG, "Permission not granted!");
            textCameraStatus.setText(getString(R.string.camera_permission_issue));
            viewCameraStatus.setVisibility(View.VISIBLE);
            if (cameraPreviewCallBack != null) {
                cameraPreviewCallBack.onPreviewFailed();
            }
            return;
        }

        // Camera info plus the id passed to Camera.open; null when no camera exists.
        Pair<Camera.CameraInfo, Integer> currentCamera = AppSettings.getCurrentCamera(getActivity());
        if (currentCamera == null) {
            LoggerUtil.log(LOG_TAG, "No cameras available!");
            textCameraStatus.setText(getString(R.string.camera_not_available));
            viewCameraStatus.setVisibility(View.VISIBLE);
            if (cameraPreviewCallBack != null) {
                cameraPreviewCallBack.onPreviewFailed();
            }
            return;
        }

        try {
            LoggerUtil.log(LOG_TAG, "Resetting camera");
            mCamera = Camera.open(currentCamera.second);
            // When authorization is refused, the camera stays open but no preview starts: the
            // status view shows without text and the camera controls are removed until a later
            // start is authorized.
            if (cameraPreviewCallBack != null && !cameraPreviewCallBack.previewAuthorize()) {
                LoggerUtil.log(LOG_TAG, "Camera is blocked");
                textCameraStatus.setVisibility(View.GONE);
                viewCameraStatus.setVisibility(View.VISIBLE);
                btnCapture.hide();
                speedDialActionMenuCallback.removeSpeedDialActionItem(switchCameraButton);
                speedDialActionMenuCallback.removeSpeedDialActionItem(aspectRatioButton);
                speedDialActionMenuCallback.updateFloatingActionMenu();
                return;
            } else {
                speedDialActionMenuCallback.addSpeedDialActionItem(switchCameraButton, runnableSwitchCamera);
                speedDialActionMenuCallback.addSpeedDialActionItem(aspectRatioButton, runnableAspectRatio);
                speedDialActionMenuCallback.updateFloatingActionMenu();
            }
            if (isManualCapture) {
                btnCapture.show();
            }
            viewCameraStatus.setVisibility(View.INVISIBLE);
            // The worker starts before the preview, so it is already polling when the first frame
            // is queued.
            processCameraFrames();

            final Display display = ((WindowManager) getActivity().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
            mDisplayWidth = display.getWidth();
            mDisplayHeight = display.getHeight();


            Camera.Parameters parameters = mCamera.getParameters();

            // Picks a preview size from the saved resolution and the display, then saves that size
            // back so the dialog preselects the size actually used.
            final Camera.Size previewSize = CameraOldUtil.getPreviewSize(parameters, display, CameraSettingUtil.getFaceCamResolution(getActivity()));
            CameraSettingUtil.setFaceCameraResolution(getActivity(), previewSize.width, previewSize.height);

            mCameraPreviewWidth = previewSize.width;
            mCameraPreviewHeight = previewSize.height;

            LoggerUtil.log(LOG_TAG, "mCameraPreviewWidth : " + mCameraPreviewWidth);
            LoggerUtil.log(LOG_TAG, "mCameraPreviewHeight : " + mCameraPreviewHeight);

            boolean isMirrored = AppSettings.isMirrored(getActivity());
            int savedOrientation = AppSettings.getCameraOrientation(getActivity());
            // The stored display rotation is an index, turned into degrees here; e.g. 1 becomes
            // 90.
            int currentDisplayRotation = AppSettings.getDisplayRotation(getActivity()) * 90;
            // Frame consumers and the overlay get an orientation derived from the saved
            // orientation, while the preview itself is rotated by the display rotation.
            mCameraDisplayOrientation = CameraOldUtil.getCameraDisplayOrientation(currentCamera.first.facing, savedOrientation, 0);

            mCamera.setDisplayOrientation(currentDisplayRotation);
            // Fits the preview, sides swapped when the orientation is 90 or 270, inside the
            // display; e.g. 1280x720 at orientation 0 on 1080x1920 gives min(0.84375, 2.67) =
            // 0.84375 and a 1080x607 box.
            float scalingFactor = Math.min((float) (display.getWidth()) / (mCameraDisplayOrientation % 180 == 0 ? mCameraPreviewWidth : mCameraPreviewHeight), (float) (display.getHeight()) / (mCameraDisplayOrientation % 180 == 0 ? mCameraPreviewHeight : mCameraPreviewWidth));
            mScalingFactor = scalingFactor;
            mDisplayPreviewWidth = (int) (scalingFactor * (mCameraDisplayOrientation % 180 == 0 ? mCameraPreviewWidth : mCameraPreviewHeight));
            mDisplayPreviewHeight = (int) (scalingFactor * (mCameraDisplayOrientation % 180 == 0 ? mCameraPreviewHeight : mCameraPreviewWidth));
            Matrix transform = new Matrix();
            // Preview dimensions as seen with the display rotation applied
            int rotatedPreviewHeight = currentDisplayRotation % 180 == 0 ? mCameraPreviewHeight : mCameraPreviewWidth;
            int rotatedPreviewWidth = currentDisplayRotation % 180 == 0 ? mCameraPreviewWidth : mCameraPreviewHeight;
            // Both rotation branches reduce to the same ratio, fitting the preview height to the
            // display width and the width to the display height; e.g. 1280x720 on 1080x1920 gives
            // min(1.5, 1.5) = 1.5 and a 1080x1920 box.
            float previewScale = Math.min((float) (display.getWidth()) / (currentDisplayRotation % 180 == 0 ? rotatedPreviewHeight : rotatedPreviewWidth), (float) (display.getHeight()) / (currentDisplayRotation % 180 == 0 ? rotatedPreviewWidth : rotatedPreviewHeight));
            float previewBoxWidth = (int) (previewScale * (currentDisplayRotation % 180 == 0 ? rotatedPreviewHeight : rotatedPreviewWidth));
            float previewBoxHeight = (int) (previewScale * (currentDisplayRotation % 180 == 0 ? rotatedPreviewWidth : rotatedPreviewHeight));
            // TextureView stretches its content over the whole view, so scaling by the box size
            // over the display size about the center restores the aspect ratio.
            transform.postScale((previewBoxWidth) / mDisplayWidth, (previewBoxHeight) / mDisplayHeight, mDisplayWidth / 2, mDisplayHeight / 2);

            if (isMirrored)
                transform.postScale(-1, 1, mDisplayWidth / 2, mDisplayHeight / 2);
            mTexture.setTransform(transform);

            // Registered only after the sizes above are set, since onAttributeViewAvailable reads
            // them.
            mAttributeView.setAttributeViewCallback(this);
            parameters.setPreviewSize(mCameraPreviewWidth, mCameraPreviewHeight);
            // The picture size equals the preview size, so manual captures match the frame
            // dimensions reported to callbacks.
            parameters.setPictureSize(mCameraPreviewWidth, mCameraPreviewHeight);

            List<String> supportedFocusModes = parameters.getSupportedFocusModes();
            // Continuous-picture focus is used only when the device lists it; otherwise the
            // default focus mode stays.
            if (supportedFocusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
                parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
                LoggerUtil.log(LOG_TAG, "Auto focus available!");
            }
            mCamera.setParameters(parameters);

            int[] fpsRange = new int[2];
            // Read back after setParameters, so the range reported to beforePreviewStart is the
            // one the camera applied.
            mCamera.getParameters().getPreviewFpsRange(fpsRange);

            mCamera.setPreviewTexture(mTexture.getSurfaceTexture());

            // Only automatic mode receives preview frames; manual mode clears any earlier
            // callback.
            if (!isManualCapture)
                mCamera.setPreviewCallback(this);
            else
                mCamera.setPreviewCallback(null);

            if (controlCallbacks != null) {
                // Called before the preview starts, so the controller can prepare for the first
                // frame with the final sizes and orientation.
                controlCallbacks.beforePreviewStart(currentCamera.first.facing, mCameraPreviewWidth, mCameraPreviewHeight, fpsRange, savedOrientation, mAttributeView, mScalingFactor, mCameraDisplayOrientation);
            }
            // Sized for a full-resolution plane plus two quarter-size planes; e.g. 640x480 gives
            // 307200 + 320*240*2 = 460800 bytes.
            final int bufferSize = mCameraPreviewWidth * mCameraPreviewHeight + (int) Math.ceil(mCameraPreviewWidth / 2.0) * (int) Math.ceil(mCameraPreviewHeight / 2.0) * 2;

            mCamera.addCallbackBuffer(new byte[bufferSize]);
            mCamera.addCallbackBuffer(new byte[bufferSize]);
            mCamera.addCallbackBuffer(new byte[bufferSize]);

            mCamera.startPreview();
            LoggerUtil.log(LOG_TAG, "preview actual size " + mTexture.getWidth() + " x " + mTexture.getHeight());
            if (cameraPreviewCallBack != null)
                cameraPreviewCallBack.onPreviewSuccess();
        } catch (Exception ex) {
            LoggerUtil.log(LOG_TAG, "Cannot connect to camera service");
            LoggerUtil.log(LOG_TAG, ex.toString());
            if (cameraPreviewCallBack != null)
                cameraPreviewCallBack.onPreviewFailed();
        }
    }

    /**
     * Does nothing when no camera is open, so calling it twice is harmless.
     */
    protected void stopCamera() {
        if (mCamera != null) {
            // The preview callback is cleared before stopPreview so no frame arrives while the
            // camera is being released.
            mCamera.setPreviewCallback(null);
            mCamera.stopPreview();
            mCamera.release();
            mCamera = null;
            mAttributeView.setAttributeViewCallback(null);
            isActive = false;

            if (controlCallbacks != null) {
                // Runs while the worker may still be delivering its last frame.
                controlCallbacks.beforeFramesStop();
            }

            // Blocks until the worker leaves its loop and releases objSync, so onPreviewStopped
            // never overlaps onFrameCapture.
            synchronized (objSync) {
                if (controlCallbacks != null) {
                    controlCallbacks.onPreviewStopped();
                }
            }
        }
    }

    /**
     * Shows the supported resolutions; choosing one saves it and restarts the camera so
     * startCamera picks it up.
     */
    private void changeResolution() {
        List<CameraResolution> resolutions = getCameraResolutions();
        mCameraResolutionDialogFragment = new CameraResolutionDialogFragment();
        mCameraResolutionDialogFragment.setStyle(DialogFragment.STYLE_NORMAL, R.style.CustomDialog);

        int[] res = CameraSettingUtil.getFaceCamResolution(getActivity());
        // Uses CameraResolution equality; a saved size missing from the list gives -1, which is
        // clamped to 0 so the first entry is preselected.
        int index = resolutions.indexOf(new CameraResolution(res[0], res[1]));

        mCameraResolutionDialogFragment.setCameraResolutions(resolutions, Math.max(index, 0), cameraResolution -> {
            CameraSettingUtil.setFaceCameraResolution(getActivity(), cameraResolution.getWidth(), cameraResolution.getHeight());
            restartCamera();
            mCameraResolutionDialogFragment.dismiss();
        }, () -> {
            // The dismiss callback clears the flag, letting frames flow again.
            mIsResolutionDialogOpen = false;
        });
        mCameraResolutionDialogFragment.setCancelable(true);
        mCameraResolutionDialogFragment.show(getActivity().getFragmentManager(), "Select  camera resolution");
        // Set after show; while it is true, onPreviewFrame and the worker both drop frames.
        mIsResolutionDialogOpen = true;
    }
}
