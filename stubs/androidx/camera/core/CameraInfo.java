// Stand-in for CameraX (androidx.camera:camera-core CameraInfo), because CameraX is not served here.
package androidx.camera.core;

public interface CameraInfo {
    boolean hasFlashUnit();
}
