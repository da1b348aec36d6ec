/*
 * Camera fragment for manual face capture: a capture button triggers a picture, and each captured
 * frame becomes a rotated Bitmap handed to the completion callback. Callers build it through
 * newInstance, which stores the arguments and the four callbacks before it is shown. It answers
 * peripheral queries for the FACE subtype, where readiness depends on not being blocked and
 * blocked depends on camera availability. It reports preview success or failure to the state
 * listener as readiness changes. Device and app settings decide in onStart whether the capture
 * button shows and which icon it uses.
 */
package com.pelnenor.captureutils.fragment;

import android.graphics.Bitmap;
import android.os.Bundle;

import com.pelnenor.captureutils.R;
import com.pelnenor.captureutils.api.CameraCaptureCallbacks;
import com.pelnenor.captureutils.api.CameraPreviewCallBack;
import com.pelnenor.captureutils.api.MainViewCallbacks;
import com.pelnenor.captureutils.api.ManualCaptureCompleteCallBack;
import com.pelnenor.captureutils.api.PeripheralCaptureInterface;
import com.pelnenor.captureutils.api.PeripheralStateCallbacks;
import com.pelnenor.captureutils.api.SpeedDialActionMenuCallback;
import com.pelnenor.captureutils.util.NCheckFrame;
import com.pelnenor.commonutils.bo.IdDataSubType;
import com.pelnenor.commonutils.bo.SettingsKey;
import com.pelnenor.commonutils.util.AppSettings;
import com.pelnenor.commonutils.util.BitmapUtil;
import com.pelnenor.commonutils.util.DeviceSettings;

import java.nio.ByteBuffer;

public class ManualCameraCaptureFragment extends CameraCaptureFragment implements CameraCaptureCallbacks, CameraPreviewCallBack, PeripheralCaptureInterface {

	private ManualCaptureCompleteCallBack faceCaptureCompleteCallBack;
	private PeripheralStateCallbacks peripheralStateCallbacks;
	/**
	 * Readiness flag for FACE, true until setReadyToCapture turns it off; isReadyToCapture returns
	 * it only when FACE is not blocked.
	 */
	private boolean isFaceReadyToCapture = true;

	/**
	 * True when the stored manual-capture start setting names CHECK_IN_CHECKOUT_SELECTION; enum
	 * valueOf throws if the stored string matches no constant.
	 */
	private boolean isManualEventSelection() {
		return SettingsKey.ManualCaptureStartTypes.valueOf(DeviceSettings.getDeviceSetting(SettingsKey.MANUAL_CAPTURE_START)) ==
				SettingsKey.ManualCaptureStartTypes.CHECK_IN_CHECKOUT_SELECTION;
	}

	public static ManualCameraCaptureFragment newInstance(Bundle params,
														  ManualCaptureCompleteCallBack faceCaptureCompleteCallBack,
														  PeripheralStateCallbacks peripheralStateCallbacks,
														  MainViewCallbacks mainViewCallbacks,
														  SpeedDialActionMenuCallback actionMenuCallback) {
		final ManualCameraCaptureFragment fragment = new ManualCameraCaptureFragment();
		fragment.setArguments(params);
		fragment.setFaceCaptureCompleteCallback(faceCaptureCompleteCallBack);
		fragment.setPeripheralStateCallbacks(peripheralStateCallbacks);
		fragment.setMainViewCallbacks(mainViewCallbacks);
		fragment.setSpeedDialActionMenuCallback(actionMenuCallback);
		return fragment;
	}

	/**
	 * Posts to the hosting activity's UI thread; when the fragment is detached the runnable is
	 * dropped without running.
	 */
	private void runOnUiThread(Runnable runnable) {
		if (getActivity() != null) {
			getActivity().runOnUiThread(runnable);
		}
	}

	@Override
	public void capture() {
		takePicture();
	}

	@Override
	public boolean isAvaialble(IdDataSubType subType) {
		if (subType == IdDataSubType.FACE) {
			return isCameraAvailable();
		}
		return false;
	}

	/**
	 * Reports blocked for any subtype other than FACE, and for FACE while the camera is
	 * unavailable, so only an available FACE camera consults the device's block setting.
	 */
	@Override
	public boolean isBlocked(IdDataSubType subType) {
		if (isAvaialble(subType) && subType == IdDataSubType.FACE) {
			return DeviceSettings.isBlocked(IdDataSubType.FACE);
		}
		return true;
	}

	/**
	 * True only for FACE that is not blocked and whose readiness flag is set; every other subtype
	 * returns false.
	 */
	@Override
	public boolean isReadyToCapture(IdDataSubType subType) {
		if (!isBlocked(subType) && subType == IdDataSubType.FACE) {
		    return isFaceReadyToCapture;
		}
		return false;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Points the inherited callback fields at this fragment, which implements both callback
		// interfaces.
		this.cameraPreviewCallBack = this;
		this.callbacks = this;
	}

	@Override
	public void onFrameCapture(byte[] data, int width, int height, int rotation) {

	}

	@Override
	public void onFrameCaptured(NCheckFrame frame) {

	}

	@Override
	public void onImageCapture(byte[] data, int width, int height, int rotation) {

	}

	@Override
	public void onImageCaptured(NCheckFrame frame) {
        // Copies the frame buffer's full capacity into a byte array, then rotates it by the
        // frame's rotation to build the Bitmap; with no completion callback set the bitmap is
        // discarded.
        ByteBuffer buffer = frame.getBuffer();
        byte[] data = new byte[buffer.capacity()];
        buffer.get(data);
        Bitmap bitmap = BitmapUtil.rotateImage(data, frame.getRotation());

		if (faceCaptureCompleteCallBack != null) {
			faceCaptureCompleteCallBack.FaceCaptureComplete(bitmap);
		}
	}

	@Override
	public void onPreviewFailed() {
		// Marks each subtype that isAvaialble accepts as not ready, and only when a state listener
		// has been set.
		if (peripheralStateCallbacks != null) {
            if (isAvaialble(IdDataSubType.FACE)) {
                peripheralStateCallbacks.peripheralReady(IdDataSubType.FACE, false);
            }

            if (isAvaialble(IdDataSubType.BARCODE)) {
                peripheralStateCallbacks.peripheralReady(IdDataSubType.BARCODE, false);
            }
		}
	}

	@Override
	public void onPreviewSuccess() {
		// Counterpart of onPreviewFailed: the same available subtypes are reported ready once the
		// preview runs.
		if (peripheralStateCallbacks != null) {
            if (isAvaialble(IdDataSubType.FACE)) {
                peripheralStateCallbacks.peripheralReady(IdDataSubType.FACE, true);
            }

            if (isAvaialble(IdDataSubType.BARCODE)) {
                peripheralStateCallbacks.peripheralReady(IdDataSubType.BARCODE, true);
            }
		}
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onStart() {
		super.onStart();

		// V4 registration always shows the button; personal registration hides it in
		// check-in/checkout selection mode; otherwise selection mode shows it only with multiface
		// enabled. For example, personal registration plus CHECK_IN_CHECKOUT_SELECTION gives
		// showCaptureButton(false).
		if (AppSettings.isV4Registration(getActivity())) {
			showCaptureButton(true);
		} else if (DeviceSettings.isPersonalRegistration()) {
			showCaptureButton(!isManualEventSelection());
		} else {
			showCaptureButton(isManualEventSelection() ? AppSettings.isMultifaceEnabled(getActivity()) : true);
			// Only this default branch updates the icon: the group icon with multiface, the camera
			// icon otherwise.
			btnCapture.setImageResource(AppSettings.isMultifaceEnabled(getActivity()) ? R.drawable.ic_people_white_48dp : R.drawable.ic_camera_alt_white_48dp);
		}

	}

	@Override
	public boolean previewAuthorize() {
		return true;
	}

	public void setFaceCaptureCompleteCallback(ManualCaptureCompleteCallBack faceCaptureCompleteCallBack) {
		this.faceCaptureCompleteCallBack = faceCaptureCompleteCallBack;
	}

	public void setPeripheralStateCallbacks(PeripheralStateCallbacks peripheralStateCallbacks) {
		this.peripheralStateCallbacks = peripheralStateCallbacks;
	}

	@Override
	public void setPowerSavingMode(boolean isPowerSavingMode) {

	}

	@Override
	public void setReadyToCapture(IdDataSubType subType, boolean isReady) {
         // Only FACE has a readiness flag; other subtypes are ignored.
         if (subType == IdDataSubType.FACE) {
             this.isFaceReadyToCapture = isReady;
         }
	}

	public void setSpeedDialActionMenuCallback(SpeedDialActionMenuCallback speedDialActionMenuCallback) {
		this.speedDialActionMenuCallback = speedDialActionMenuCallback;
	}

	@Override
	public void showManualCaptureButton(boolean show, boolean isMultiface) {
		if (show) {
			btnCapture.show();
		} else {
			btnCapture.hide();
		}
		// The icon is set whether or not the button is shown.
		btnCapture.setImageResource(isMultiface ? R.drawable.ic_people_white_48dp : R.drawable.ic_camera_alt_white_48dp);
	}

	@Override
	public void startCapture() {
		// Enabling runs on the UI thread, so this may be called from any thread.
		runOnUiThread(() -> btnCapture.setEnabled(true));
	}

	@Override
	public void stopCapture() {

	}

	@Override
	public void updatePeripheral() {
		// Peripheral updates are applied by restarting the camera.
		restartCamera();
	}
}
