/*
 * Part of the stand-in for the cloud service (see CloudServer): the real service identifies faces
 * with a biometric engine that cannot be had here, so this compares images plainly. An image is
 * reduced to a 16x16 grid of mean colours (read from an integral image); two images match when the mean difference of their
 * grids is small. A face is searched in a larger frame by sliding square windows over it.
 */
package cloudserver;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;

import javax.imageio.ImageIO;

class FaceComparer {

    /** Grids whose mean colour difference (0-255) is below this show the same face. */
    static final float MATCH_DIFFERENCE = 24f;
    private static final int GRID = 16;
    private static final int FRAME_WIDTH = 160;

    static class Match {
        float difference = Float.MAX_VALUE;
        int left, top, right, bottom;
    }

    static BufferedImage decode(byte[] image) {
        if (image == null) {
            return null;
        }
        try {
            return ImageIO.read(new ByteArrayInputStream(image));
        } catch (IOException e) {
            return null;
        }
    }

    /** Sums of each colour over the rectangle from the origin, so any cell's mean costs four reads. */
    static class Integral {
        final int width, height;
        final long[] sums;

        Integral(BufferedImage img) {
            width = img.getWidth();
            height = img.getHeight();
            sums = new long[(width + 1) * (height + 1) * 3];
            for (int y = 1; y <= height; y++) {
                for (int x = 1; x <= width; x++) {
                    int rgb = img.getRGB(x - 1, y - 1);
                    int[] channels = {(rgb >> 16) & 0xff, (rgb >> 8) & 0xff, rgb & 0xff};
                    for (int c = 0; c < 3; c++) {
                        sums[index(x, y, c)] = channels[c] + sums[index(x - 1, y, c)] + sums[index(x, y - 1, c)] - sums[index(x - 1, y - 1, c)];
                    }
                }
            }
        }

        int index(int x, int y, int c) {
            return (y * (width + 1) + x) * 3 + c;
        }

        float mean(int x0, int y0, int x1, int y1, int c) {
            long sum = sums[index(x1, y1, c)] - sums[index(x0, y1, c)] - sums[index(x1, y0, c)] + sums[index(x0, y0, c)];
            return (float) sum / ((x1 - x0) * (y1 - y0));
        }
    }

    /** The grid of the whole image, or null when the bytes are no readable image. */
    static float[] features(byte[] image) {
        BufferedImage img = decode(image);
        return img == null ? null : features(new Integral(img), 0, 0, img.getWidth(), img.getHeight());
    }

    static float[] features(Integral img, int x, int y, int w, int h) {
        float[] grid = new float[GRID * GRID * 3];
        for (int gy = 0; gy < GRID; gy++) {
            for (int gx = 0; gx < GRID; gx++) {
                int x0 = x + gx * w / GRID, x1 = Math.max(x0 + 1, x + (gx + 1) * w / GRID);
                int y0 = y + gy * h / GRID, y1 = Math.max(y0 + 1, y + (gy + 1) * h / GRID);
                for (int c = 0; c < 3; c++) {
                    grid[(gy * GRID + gx) * 3 + c] = img.mean(x0, y0, x1, y1, c);
                }
            }
        }
        return grid;
    }

    static float difference(float[] a, float[] b) {
        float sum = 0;
        for (int i = 0; i < a.length; i++) {
            sum += Math.abs(a[i] - b[i]);
        }
        return sum / a.length;
    }

    /** Score 0-100 shown for a difference. */
    static int score(float difference) {
        return Math.max(0, Math.round(100 - difference * 100 / 255));
    }

    /**
     * The square window of the frame most like the face, at a few window sizes, in the frame's own
     * pixel coordinates.
     */
    static Match search(BufferedImage frame, float[] face) {
        float scale = frame.getWidth() > FRAME_WIDTH ? (float) FRAME_WIDTH / frame.getWidth() : 1f;
        BufferedImage small = frame;
        if (scale < 1f) {
            small = new BufferedImage(FRAME_WIDTH, Math.max(1, Math.round(frame.getHeight() * scale)), BufferedImage.TYPE_INT_RGB);
            small.getGraphics().drawImage(frame, 0, 0, small.getWidth(), small.getHeight(), null);
        }
        Integral integral = new Integral(small);
        Match best = new Match();
        for (int size = Math.min(small.getWidth(), small.getHeight()); size >= GRID; size -= 2) {
            int step = Math.max(1, size / 12);
            for (int y = 0; y + size <= small.getHeight(); y += step) {
                for (int x = 0; x + size <= small.getWidth(); x += step) {
                    float d = difference(features(integral, x, y, size, size), face);
                    if (d < best.difference) {
                        best.difference = d;
                        best.left = Math.round(x / scale);
                        best.top = Math.round(y / scale);
                        best.right = Math.round((x + size) / scale);
                        best.bottom = Math.round((y + size) / scale);
                    }
                }
            }
        }
        return best;
    }
}
