// Stand-in for CameraX (androidx.camera:camera-core MeteringPointFactory), because CameraX is not served here.
package androidx.camera.core;

public class MeteringPointFactory {
    public final MeteringPoint createPoint(float x, float y) {
        return new MeteringPoint();
    }
}
