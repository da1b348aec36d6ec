// Stand-in for CameraX (androidx.camera:camera-core Preview), because CameraX is not served here and a
// camera is a device: when bound, the surface provider is asked to show the bound camera's picture.
package androidx.camera.core;

import android.graphics.Bitmap;
import android.util.Size;

public class Preview extends UseCase {
    private SurfaceProvider surfaceProvider;

    /** The stand-in's preview is upright (rotation 0) whatever the target rotation. */
    public void setTargetRotation(int rotation) {
    }

    public void setSurfaceProvider(SurfaceProvider surfaceProvider) {
        this.surfaceProvider = surfaceProvider;
    }

    /** Null while not bound, as in CameraX. */
    public ResolutionInfo getResolutionInfo() {
        Bitmap bitmap = picture;
        return bitmap == null ? null : new ResolutionInfo(new Size(bitmap.getWidth(), bitmap.getHeight()));
    }

    @Override
    public void bindToCamera(Bitmap picture, boolean flashUnit) {
        super.bindToCamera(picture, flashUnit);
        if (surfaceProvider != null) {
            surfaceProvider.onSurfaceRequested(new SurfaceRequest(picture));
        }
    }

    public interface SurfaceProvider {
        void onSurfaceRequested(SurfaceRequest request);
    }

    /** The preview comes at the picture's own size. */
    public static final class Builder {
        public Builder setTargetResolution(Size resolution) {
            return this;
        }

        public Preview build() {
            return new Preview();
        }
    }
}
