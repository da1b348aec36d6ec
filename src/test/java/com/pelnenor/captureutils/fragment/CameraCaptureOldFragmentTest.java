/*
 * Tests the legacy Camera fragment under Robolectric, with one front-facing ShadowCamera
 * registered as camera 0. show() builds a fragment, sets its manual flag, preview callback and
 * speed-dial callback directly on its fields, attaches it with commitNow and only then calls
 * startCamera. The preview callback appends "failed" or "success" to reports, which the tests
 * compare afterwards. The orientation check calls CameraOldUtil statically and needs no fragment.
 */
package com.pelnenor.captureutils.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.hardware.Camera;
import android.os.Looper;

import androidx.fragment.app.FragmentActivity;

import com.leinardi.android.speeddial.SpeedDialActionItem;
import com.pelnenor.captureutils.api.CameraPreviewCallBack;
import com.pelnenor.captureutils.api.SpeedDialActionMenuCallback;
import com.pelnenor.captureutils.util.CameraOldUtil;
import com.pelnenor.captureutils.util.CameraSettingUtil;
import com.pelnenor.commonutils.util.AppStorageUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CameraCaptureOldFragmentTest {
    private ActivityController<FragmentActivity> controller;
    /**
     * JUnit makes a new instance for each test, so this list starts empty every time.
     */
    private final List<String> reports = new ArrayList<>();
    private CameraCaptureOldFragment fragment;

    @Before
    public void setUp() {
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        // The camera info is registered before the activity is built, so the fragment's camera
        // lookup finds a front camera at index 0.
        ShadowCamera.addCameraInfo(0, info);
        controller = Robolectric.buildActivity(FragmentActivity.class).setup();
        shadowOf(controller.get().getApplication()).grantPermissions(Manifest.permission.CAMERA);
        AppStorageUtil.initialize(controller.get(), "test");
        CameraSettingUtil.initialize(controller.get());
    }

    @After
    public void tearDown() {
        controller.pause().stop().destroy();
    }

    private void show(boolean authorized, boolean manual) {
        fragment = new CameraCaptureOldFragment();
        fragment.isManualCapture = manual;
        fragment.cameraPreviewCallBack = new CameraPreviewCallBack() {
            public void onPreviewFailed() {
                reports.add("failed");
            }

            public void onPreviewSuccess() {
                reports.add("success");
            }

            // previewAuthorize returns the flag passed to show, which lets a test refuse the
            // preview.
            public boolean previewAuthorize() {
                return authorized;
            }
        };
        fragment.speedDialActionMenuCallback = new SpeedDialActionMenuCallback() {
            public void addSpeedDialActionItem(SpeedDialActionItem item, Runnable runnable) {
            }

            public void replaceSpeedDialActionItem(SpeedDialActionItem oldItem, SpeedDialActionItem newItem, Runnable runnable) {
            }

            public void removeSpeedDialActionItem(SpeedDialActionItem item) {
            }

            public void updateFloatingActionMenu() {
            }
        };
        controller.get().getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        // startCamera runs after the commit, so the fragment's views exist when the camera starts;
        // the looper idle then runs what the start posted.
        fragment.startCamera();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void aBlockedPreviewIsNotReportedAsStarted() {
        show(false, false);

        // With the preview refused, neither onPreviewSuccess nor onPreviewFailed may run, so the
        // list must stay empty.
        assertEquals(new ArrayList<String>(), reports);
    }

    @Test
    public void theCaptureButtonComesBackWhenAutofocusFails() {
        show(true, true);
        fragment.btnCapture.performClick();
        // The camera is read from the private field mCamera by reflection so that its shadow can
        // fire the autofocus callback with success set to false.
        Camera camera = ReflectionHelpers.getField(fragment, "mCamera");
        shadowOf(camera).invokeAutoFocusCallback(false, camera);

        // After a failed focus the capture button must be enabled again, or the user could not try
        // another capture.
        assertTrue(fragment.btnCapture.isEnabled());
    }

    @Test
    public void aFrontCameraTurnsAgainstTheDisplayRotation() {
        // Both calls pass 1 and 270 and differ only in the third argument, which must move the
        // result from 0 to 180.
        assertEquals(0, CameraOldUtil.getCameraDisplayOrientation(1, 270, 1));
        assertEquals(180, CameraOldUtil.getCameraDisplayOrientation(1, 270, 3));
    }
}
