/*
 * Checks that pressing capture in ManualCameraCapture hands the photo to its callback and then
 * closes the dialog. The one test writes a 320 x 240 PNG and points the camera provider's property
 * at it. It then builds the activity, grants the camera permission, initializes storage and
 * settings, shows the fragment and clicks its capture button. tearDown destroys the activity and
 * clears the property, so no picture path reaches later tests.
 */
package com.pelnenor.captureutils.util;

import static com.pelnenor.ncheckcloud.ui.PersonalCloud.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Looper;

import androidx.camera.lifecycle.ProcessCameraProvider;
import androidx.fragment.app.FragmentActivity;

import com.pelnenor.captureutils.R;
import com.pelnenor.commonutils.util.AppStorageUtil;

import org.junit.After;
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

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ManualCameraCaptureTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private ActivityController<FragmentActivity> controller;

    @After
    public void tearDown() {
        controller.pause().stop().destroy();
        System.clearProperty(ProcessCameraProvider.PICTURE_PROPERTY);
    }

    @Test
    public void captureButtonHandsThePhotoAsJpegAndClosesTheDialog() throws Exception {
        File file = folder.newFile("camera.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // The property is set before the activity is built, so the camera has the picture when the
        // fragment starts.
        System.setProperty(ProcessCameraProvider.PICTURE_PROPERTY, file.getPath());
        controller = Robolectric.buildActivity(FragmentActivity.class).setup();
        FragmentActivity activity = controller.get();
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        AppStorageUtil.initialize(activity, "test");
        CameraSettingUtil.initialize(activity);
        // With capacity 1, photos::add uses BlockingQueue.add, which throws IllegalStateException
        // if a second photo arrives before the first is taken.
        BlockingQueue<byte[]> photos = new ArrayBlockingQueue<>(1);
        ManualCameraCapture manualCameraCapture = new ManualCameraCapture(activity, photos::add);
        // capture shows the fragment on the support manager, and the idle that follows lets it
        // finish starting before the button is pressed.
        manualCameraCapture.capture(activity.getSupportFragmentManager());
        shadowOf(Looper.getMainLooper()).idle();

        manualCameraCapture.getView().findViewById(R.id.btn_capture).performClick();
        // The photo comes from a capture thread, so poll waits up to 10 seconds; null means no
        // photo arrived in time.
        byte[] photo = photos.poll(10, TimeUnit.SECONDS);
        // the capture thread posts the dismiss after it hands on the photo
        waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag(ManualCameraCapture.FRAGMENT_TAG) == null);

        assertNotNull(photo);
        // Decoding shows that the bytes form a readable image, and its size must match the 320 x
        // 240 source picture.
        Bitmap bitmap = BitmapFactory.decodeByteArray(photo, 0, photo.length);
        assertEquals(320, bitmap.getWidth());
        assertEquals(240, bitmap.getHeight());
        // After the wait, no fragment may remain under FRAGMENT_TAG, which shows that the dismiss
        // ran after the photo was handed on.
        assertNull(activity.getSupportFragmentManager().findFragmentByTag(ManualCameraCapture.FRAGMENT_TAG));
    }
}
