package com.pelnenor.captureutils.util;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.hardware.SensorManager;
import android.util.AttributeSet;
import android.view.OrientationEventListener;
import android.view.TextureView;

public class GraphicOverlayView extends TextureView implements TextureView.SurfaceTextureListener {

    private static final String TAG = GraphicOverlayView.class.getSimpleName();
    private InfoTextureViewCallbacks callback;
    private OrientationEventListener mOrientationListener;

    public GraphicOverlayView(final Context context) {
        super(context);
        initComponents();
    }

    public GraphicOverlayView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        initComponents();
    }

    public GraphicOverlayView(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
        initComponents();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        mOrientationListener.enable();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        mOrientationListener.disable();
    }

    private void initComponents() {
        setOpaque(false);

        mOrientationListener = new OrientationEventListener(getContext(), SensorManager.SENSOR_DELAY_NORMAL) {
            @Override
            public void onOrientationChanged(int orientation) {
                int deviceOrientation = 0;
                if (orientation < 315 && (orientation >= 0 && orientation < 45)) {
                    deviceOrientation = 0;
                } else if (orientation >= 45 && orientation < 135) {
                    deviceOrientation = 90;
                } else if (orientation >= 135 && orientation < 225) {
                    deviceOrientation = 180;
                } else if (orientation >= 225 && orientation < 315) {
                    deviceOrientation = 270;
                }
                if (callback != null)
                    callback.orientationChange(deviceOrientation);
            }
        };
        this.setSurfaceTextureListener(this);
        setWillNotDraw(false);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b){
        if(callback != null)
            callback.onLayout(changed, l, t, r, b);
    }

    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
        if (callback != null)
            callback.onTextureAvailable();
    }

    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        if (callback != null)
            callback.onTextureDestroyed();
        return false;
    }

    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
    }

    public void onSurfaceTextureUpdated(SurfaceTexture surface) {
    }

    public void setCallback(InfoTextureViewCallbacks callback) {
        this.callback = callback;
    }

    public void setSurfaceListener() {
    }

    public interface InfoTextureViewCallbacks {
        void onTextureAvailable();

        void onTextureDestroyed();

        void orientationChange(int degree);

        void onLayout(boolean changed, int l, int t, int r, int b);
    }

}
