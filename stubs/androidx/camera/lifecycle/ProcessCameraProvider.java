// Stand-in for CameraX (androidx.camera:camera-lifecycle ProcessCameraProvider), because CameraX is not served
// here and a camera is a device. The camera is a picture named by a setting: the system property
// "androidx.camera.picture" (path of an image file). Without it no camera exists. The system property
// "androidx.camera.lenses" names the lenses that show it ("front,back" when unset); the back lens has a flash.
// Bound use cases get the picture: Preview shows it, ImageAnalysis streams it, ImageCapture takes it.
package androidx.camera.lifecycle;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import androidx.camera.core.Camera;
import androidx.camera.core.CameraControl;
import androidx.camera.core.CameraInfo;
import androidx.camera.core.CameraSelector;
import androidx.camera.core.UseCase;
import androidx.camera.core.UseCaseGroup;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleEventObserver;
import androidx.lifecycle.LifecycleOwner;

import com.google.common.util.concurrent.ListenableFuture;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.TimeUnit;

public final class ProcessCameraProvider {
    public static final String PICTURE_PROPERTY = "androidx.camera.picture";
    public static final String LENSES_PROPERTY = "androidx.camera.lenses";
    private static final ProcessCameraProvider INSTANCE = new ProcessCameraProvider();
    private final List<UseCase> bound = new ArrayList<>();

    public static ListenableFuture<ProcessCameraProvider> getInstance(Context context) {
        return new ListenableFuture<ProcessCameraProvider>() {
            @Override
            public void addListener(Runnable listener, Executor executor) {
                executor.execute(listener);
            }

            @Override
            public boolean cancel(boolean mayInterruptIfRunning) {
                return false;
            }

            @Override
            public boolean isCancelled() {
                return false;
            }

            @Override
            public boolean isDone() {
                return true;
            }

            @Override
            public ProcessCameraProvider get() {
                return INSTANCE;
            }

            @Override
            public ProcessCameraProvider get(long timeout, TimeUnit unit) {
                return INSTANCE;
            }
        };
    }

    public boolean hasCamera(CameraSelector cameraSelector) {
        String picture = System.getProperty(PICTURE_PROPERTY);
        if (picture == null || !new File(picture).isFile()) {
            return false;
        }
        List<String> lenses = Arrays.asList(System.getProperty(LENSES_PROPERTY, "front,back").split(","));
        Integer lensFacing = cameraSelector.getLensFacing();
        return lensFacing == null ? !lenses.isEmpty()
                : lenses.contains(lensFacing == CameraSelector.LENS_FACING_FRONT ? "front" : "back");
    }

    public synchronized Camera bindToLifecycle(LifecycleOwner lifecycleOwner, CameraSelector cameraSelector, UseCaseGroup useCaseGroup) {
        if (lifecycleOwner.getLifecycle().getCurrentState() == Lifecycle.State.DESTROYED) {
            throw new IllegalArgumentException("Trying to bind to a destroyed lifecycle");
        }
        if (!hasCamera(cameraSelector)) {
            throw new IllegalArgumentException("No available camera can be found");
        }
        Bitmap picture;
        try {
            byte[] data = Files.readAllBytes(Paths.get(System.getProperty(PICTURE_PROPERTY)));
            picture = BitmapFactory.decodeByteArray(data, 0, data.length);
        } catch (IOException e) {
            picture = null;
        }
        if (picture == null) {
            throw new IllegalArgumentException("The camera picture cannot be read");
        }
        if (picture.getConfig() != Bitmap.Config.ARGB_8888) {
            picture = picture.copy(Bitmap.Config.ARGB_8888, false);
        }
        boolean flashUnit = Integer.valueOf(CameraSelector.LENS_FACING_BACK).equals(cameraSelector.getLensFacing());
        List<UseCase> useCases = useCaseGroup.getUseCases();
        // Each use case gets the picture at once, whatever the lifecycle's state. CameraX instead
        // starts a bound camera only once the lifecycle reaches STARTED.
        for (UseCase useCase : useCases) {
            useCase.bindToCamera(picture, flashUnit);
            bound.add(useCase);
        }
        lifecycleOwner.getLifecycle().addObserver((LifecycleEventObserver) (source, event) -> {
            if (event == Lifecycle.Event.ON_DESTROY) {
                unbind(useCases);
            }
        });
        CameraInfo cameraInfo = () -> flashUnit;
        CameraControl cameraControl = action -> {
        };
        return new Camera() {
            @Override
            public CameraInfo getCameraInfo() {
                return cameraInfo;
            }

            @Override
            public CameraControl getCameraControl() {
                return cameraControl;
            }
        };
    }

    public synchronized void unbindAll() {
        unbind(new ArrayList<>(bound));
    }

    private synchronized void unbind(List<UseCase> useCases) {
        for (UseCase useCase : useCases) {
            if (bound.remove(useCase)) {
                useCase.unbindFromCamera();
            }
        }
    }
}
