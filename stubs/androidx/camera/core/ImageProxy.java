// Stand-in for CameraX (androidx.camera:camera-core ImageProxy), because CameraX is not served here.
// The stand-in's images hold one plane: RGBA_8888 pixels for analysis, the JPEG bytes for a capture.
package androidx.camera.core;

import java.nio.ByteBuffer;

public interface ImageProxy extends AutoCloseable {
    @Override
    void close();

    int getFormat();

    int getWidth();

    int getHeight();

    PlaneProxy[] getPlanes();

    ImageInfo getImageInfo();

    interface PlaneProxy {
        ByteBuffer getBuffer();

        int getRowStride();

        int getPixelStride();
    }
}
