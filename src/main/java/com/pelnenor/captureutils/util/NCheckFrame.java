package com.pelnenor.captureutils.util;

import java.nio.ByteBuffer;

public class NCheckFrame {
    private int rowStride;
    private ByteBuffer byteBuffer;
    private int width, height , stride , rotation, imageFormat;

    public NCheckFrame (ByteBuffer buffer, int rotation, int imageFormat) {
        byteBuffer = buffer;
        this.rotation = rotation;
        this.imageFormat = imageFormat;
    }

    public NCheckFrame (ByteBuffer buffer, int width, int height, int stride, int rotation, int imageFormat) {
        byteBuffer = buffer;
        this.width = width;
        this.height = height;
        this.rotation = rotation;
        this.imageFormat = imageFormat;
        this.stride = stride;
    }

    public ByteBuffer getBuffer() {
        return byteBuffer;
    }

    public int getHeight() {
        return height;
    }

    public int getImageFormat() {
        return imageFormat;
    }

    public int getRotation() {
        return rotation;
    }

    public int getStride() {
        return stride;
    }

    public int getWidth() {
        return width;
    }
}
