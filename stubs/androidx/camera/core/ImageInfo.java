// Stand-in for CameraX (androidx.camera:camera-core ImageInfo), because CameraX is not served here.
package androidx.camera.core;

public interface ImageInfo {
    int getRotationDegrees();
}
