// Stand-in for CameraX (androidx.camera:camera-core MeteringPoint), because CameraX is not served here.
package androidx.camera.core;

public class MeteringPoint {
    MeteringPoint() {
    }
}
