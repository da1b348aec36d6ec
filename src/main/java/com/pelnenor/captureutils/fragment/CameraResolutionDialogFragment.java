/*
 * Shows a platform DialogFragment whose whole content is a RecyclerView of CameraResolution rows.
 * The caller first supplies the list, the index to check and both callbacks through
 * setCameraResolutions. onCreateView then builds a ResolutionAdapter from those fields, and
 * onDismiss reports the close after the base class has handled it.
 */
package com.pelnenor.captureutils.fragment;

import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.pelnenor.captureutils.R;
import com.pelnenor.commonutils.util.CameraResolution;
import com.pelnenor.ncheckcloud.ui.adapter.ResolutionAdapter;

import java.util.List;

/**
 * Lists the camera resolutions with the current one checked. The picked resolution goes to the
 * selection callback, and every dismiss is reported to the dismiss callback.
 */
public class CameraResolutionDialogFragment extends DialogFragment {

    private List<CameraResolution> cameraResolutions;
    private int selectedIndex;
    private ResolutionAdapter.CameraResolutionSelection selectionCallback;
    private DismissCallback dismissCallback;

    /**
     * Call this before show: the fields are read only when the view is created, so later changes
     * do not reach an adapter that is already built. A null dismissCallback is allowed.
     */
    public void setCameraResolutions(List<CameraResolution> cameraResolutions, int selectedIndex,
                                     ResolutionAdapter.CameraResolutionSelection selectionCallback,
                                     DismissCallback dismissCallback) {
        this.cameraResolutions = cameraResolutions;
        this.selectedIndex = selectedIndex;
        this.selectionCallback = selectionCallback;
        this.dismissCallback = dismissCallback;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The title is set on the dialog itself, because the inflated layout root is the
        // RecyclerView and has no title of its own.
        getDialog().setTitle(R.string.select_camera_resolution);
        RecyclerView recyclerView = (RecyclerView) inflater.inflate(R.layout.dialog_camera_resolution, container, false);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        recyclerView.setAdapter(new ResolutionAdapter(cameraResolutions, selectedIndex, selectionCallback));
        return recyclerView;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // The base class handles the dismiss first. The callback is then told, and it is skipped
        // when none was set.
        super.onDismiss(dialog);
        if (dismissCallback != null) {
            dismissCallback.onDismissed();
        }
    }

    public interface DismissCallback {
        void onDismissed();
    }
}
