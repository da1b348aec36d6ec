/*
 * Runs the camera capture fragments in a Robolectric activity whose camera provider reads a PNG
 * that each test writes, with the PNG's path passed in a system property. setUp writes the
 * picture, sets the property, builds the activity, grants the camera permission and initializes
 * storage and camera settings; tearDown destroys the activity and clears the property. One test
 * checks that frames from an automatic-mode fragment reach the frame callback with the picture's
 * size and colour. The other opens the resolution dialog from a manual fragment's speed-dial menu,
 * picks a row and reads back the face-camera resolution that was stored.
 */
package com.pelnenor.captureutils.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.ImageFormat;
import android.graphics.PixelFormat;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.os.Bundle;
import android.os.Looper;
import android.util.Size;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.camera.lifecycle.ProcessCameraProvider;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.leinardi.android.speeddial.SpeedDialActionItem;
import com.pelnenor.captureutils.R;
import com.pelnenor.captureutils.api.CameraCaptureCallbacks;
import com.pelnenor.captureutils.api.SpeedDialActionMenuCallback;
import com.pelnenor.captureutils.util.CameraSettingUtil;
import com.pelnenor.captureutils.util.NCheckFrame;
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
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.StreamConfigurationMapBuilder;

import java.io.File;
import java.io.FileOutputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CameraCaptureFragmentTest {
    /**
     * TemporaryFolder gives each test a fresh directory and deletes it afterwards, so one test's
     * picture never reaches another test.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private ActivityController<FragmentActivity> controller;

    @Before
    public void setUp() throws Exception {
        File file = folder.newFile("camera.png");
        // The picture is 320 x 240, and the frame test asserts exactly these dimensions.
        Bitmap picture = Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888);
        // One colour fills the picture, with red 200, green 120 and blue 40, so any frame can be
        // checked by its first byte alone.
        picture.eraseColor(Color.rgb(200, 120, 40));
        try (FileOutputStream out = new FileOutputStream(file)) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // The property is set before the activity and any fragment exist, so it is already in
        // place when a fragment starts the camera.
        System.setProperty(ProcessCameraProvider.PICTURE_PROPERTY, file.getPath());
        controller = Robolectric.buildActivity(FragmentActivity.class).setup();
        // The permission is granted before any fragment is shown, so the fragment finds the camera
        // permission already held when it starts.
        shadowOf(controller.get().getApplication()).grantPermissions(Manifest.permission.CAMERA);
        AppStorageUtil.initialize(controller.get(), "test");
        // Camera settings are initialized against the activity because the resolution test later
        // reads the stored value back through CameraSettingUtil.
        CameraSettingUtil.initialize(controller.get());
    }

    @After
    public void tearDown() {
        // The activity is driven down through pause, stop and destroy, so the fragments it hosts
        // go through their own teardown too.
        controller.pause().stop().destroy();
        // Clearing the property stops this test's picture path from reaching later test classes in
        // the same JVM.
        System.clearProperty(ProcessCameraProvider.PICTURE_PROPERTY);
    }

    /**
     * commitNow attaches the fragment to the content view synchronously, and idling the main
     * looper then runs any work the fragment posted while it started.
     */
    private void show(Fragment fragment) {
        controller.get().getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void automaticModeStreamsCameraFramesToTheCallbacks() throws Exception {
        // Capacity 10 bounds the queue, and offer drops extra frames instead of blocking the
        // callback thread; the test needs only the first frame.
        BlockingQueue<NCheckFrame> frames = new ArrayBlockingQueue<>(10);
        CameraCaptureFragment fragment = new CameraCaptureFragment();
        // Only onFrameCaptured records anything; the other three callbacks are left empty because
        // this test checks delivered frames only.
        fragment.setCameraCaptureCallbacks(new CameraCaptureCallbacks() {
            @Override
            public void onFrameCapture(byte[] data, int width, int height, int rotation) {
            }

            @Override
            public void onFrameCaptured(NCheckFrame frame) {
                frames.offer(frame);
            }

            @Override
            public void onImageCapture(byte[] data, int width, int height, int rotation) {
            }

            @Override
            public void onImageCaptured(NCheckFrame frame) {
            }
        });
        show(fragment);

        // Frames may arrive on another thread, so the test waits up to 10 seconds; a null here
        // means no frame came in time.
        NCheckFrame frame = frames.poll(10, TimeUnit.SECONDS);
        assertNotNull(frame);
        assertEquals(PixelFormat.RGBA_8888, frame.getImageFormat());
        assertEquals(320, frame.getWidth());
        assertEquals(240, frame.getHeight());
        // RGBA_8888 stores red first, so byte 0 is the red channel, 200; the byte reads as -56
        // when signed, and masking with 0xff gives back 200.
        assertEquals(200, frame.getBuffer().get(0) & 0xff);
    }

    @Test
    public void resolutionPickedInTheDialogIsStoredForTheFaceCamera() {
        // A front camera with id "1" is given two YUV_420_888 output sizes, 1280 x 720 and 640 x
        // 480, so the dialog has two rows to choose from.
        CameraCharacteristics characteristics = ShadowCameraCharacteristics.newCameraCharacteristics();
        shadowOf(characteristics).set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_FRONT);
        shadowOf(characteristics).set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, StreamConfigurationMapBuilder.newBuilder()
                .addOutputSize(ImageFormat.YUV_420_888, new Size(1280, 720)).addOutputSize(ImageFormat.YUV_420_888, new Size(640, 480)).build());
        shadowOf(controller.get().getSystemService(CameraManager.class)).addCamera("1", characteristics);
        // The speed-dial callback keeps each added item's Runnable by item id, so the test can run
        // a menu action without a real floating menu.
        Map<Integer, Runnable> menu = new HashMap<>();
        Bundle args = new Bundle();
        // The manual-capture flag is stored under the text of the R.string.manual_capture
        // resource, used as the bundle key.
        args.putBoolean(controller.get().getString(R.string.manual_capture), true);
        show(ManualCameraCaptureFragment.newInstance(args, null, null, null, new SpeedDialActionMenuCallback() {
            @Override
            public void addSpeedDialActionItem(SpeedDialActionItem item, Runnable runnable) {
                menu.put(item.getId(), runnable);
            }

            @Override
            public void replaceSpeedDialActionItem(SpeedDialActionItem oldItem, SpeedDialActionItem newItem, Runnable runnable) {
            }

            @Override
            public void removeSpeedDialActionItem(SpeedDialActionItem item) {
            }

            @Override
            public void updateFloatingActionMenu() {
            }
        }));

        // The action is looked up by the aspect-ratio menu id; if the fragment never added that
        // item, get returns null and run throws.
        menu.get(controller.get().getResources().getInteger(R.integer.floating_menu_aspect_ratio)).run();
        shadowOf(Looper.getMainLooper()).idle();
        // The dialog is found through the platform FragmentManager, not the support one, under
        // this exact tag text.
        CameraResolutionDialogFragment dialog = (CameraResolutionDialogFragment) controller.get().getFragmentManager()
                .findFragmentByTag("Select  camera resolution");
        RecyclerView list = (RecyclerView) dialog.getView();
        RecyclerView.Adapter adapter = list.getAdapter();
        // Row 0 is bound first; if its button is already checked, checking it again would change
        // nothing, so row 1 is bound and checked instead.
        RecyclerView.ViewHolder row = adapter.createViewHolder(list, 0);
        adapter.bindViewHolder(row, 0);
        if (((RadioButton) row.itemView.findViewById(R.id.radioButton)).isChecked()) {
            row = adapter.createViewHolder(list, 0);
            adapter.bindViewHolder(row, 1);
        }
        ((RadioButton) row.itemView.findViewById(R.id.radioButton)).setChecked(true);
        // Idling after the check runs the dialog's reaction to the new choice before the stored
        // value and the open dialogs are inspected.
        shadowOf(Looper.getMainLooper()).idle();

        int[] stored = CameraSettingUtil.getFaceCamResolution(controller.get());
        // The stored pair must print as the row's text, for example 640 and 480 giving "640 x
        // 480".
        assertEquals(((TextView) row.itemView.findViewById(R.id.text_resolution)).getText(), stored[0] + " x " + stored[1]);
        // The dialog must have closed itself after the choice, so its tag no longer resolves.
        assertEquals(null, controller.get().getFragmentManager().findFragmentByTag("Select  camera resolution"));
    }
}
