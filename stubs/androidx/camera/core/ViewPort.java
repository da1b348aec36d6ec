// Stand-in for CameraX (androidx.camera:camera-core ViewPort), because CameraX is not served here.
package androidx.camera.core;

import android.util.Rational;

public final class ViewPort {
    private final int rotation;

    private ViewPort(int rotation) {
        this.rotation = rotation;
    }

    public int getRotation() {
        return rotation;
    }

    public static final class Builder {
        private final int rotation;

        /**
         * Drops aspectRatio, which CameraX's ViewPort keeps for getAspectRatio.
         */
        public Builder(Rational aspectRatio, int rotation) {
            this.rotation = rotation;
        }

        public ViewPort build() {
            return new ViewPort(rotation);
        }
    }
}
