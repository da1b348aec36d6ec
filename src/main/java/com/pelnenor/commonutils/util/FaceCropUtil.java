/*
 * Crops a bitmap down to the first face found by the Play services vision face detector. Detection
 * runs on a copy shrunk by BitmapUtil.compressToConstantSize, and the box it finds is scaled back
 * up to the full-size image. The box is then padded by a quarter of the face size on each side and
 * clamped to the image bounds. The static detector is shared by every call, so initialize must run
 * before cropFace.
 */
package com.pelnenor.commonutils.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.SparseArray;

import com.google.android.gms.vision.Frame;
import com.google.android.gms.vision.face.Face;

public class FaceCropUtil {
    private static final String LOG_TAG = FaceCropUtil.class.getSimpleName();

    /**
     * Fraction of the face width or height added as margin on each side, so the crop is 1.5 times
     * the detected face in each dimension.
     */
    private static final float SCALE = 0.25f;

    /**
     * Shared detector built by initialize; detectFaces reads it directly.
     */
    private static com.google.android.gms.vision.face.FaceDetector detector;

    /**
     * Returns the cropped face, or the input bitmap unchanged when no face is found or cropping
     * throws.
     */
    public static Bitmap cropFace(Bitmap bitmap) {

        Bitmap scaledBitmap = BitmapUtil.compressToConstantSize(bitmap, false);

        // Factor that maps coordinates from the shrunk copy back to the original, e.g. 2000 px
        // wide over 500 px gives 4.
        float scale = (float) bitmap.getWidth() / scaledBitmap.getWidth();

        SparseArray<Face> faces = detectFaces(scaledBitmap);

        if (faces == null || faces.size() == 0) {
            LoggerUtil.log(LOG_TAG, "No faces detected");
            return bitmap;
        }

        // SparseArray order decides which face is used when several are found.
        Face face = faces.valueAt(0);   //Use the first detected face

        // Face positions can be negative when a face runs off the edge, so they are clamped to 0.
        int x = (int) (Math.max(face.getPosition().x * scale, 0));
        int y = (int) (Math.max(face.getPosition().y * scale, 0));
        int width = (int) (face.getWidth() * scale);
        int height = (int) (face.getHeight() * scale);

        // Example: width 100 and x 200 give scaledWidth 150 and scaledX 175.
        int scaledWidth = (int) (width + 2 * width * SCALE);
        int scaledX = Math.max((int) (x - width * SCALE), 0);

        int scaledHeight = (int) (height + 2 * height * SCALE);
        int scaledY = Math.max((int) (y - height * SCALE), 0);

        try {
            // If the padded box runs past the right or bottom edge, the crop is cut at that edge.
            boolean isWidthGood = scaledX + scaledWidth <= bitmap.getWidth();
            boolean isHeightGood = scaledY + scaledHeight <= bitmap.getHeight();

            bitmap = Bitmap.createBitmap(bitmap,
                    scaledX,
                    scaledY,
                    isWidthGood ? scaledWidth : bitmap.getWidth() - scaledX,
                    isHeightGood ? scaledHeight : bitmap.getHeight() - scaledY);

        } catch (Exception e) {
            e.printStackTrace();
            LoggerUtil.log(LOG_TAG, e.toString());
        }

        return bitmap;
    }

    /**
     * Returns null both when the detector is not operational and when it finds nothing, so callers
     * test only for null.
     */
    private static SparseArray<Face> detectFaces(Bitmap picture) {

        if (!detector.isOperational()) {

            LoggerUtil.log(LOG_TAG, "Google play service face detector not operational!");
            return null;
        }

        Frame frame = new Frame.Builder().setBitmap(picture).build();     //Create a frame from the bitmap and run face detection on the frame
        SparseArray<Face> faces = detector.detect(frame);

        if (faces.size() <= 0) return null;
        return faces;
    }

    public static void initialize(Context context) {

        // Releases any previous detector so repeated initialize calls do not leave the old one
        // holding resources.
        if (detector != null) detector.release();

        // Tracking and landmarks are off and fast mode is on, since only one still image's
        // bounding box is needed.
        detector = new com.google.android.gms.vision.face.FaceDetector.Builder(context)
                .setTrackingEnabled(false)
                .setLandmarkType(com.google.android.gms.vision.face.FaceDetector.NO_LANDMARKS)
                .setMode(com.google.android.gms.vision.face.FaceDetector.FAST_MODE)
                .build();
    }
}
