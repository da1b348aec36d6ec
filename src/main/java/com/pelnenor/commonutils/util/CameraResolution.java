/*
 * Value object for a width and height that precomputes a "W x H" label and a reduced aspect-ratio
 * string; equality compares only width and height.
 */
package com.pelnenor.commonutils.util;

public class CameraResolution {
    private int width;
    private int height;
    private String aspectRatio;
    private String resolutionText;

    public CameraResolution(int width, int height) {
        this.width = width;
        this.height = height;
        resolutionText = width + " x " + height;
        int gcf = greatestCommonFactor(width, height);
        // Divides both sides by their greatest common factor, so 1920x1080 (factor 120) gives
        // "16:9". The factor is 0 only when both are 0, and then the ratio is an empty string.
        aspectRatio = gcf == 0 ? "" : (width / gcf) + ":" + (height / gcf);
    }

    private int greatestCommonFactor(int a, int b) {
        return b != 0 ? greatestCommonFactor(b, a % b) : (a);
    }

    @Override
    public boolean equals(Object o) {
        if (o instanceof CameraResolution) {
            CameraResolution res = (CameraResolution) o;
            return width == res.getWidth() && height == res.height;
        }
        return false;
    }

    public String getAspectRatio() {
        return aspectRatio;
    }

    public int getHeight() {
        return height;
    }

    /**
     * The product is int, so very large dimensions would overflow.
     */
    public int getResolution() {
        return width * height;
    }

    public String getResolutionText() {
        return resolutionText;
    }

    public int getWidth() {
        return width;
    }
}
