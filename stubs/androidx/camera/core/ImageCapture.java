// Stand-in for CameraX (androidx.camera:camera-core ImageCapture), because CameraX is not served here and a
// camera is a device: takePicture hands the callback the bound camera's picture as a JPEG image.
package androidx.camera.core;

import android.graphics.Bitmap;
import android.graphics.ImageFormat;
import android.util.Size;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.util.concurrent.Executor;

public class ImageCapture extends UseCase {
    public static final int FLASH_MODE_AUTO = 0;
    public static final int FLASH_MODE_ON = 1;
    public static final int FLASH_MODE_OFF = 2;
    private int flashMode = FLASH_MODE_OFF;

    /** The stand-in's pictures are upright (rotation 0) whatever the target rotation. */
    public void setTargetRotation(int rotation) {
    }

    public int getFlashMode() {
        return flashMode;
    }

    public void setFlashMode(int flashMode) {
        this.flashMode = flashMode;
    }

    public void takePicture(Executor executor, OnImageCapturedCallback callback) {
        final Bitmap bitmap = picture;
        executor.execute(() -> {
            if (bitmap == null) {
                callback.onError(new ImageCaptureException(ImageCaptureException.ERROR_CAMERA_CLOSED, "Camera is not bound", null));
                return;
            }
            ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
            bitmap.compress(Bitmap.CompressFormat.JPEG, 95, jpeg);
            callback.onCaptureSuccess(new Image(ImageFormat.JPEG, bitmap.getWidth(), bitmap.getHeight(),
                    ByteBuffer.wrap(jpeg.toByteArray()), 0, 0, null));
        });
    }

    public abstract static class OnImageCapturedCallback {
        public void onCaptureSuccess(ImageProxy image) {
        }

        public void onError(ImageCaptureException exception) {
        }
    }

    /** The picture is captured at its own size. */
    public static final class Builder {
        public Builder setTargetResolution(Size resolution) {
            return this;
        }

        public Builder setTargetRotation(int rotation) {
            return this;
        }

        public ImageCapture build() {
            return new ImageCapture();
        }
    }
}
