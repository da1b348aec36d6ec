package com.pelnenor.ncheckcloud;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javax.imageio.ImageIO;

/**
 * Faces for the cloud stand-in's face comparer: two coloured halves behind a white disc, so that
 * faces of other colours tell persons apart.
 */
public class TestFaces {

    public static BufferedImage face(Color left, Color right) {
        BufferedImage image = new BufferedImage(96, 96, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(left);
        g.fillRect(0, 0, 48, 96);
        g.setColor(right);
        g.fillRect(48, 0, 48, 96);
        g.setColor(Color.WHITE);
        g.fillOval(24, 24, 48, 48);
        return image;
    }

    /** The image in the given ImageIO format, e.g. "png" or "jpg". */
    public static byte[] encode(BufferedImage image, String format) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, format, out);
        return out.toByteArray();
    }
}
