package com.pelnenor.ncheckcloud.ui.fragment;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.leinardi.android.speeddial.SpeedDialActionItem;
import com.leinardi.android.speeddial.SpeedDialView;
import com.pelnenor.captureutils.api.MainViewCallbacks;
import com.pelnenor.captureutils.api.ManualCaptureCompleteCallBack;
import com.pelnenor.captureutils.api.SpeedDialActionMenuCallback;
import com.pelnenor.captureutils.fragment.ManualCameraCaptureFragment;
import com.pelnenor.commonutils.bo.IdDataSubType;
import com.pelnenor.ncheckcloud.R;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The capture device of the main screens: the face camera in manual capture, with the speed-dial
 * menu that the camera and the screen put their items into. A picture taken goes to the screen's
 * MainViewCallbacks.onFaceCaptureCompleted.
 */
public class CaptureDeviceFragment extends Fragment implements SpeedDialActionMenuCallback, ManualCaptureCompleteCallBack {

    private MainViewCallbacks mainViewCallbacks;
    private ManualCameraCaptureFragment cameraCaptureFragment;
    private SpeedDialView speedDialView;
    /**
     * Menu items by id, in the order they were added. Items sharing an id (flash on/off,
     * multi-face on/off) stand for one another, so adding one replaces the other.
     */
    private final Map<Integer, SpeedDialActionItem> actionItems = new LinkedHashMap<>();
    private final Map<Integer, Runnable> actionRunnables = new HashMap<>();

    public static CaptureDeviceFragment newInstance(MainViewCallbacks mainViewCallbacks) {
        CaptureDeviceFragment fragment = new CaptureDeviceFragment();
        fragment.mainViewCallbacks = mainViewCallbacks;
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_capture_device, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        speedDialView = view.findViewById(R.id.speed_dial);
        speedDialView.setOnActionSelectedListener(item -> {
            Runnable runnable = actionRunnables.get(item.getId());
            if (runnable != null) {
                runnable.run();
            }
            return false; // closes the menu
        });
        // Items the screen added before this view existed are shown now.
        updateFloatingActionMenu();

        Bundle args = new Bundle();
        args.putBoolean(getString(R.string.manual_capture), true);
        args.putBoolean(getString(R.string.enable_flash), true);
        cameraCaptureFragment = ManualCameraCaptureFragment.newInstance(args, this, null, mainViewCallbacks, this);
        getChildFragmentManager().beginTransaction()
                .replace(R.id.capture_device_container, cameraCaptureFragment, ManualCameraCaptureFragment.FRAGMENT_TAG)
                .commit();
    }

    /**
     * Makes the camera ready for the next capture after an event was handled.
     */
    public void startCapture() {
        if (cameraCaptureFragment != null) {
            cameraCaptureFragment.startCapture();
        }
    }

    /**
     * Takes a picture when a camera is bound; the result arrives at onFaceCaptureCompleted.
     */
    public void takePicture() {
        if (cameraCaptureFragment != null && cameraCaptureFragment.isAvaialble(IdDataSubType.FACE)) {
            cameraCaptureFragment.capture();
        }
    }

    public void showCaptureButton(boolean visible, boolean isMultiface) {
        if (cameraCaptureFragment != null) {
            cameraCaptureFragment.showManualCaptureButton(visible, isMultiface);
        }
    }

    public void addSpeedDialActionItemFromMainView(SpeedDialActionItem item, Runnable runnable) {
        addSpeedDialActionItem(item, runnable);
    }

    public void replaceSpeedDialActionItemFromMainView(SpeedDialActionItem oldItem, SpeedDialActionItem newItem, Runnable runnable) {
        replaceSpeedDialActionItem(oldItem, newItem, runnable);
    }

    public void removeSpeedDialActionItemFromMainView(SpeedDialActionItem item) {
        removeSpeedDialActionItem(item);
    }

    @Override
    public void addSpeedDialActionItem(SpeedDialActionItem item, Runnable runnable) {
        actionItems.put(item.getId(), item);
        actionRunnables.put(item.getId(), runnable);
    }

    @Override
    public void replaceSpeedDialActionItem(SpeedDialActionItem oldItem, SpeedDialActionItem newItem, Runnable runnable) {
        if (oldItem.getId() != newItem.getId()) {
            removeSpeedDialActionItem(oldItem);
        }
        addSpeedDialActionItem(newItem, runnable);
    }

    @Override
    public void removeSpeedDialActionItem(SpeedDialActionItem item) {
        actionItems.remove(item.getId());
        actionRunnables.remove(item.getId());
    }

    /**
     * Shows the current items in the menu; the menu is hidden while it has none.
     */
    @Override
    public void updateFloatingActionMenu() {
        if (speedDialView == null) {
            return;
        }
        speedDialView.clearActionItems();
        speedDialView.addAllActionItems(actionItems.values());
        speedDialView.setVisibility(actionItems.isEmpty() ? View.GONE : View.VISIBLE);
    }

    @Override
    public void FaceCaptureComplete(Bitmap bitmap) {
        if (mainViewCallbacks != null) {
            mainViewCallbacks.onFaceCaptureCompleted(bitmap);
        }
    }
}
