/*
 * Drives CaptureDeviceFragment inside a FragmentActivity with a known camera picture. setUp writes
 * a 300x400 solid-colour PNG and publishes its path under ProcessCameraProvider.PICTURE_PROPERTY.
 * It then initialises app storage and camera settings, grants the camera permission, and adds the
 * fragment synchronously. Captured bitmaps reach the test through the MainViewCallbacks passed to
 * newInstance and are collected in a queue. tearDown destroys the activity and clears the property
 * so no later test picks up the file.
 */
package com.pelnenor.ncheckcloud.ui.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.hardware.camera2.CameraCharacteristics;
import android.os.Looper;

import androidx.camera.lifecycle.ProcessCameraProvider;
import androidx.fragment.app.FragmentActivity;

import com.leinardi.android.speeddial.FabWithLabelView;
import com.pelnenor.captureutils.api.MainViewCallbacks;
import com.pelnenor.captureutils.util.CameraSettingUtil;
import com.pelnenor.commonutils.util.AppStorageUtil;
import com.pelnenor.ncheckcloud.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * NATIVE graphics mode backs Bitmap with real pixel data, so compress writes a real PNG and
 * getPixel returns real colours.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CaptureDeviceFragmentTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    /**
     * The callback runs outside the test thread, so a blocking queue hands the bitmap over. Its
     * capacity is 1, so add throws if a second picture arrives before the first is taken.
     */
    private final BlockingQueue<Bitmap> pictures = new ArrayBlockingQueue<>(1);
    private ActivityController<FragmentActivity> controller;
    private CaptureDeviceFragment fragment;

    @Before
    public void setUp() throws Exception {
        File file = folder.newFile("camera.png");
        Bitmap picture = Bitmap.createBitmap(300, 400, Bitmap.Config.ARGB_8888);
        picture.eraseColor(Color.rgb(200, 120, 40));
        try (FileOutputStream out = new FileOutputStream(file)) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // The test reads back this exact picture through the fragment: its size 300x400 and its
        // colour (200, 120, 40).
        System.setProperty(ProcessCameraProvider.PICTURE_PROPERTY, file.getPath());
        controller = Robolectric.buildActivity(FragmentActivity.class).setup();
        AppStorageUtil.initialize(controller.get(), "test");
        // The camera permission is granted before the fragment is created and added, so it is
        // already held when the fragment starts.
        shadowOf(controller.get().getApplication()).grantPermissions(Manifest.permission.CAMERA);
        CameraSettingUtil.initialize(controller.get());
        fragment = CaptureDeviceFragment.newInstance(new MainViewCallbacks() {
            @Override
            public void onFaceCaptureCompleted(Bitmap bitmap) {
                pictures.add(bitmap);
            }

            @Override
            public void onViewTouched() {
            }
        });
        // commitNow attaches the fragment synchronously; the idle() that follows runs the
        // main-looper tasks it posted.
        controller.get().getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @After
    public void tearDown() {
        controller.pause().stop().destroy();
        System.clearProperty(ProcessCameraProvider.PICTURE_PROPERTY);
    }

    @Test
    public void takePictureHandsTheCameraPictureToTheMainView() throws Exception {
        fragment.takePicture();

        // poll waits up to 10 s for the callback and returns null on timeout, which the
        // assertNotNull below reports.
        Bitmap bitmap = pictures.poll(10, TimeUnit.SECONDS);
        assertNotNull(bitmap);
        assertEquals(300, bitmap.getWidth());
        assertEquals(400, bitmap.getHeight());
        // A tolerance of 8 allows for rounding in the bitmap conversions: red must lie in 192..208
        // and blue in 32..48.
        assertEquals(200, Color.red(bitmap.getPixel(150, 200)), 8);
        assertEquals(40, Color.blue(bitmap.getPixel(150, 200)), 8);
    }

    @Test
    public void switchCameraItemOfTheMenuTurnsToTheBackCamera() {
        // The speed-dial item ids come from integer resources, so the switch item is found by the
        // value of floating_menu_switch_camera.
        FabWithLabelView switchItem = fragment.getView().findViewById(
                fragment.getResources().getInteger(R.integer.floating_menu_switch_camera));
        switchItem.getFab().performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // A single click must leave the stored facing at the back camera.
        assertEquals(CameraCharacteristics.LENS_FACING_BACK, CameraSettingUtil.getCurrentFaceCameraFacing(controller.get()));
    }
}
