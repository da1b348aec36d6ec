// Stand-in for CameraX (androidx.camera:camera-core ImageAnalysis), because CameraX is not served here and a
// camera is a device: while bound, the analyzer gets the bound camera's picture as RGBA_8888 frames, about
// ten a second, each after the previous one is closed (as STRATEGY_KEEP_ONLY_LATEST does).
package androidx.camera.core;

import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.util.Size;

import java.nio.ByteBuffer;
import java.util.concurrent.Executor;
import java.util.concurrent.Semaphore;

public class ImageAnalysis extends UseCase {
    public static final int STRATEGY_KEEP_ONLY_LATEST = 0;
    public static final int OUTPUT_IMAGE_FORMAT_RGBA_8888 = 2;
    private static final long FRAME_INTERVAL_MS = 100;
    private Executor executor;
    private Analyzer analyzer;
    private Thread feeder;

    /** The stand-in's frames are upright (rotation 0) whatever the target rotation. */
    public void setTargetRotation(int rotation) {
    }

    public synchronized void setAnalyzer(Executor executor, Analyzer analyzer) {
        this.executor = executor;
        this.analyzer = analyzer;
    }

    @Override
    public synchronized void bindToCamera(Bitmap picture, boolean flashUnit) {
        super.bindToCamera(picture, flashUnit);
        // RGBA bytes of the picture (a Bitmap's own memory order differs between hosts)
        int[] argb = new int[picture.getWidth() * picture.getHeight()];
        picture.getPixels(argb, 0, picture.getWidth(), 0, 0, picture.getWidth(), picture.getHeight());
        byte[] rgba = new byte[argb.length * 4];
        for (int i = 0; i < argb.length; i++) {
            rgba[i * 4] = (byte) (argb[i] >> 16);
            rgba[i * 4 + 1] = (byte) (argb[i] >> 8);
            rgba[i * 4 + 2] = (byte) argb[i];
            rgba[i * 4 + 3] = (byte) (argb[i] >>> 24);
        }
        Semaphore free = new Semaphore(1);
        feeder = new Thread(() -> {
            try {
                while (!Thread.currentThread().isInterrupted()) {
                    free.acquire();
                    Bitmap bitmap = this.picture;
                    Executor frameExecutor;
                    Analyzer frameAnalyzer;
                    synchronized (this) {
                        frameExecutor = executor;
                        frameAnalyzer = analyzer;
                    }
                    if (bitmap == null || frameAnalyzer == null) {
                        free.release();
                    } else {
                        ByteBuffer pixels = ByteBuffer.allocateDirect(rgba.length);
                        pixels.put(rgba).rewind();
                        ImageProxy image = new Image(PixelFormat.RGBA_8888, bitmap.getWidth(), bitmap.getHeight(), pixels,
                                bitmap.getWidth() * 4, 4, free::release);
                        frameExecutor.execute(() -> frameAnalyzer.analyze(image));
                    }
                    Thread.sleep(FRAME_INTERVAL_MS);
                }
            } catch (InterruptedException e) {
                // unbound
            }
        }, "ImageAnalysis stand-in");
        feeder.setDaemon(true);
        feeder.start();
    }

    @Override
    public synchronized void unbindFromCamera() {
        super.unbindFromCamera();
        if (feeder != null) {
            feeder.interrupt();
            feeder = null;
        }
    }

    public interface Analyzer {
        void analyze(ImageProxy image);
    }

    /** Frames come at the picture's own size, always as RGBA_8888. */
    public static final class Builder {
        public Builder setBackpressureStrategy(int strategy) {
            return this;
        }

        public Builder setTargetResolution(Size resolution) {
            return this;
        }

        public Builder setTargetRotation(int rotation) {
            return this;
        }

        public Builder setOutputImageFormat(int outputImageFormat) {
            return this;
        }

        public ImageAnalysis build() {
            return new ImageAnalysis();
        }
    }
}
