// Stand-in for CameraX (androidx.camera:camera-view PreviewView), because CameraX is not served here and a
// camera is a device: a plain view that shows the bound camera's picture (see ProcessCameraProvider).
package androidx.camera.view;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Rational;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.camera.core.MeteringPointFactory;
import androidx.camera.core.Preview;
import androidx.camera.core.ViewPort;

public class PreviewView extends FrameLayout {
    private final ImageView pictureView;

    public PreviewView(Context context) {
        this(context, null);
    }

    public PreviewView(Context context, AttributeSet attrs) {
        super(context, attrs);
        pictureView = new ImageView(context);
        addView(pictureView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        setScaleType(ScaleType.FILL_CENTER);
    }

    /**
     * Ignored here, while CameraX uses the mode to choose between a SurfaceView and a TextureView.
     */
    public void setImplementationMode(ImplementationMode implementationMode) {
    }

    public void setScaleType(ScaleType scaleType) {
        switch (scaleType) {
            case FIT_START:
                pictureView.setScaleType(ImageView.ScaleType.FIT_START);
                break;
            case FIT_CENTER:
                pictureView.setScaleType(ImageView.ScaleType.FIT_CENTER);
                break;
            case FIT_END:
                pictureView.setScaleType(ImageView.ScaleType.FIT_END);
                break;
            // FILL_START, FILL_CENTER and FILL_END all end up as CENTER_CROP here. So the START
            // and END variants stay centred, whereas CameraX aligns them to the start or end edge.
            default:
                pictureView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        }
    }

    /** Unlike CameraX, also before layout (with the view's current size). */
    public ViewPort getViewPort() {
        int rotation = getDisplay() != null ? getDisplay().getRotation() : 0;
        return new ViewPort.Builder(new Rational(Math.max(getWidth(), 1), Math.max(getHeight(), 1)), rotation).build();
    }

    public Preview.SurfaceProvider getSurfaceProvider() {
        return request -> post(() -> pictureView.setImageBitmap(request.getPicture()));
    }

    public MeteringPointFactory getMeteringPointFactory() {
        return new MeteringPointFactory();
    }

    public enum ImplementationMode {
        PERFORMANCE, COMPATIBLE
    }

    public enum ScaleType {
        FILL_START, FILL_CENTER, FILL_END, FIT_START, FIT_CENTER, FIT_END
    }
}
