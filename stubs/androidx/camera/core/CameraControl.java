// Stand-in for CameraX (androidx.camera:camera-core CameraControl), because CameraX is not served here.
// A picture is always in focus, so the stand-in's startFocusAndMetering does nothing.
package androidx.camera.core;

public interface CameraControl {
    void startFocusAndMetering(FocusMeteringAction action);
}
