// Stand-in for CameraX (androidx.camera:camera-core SurfaceRequest), because CameraX is not served here and a
// camera is a device: the request carries the bound camera's picture, which PreviewView shows as the preview.
package androidx.camera.core;

import android.graphics.Bitmap;
import android.util.Size;

public final class SurfaceRequest {
    private final Bitmap picture;

    public SurfaceRequest(Bitmap picture) {
        this.picture = picture;
    }

    public Size getResolution() {
        return new Size(picture.getWidth(), picture.getHeight());
    }

    /** The stand-in's preview content (no Surface is needed for a still picture). */
    public Bitmap getPicture() {
        return picture;
    }
}
