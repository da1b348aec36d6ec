/*
 * Drives the barcode capture fragment under Robolectric, with the camera provider fed a blank 320
 * x 240 PNG through a system property. setUp creates BarcodeCapture with a callback that appends
 * each reported code to codes, shows it on the support fragment manager and idles the looper, so
 * every test starts with the fragment on screen. Detection results are handed straight to
 * barcodeProcessor instead of coming from the camera image. A second test checks that the barcode
 * camera resolution is stored apart from the face camera facing.
 */
package com.pelnenor.captureutils.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.graphics.Bitmap;
import android.hardware.camera2.CameraCharacteristics;
import android.os.Looper;
import android.util.SparseArray;
import android.widget.TextView;

import androidx.camera.lifecycle.ProcessCameraProvider;
import androidx.fragment.app.FragmentActivity;

import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.Frame;
import com.google.android.gms.vision.barcode.Barcode;
import com.pelnenor.captureutils.R;
import com.pelnenor.commonutils.util.AppStorageUtil;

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
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BarcodeCaptureTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private ActivityController<FragmentActivity> controller;
    private final List<String> codes = new ArrayList<>();
    private BarcodeCapture barcodeCapture;

    @Before
    public void setUp() throws Exception {
        File file = folder.newFile("camera.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // A blank bitmap is enough because no barcode is read from the picture; the camera
            // only needs an image to deliver.
            Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.setProperty(ProcessCameraProvider.PICTURE_PROPERTY, file.getPath());
        controller = Robolectric.buildActivity(FragmentActivity.class).setup();
        shadowOf(controller.get().getApplication()).grantPermissions(Manifest.permission.CAMERA);
        AppStorageUtil.initialize(controller.get(), "test");
        CameraSettingUtil.initialize(controller.get());
        // codes::add is the result callback, so every code reported lands in codes in the order it
        // was reported.
        barcodeCapture = new BarcodeCapture(controller.get(), codes::add);
        // The fragment is shown on the support manager, and the idle that follows runs the work it
        // posted while starting.
        barcodeCapture.capture(controller.get().getSupportFragmentManager());
        shadowOf(Looper.getMainLooper()).idle();
    }

    @After
    public void tearDown() {
        controller.pause().stop().destroy();
        System.clearProperty(ProcessCameraProvider.PICTURE_PROPERTY);
    }

    @Test
    public void barcodeFromTheDetectorGoesToTheCallbackOnce() {
        // Without the play-services runtime the detector is not operational; a detector result is handed in.
        assertEquals(controller.get().getString(R.string.barcode_detector_not_operational),
                ((TextView) barcodeCapture.getView().findViewById(R.id.txt_barcode_status)).getText().toString());
        // A single barcode under key 7 is packed into a Detections result, just as a detector
        // would hand it over.
        Barcode barcode = new Barcode();
        barcode.rawValue = "4006381333931";
        SparseArray<Barcode> items = new SparseArray<>();
        items.put(7, barcode);
        // The same detections are delivered twice; the callback must fire only once, and the
        // fragment must close after the first delivery.
        barcodeCapture.barcodeProcessor.receiveDetections(new Detector.Detections<>(items, new Frame.Metadata(), true));
        barcodeCapture.barcodeProcessor.receiveDetections(new Detector.Detections<>(items, new Frame.Metadata(), true));
        shadowOf(Looper.getMainLooper()).idle();

        // A list of exactly one entry shows that the second delivery was ignored.
        assertEquals(Collections.singletonList("4006381333931"), codes);
        // The fragment must be gone from the manager under its FRAGMENT_TAG once a code has been
        // reported.
        assertNull(controller.get().getSupportFragmentManager().findFragmentByTag(BarcodeCapture.FRAGMENT_TAG));
    }

    @Test
    public void barcodeCameraResolutionStaysWhenTheFaceCameraSwitches() {
        // The barcode resolution is read right after initialize, where it is expected to be 1920 x
        // 1080, and read again after the facing change.
        int[] stored = CameraSettingUtil.getBarcodeCamResolution(controller.get());
        CameraSettingUtil.setCurrentFaceCameraFacing(controller.get(), CameraCharacteristics.LENS_FACING_BACK);

        assertArrayEquals(new int[]{1920, 1080}, stored);
        // The second read must equal the first, so switching the face camera to the back lens
        // leaves the barcode setting untouched.
        assertArrayEquals(stored, CameraSettingUtil.getBarcodeCamResolution(controller.get()));
    }
}
