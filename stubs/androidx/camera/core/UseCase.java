// Stand-in for CameraX (androidx.camera:camera-core UseCase), because CameraX is not served here and a
// camera is a device. A use case bound by ProcessCameraProvider gets the picture that stands for the camera.
package androidx.camera.core;

import android.graphics.Bitmap;

import java.nio.ByteBuffer;

public abstract class UseCase {
    protected volatile Bitmap picture;
    protected volatile boolean flashUnit;

    /** Called by ProcessCameraProvider.bindToLifecycle with the picture of the selected camera. */
    public void bindToCamera(Bitmap picture, boolean flashUnit) {
        this.picture = picture;
        this.flashUnit = flashUnit;
    }

    /** Called by ProcessCameraProvider.unbindAll. */
    public void unbindFromCamera() {
        picture = null;
    }

    /** The one-plane image the stand-in hands to the app: RGBA_8888 pixels, or the JPEG bytes of a capture. */
    static final class Image implements ImageProxy {
        private final int format, width, height, rowStride, pixelStride;
        private final ByteBuffer buffer;
        private final Runnable onClose;

        Image(int format, int width, int height, ByteBuffer buffer, int rowStride, int pixelStride, Runnable onClose) {
            this.format = format;
            this.width = width;
            this.height = height;
            this.buffer = buffer;
            this.rowStride = rowStride;
            this.pixelStride = pixelStride;
            this.onClose = onClose;
        }

        @Override
        public void close() {
            if (onClose != null) {
                onClose.run();
            }
        }

        @Override
        public int getFormat() {
            return format;
        }

        @Override
        public int getWidth() {
            return width;
        }

        @Override
        public int getHeight() {
            return height;
        }

        @Override
        public PlaneProxy[] getPlanes() {
            return new PlaneProxy[]{new PlaneProxy() {
                @Override
                public ByteBuffer getBuffer() {
                    return buffer;
                }

                @Override
                public int getRowStride() {
                    return rowStride;
                }

                @Override
                public int getPixelStride() {
                    return pixelStride;
                }
            }};
        }

        @Override
        public ImageInfo getImageInfo() {
            return () -> 0;
        }
    }
}
