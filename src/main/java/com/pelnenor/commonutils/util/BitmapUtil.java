/*
 * Downscales, crops, rotates and JPEG-encodes Android Bitmaps. The size reducers compare the pixel
 * count with a target area and divide both sides by the square root of that ratio, which keeps the
 * aspect ratio. rotateImage decodes the bytes twice: first bounds only, to choose a sample size,
 * then at that sample size. It then draws the result onto a canvas of the fitted size and rotates
 * it. Some methods recycle their input after resizing, so callers must not use the original
 * afterwards.
 */
package com.pelnenor.commonutils.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;

import com.pelnenor.commonutils.bo.EventlogThumbnailSize;

import java.io.ByteArrayOutputStream;

public class BitmapUtil {

    /**
     * Pixel-count targets: MAX_SIZE is used by compressToHQSize and MIN_SIZE by the boolean
     * overload of compressToConstantSize.
     */
    private static final float MAX_SIZE = 960000;
    private static final float MIN_SIZE = 307200;
    private static final int MAX_QUALITY = 80;
    private static final int MIN_QUALITY = 60;
    private static final float FACE_CROP_HEIGHT = 0.5f; // 50%
    private static final float FACE_CROP_WIDTH = 0.5f; // 50%
    private static final String LOG_TAG = "BitmapUtil";

    /**
     * ORIGINAL returns the input untouched. The input is recycled only when a smaller copy is
     * made.
     */
    public static Bitmap compressToConstantSize(Bitmap bitmap, EventlogThumbnailSize size) {
        int width = 0;
        int height = 0;
        switch (size) {
            case SMALL:
                width = 224;
                height = 224;
                break;
            case MEDIUM:
                width = 512;
                height = 512;
                break;
            case ORIGINAL:
                return bitmap;
        }
        int scaling;
        // All operands are int, so the area ratio is truncated before the square root and the
        // factor is truncated again. For example, 1920x1080 at SMALL gives 2073600/50176 = 41,
        // sqrt is about 6.4, so the factor is 6 and the output is 320x180.
        scaling = (int) Math.sqrt((bitmap.getWidth() * bitmap.getHeight()) / (width * height));
        LoggerUtil.log(LOG_TAG, "Scaling:" + scaling);
        if (scaling > 1) {
            Bitmap resized = Bitmap.createScaledBitmap(bitmap, bitmap.getWidth() / scaling, bitmap.getHeight() / scaling, false);
            bitmap.recycle();
            return resized;
        }
        return bitmap;
    }

    public static Bitmap compressToConstantSize(Bitmap bitmap, boolean recycle) {
        int scaling;
        // MIN_SIZE is a float, so the ratio keeps its fraction, but the factor is still truncated.
        // For example, 1920x1080 gives 6.75, sqrt is about 2.6, so the factor is 2 and the output
        // is 960x540.
        scaling = (int) Math.sqrt((bitmap.getWidth() * bitmap.getHeight()) / MIN_SIZE);
        LoggerUtil.log(LOG_TAG, "Scaling:" + scaling);
        if (scaling > 1) {
            Bitmap resized = Bitmap.createScaledBitmap(bitmap, bitmap.getWidth() / scaling, bitmap.getHeight() / scaling, false);
            if (recycle) {
                bitmap.recycle();
            }
            return resized;
        }
        return bitmap;
    }

    /**
     * Starts from the smaller of the rounded height and width ratios. It then keeps increasing the
     * sample size while the sampled pixel count exceeds twice the requested area. For example,
     * 4000x3000 against 612x459 gives ratios of 7 and 7. Then 12,000,000/49 is about 244,898,
     * which is under the cap of 561,816, so the result is 7.
     */
    private static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        // Raw height and width of image
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;

        if (height > reqHeight || width > reqWidth) {
            final int heightRatio = Math.round((float) height / (float) reqHeight);
            final int widthRatio = Math.round((float) width / (float) reqWidth);

            // Use the smaller of the two ratios so both dimensions stay at least as large as requested.
            inSampleSize = Math.min(heightRatio, widthRatio);
        }

        // This offers some additional logic in case the image has a strange
        // aspect ratio. For example, a panorama may have a much larger
        // width than height. In these cases the total pixels might still
        // end up being too large to fit into memory. So we should be more
        // aggressive with sample down the image (=larger inSampleSize).

        final float totalPixels = width * height;

        // Anything more than 2x the requested pixels we'll sample down further
        final float totalReqPixelsCap = reqWidth * reqHeight * 2;

        while (totalPixels / (inSampleSize * inSampleSize) > totalReqPixelsCap) {
            inSampleSize++;
        }

        return inSampleSize;
    }

    public static Bitmap compressToHQSize(Bitmap bitmap) {
        double scaling;
        // Unlike the other reducers, the factor keeps its fraction and the input is never
        // recycled. For example, 4000x3000 gives sqrt(12.5), about 3.54, and an output of
        // 1131x848.
        scaling = Math.sqrt((bitmap.getWidth() * bitmap.getHeight()) / MAX_SIZE);
        if (scaling > 1) {
            return Bitmap.createScaledBitmap(bitmap, (int) (bitmap.getWidth() / scaling), (int) (bitmap.getHeight() / scaling), false);
        }
        return bitmap;
    }

    /**
     * Eye coordinates are percentages of width and height. The box reaches 7 points beyond the
     * outer eyes horizontally and 10 points vertically, clamped to 0..100 and truncated before
     * conversion to pixels. For example, on 1000x800 with eyes at x 40/60 and y 45/47, the crop is
     * at 330,280 with size 340x176. If createBitmap throws, the uncropped input is returned.
     */
    public static Bitmap cropFace(Bitmap bitmap, float leftEyeY, float rightEyeY, float leftEyeX, float rightEyeX) {
        float pixelX = bitmap.getWidth() / 100f;
        float pixelY = bitmap.getHeight() / 100f;
        // Bounds are in percent of the image size
        int x0 = (int) Math.max(Math.min(rightEyeX, leftEyeX) - 7, 0);
        int y0 = (int) Math.max(Math.min(leftEyeY, rightEyeY) - 10, 0);
        int x1 = (int) Math.min(Math.max(rightEyeX, leftEyeX) + 7, 100);
        int y1 = (int) Math.min(Math.max(leftEyeY, rightEyeY) + 10, 100);
        int cropX = (int) (x0 * pixelX);
        int cropY = (int) (y0 * pixelY);
        int cropWidth = (int) ((x1 - x0) * pixelX);
        int cropHeight = (int) ((y1 - y0) * pixelY);
        try {
            return Bitmap.createBitmap(bitmap, cropX, cropY, cropWidth, cropHeight);
        } catch (Exception e) {
            return bitmap;
        }
    }

    public static Bitmap rotateImage(byte[] data, int orientation) {

        Bitmap src;
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        // With inJustDecodeBounds set, this call only fills outWidth and outHeight and allocates
        // no pixels.
        src = BitmapFactory.decodeByteArray(data, 0, data.length, options);
        int height = options.outHeight;
        int width = options.outWidth;
        // Fits the image into a 612-wide by 816-tall box while keeping its aspect ratio. A ratio
        // below 0.75 is height-bound, above 0.75 is width-bound, and exactly 0.75 maps to 612x816.
        // For example, 4000x3000 becomes 612x459.
        if (height > 816 || width > 612) {
            float aspectRatio = (float) width / (float) height;
            if (aspectRatio < 0.75f) {
                width = (int) ((816f / (float) height) * (float) width);
                height = (int) 816f;
            } else if (aspectRatio > 0.75f) {
                height = (int) ((612f / (float) width) * (float) height);
                width = (int) 612f;
            } else {
                width = (int) 612f;
                height = (int) 816f;
            }
        }
        // options still holds the full-size bounds here, so the sample size is measured against
        // the original dimensions.
        options.inSampleSize = calculateInSampleSize(options, width, height);

        options.inJustDecodeBounds = false;
        options.inPurgeable = true;
        options.inInputShareable = true;
        options.inTempStorage = new byte[16 * 1024];
        try {
            src = BitmapFactory.decodeByteArray(data, 0, data.length, options);
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
        }
        Bitmap des = null;
        try {
            des = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
        }
        // After the full decode, outWidth and outHeight describe the sampled bitmap, so these
        // factors stretch the decoded image exactly onto the target size.
        float scaleWidth = (float) width / options.outWidth;
        float scaleHeight = (float) height / options.outHeight;
        float x = width / 2f;
        float y = height / 2f;
        Matrix matrix = new Matrix();
        matrix.setScale(scaleWidth, scaleHeight, x, y);
        Canvas canvas = new Canvas(des);
        canvas.setMatrix(matrix);
        // Drawing centred at the pivot used for the scale makes the scaled image fill the canvas.
        canvas.drawBitmap(src, x - src.getWidth() / 2, y - src.getHeight() / 2, new Paint(Paint.FILTER_BITMAP_FLAG));
        Matrix matrixR = new Matrix();
        matrixR.postRotate(orientation);
        // orientation is in degrees. The rotated copy swaps width and height at 90 or 270 and is
        // drawn with filtering.
        des = Bitmap.createBitmap(des, 0, 0, des.getWidth(), des.getHeight(), matrixR, true);
        return des;
    }

    public static Bitmap toBitmap(byte[] value) {
        if (value != null) {
            // BitmapFactory returns null when the bytes cannot be decoded, just as a null input
            // does.
            return BitmapFactory.decodeByteArray(value, 0, value.length);
        } else {
            return null;
        }
    }

    public static byte[] toByteArray(Bitmap bitmap, int quality) {
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, quality, data);
        return data.toByteArray();
    }

    /**
     * @param maxImageQuality range [1-100]
     */
    public static byte[] toCompressedByteArray(Bitmap bitmap, int maxImageQuality) {
        // Maps the 1..100 range onto JPEG quality 60..80 with integer division. For example, 100
        // becomes 80, 50 becomes 70, and 1 or 4 becomes 60. The method returns null when
        // compression fails.
        maxImageQuality = (maxImageQuality * 20) / 100;
        maxImageQuality += MIN_QUALITY;
        LoggerUtil.log(LOG_TAG, "Compression quality:" + maxImageQuality);
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        boolean result = bitmap.compress(Bitmap.CompressFormat.JPEG, maxImageQuality, data);
        if (result) {
            LoggerUtil.log(LOG_TAG, "toCompressedByteArray size after compress: " + data.toByteArray().length + " bytes");
            return data.toByteArray();
        } else {
            return null;
        }
    }
}
