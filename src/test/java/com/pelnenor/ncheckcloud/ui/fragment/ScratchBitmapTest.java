package com.pelnenor.ncheckcloud.ui.fragment;

import android.graphics.Bitmap;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import java.io.ByteArrayOutputStream;
import javax.imageio.ImageIO;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;

@RunWith(RobolectricTestRunner.class)
public class ScratchBitmapTest {
    @Test
    public void compress() throws Exception {
        int w = 64, h = 64;
        int[] px = new int[w * h];
        for (int i = 0; i < px.length; i++) px[i] = (i % w) < 32 ? 0xFFFF0000 : 0xFF0000FF;
        Bitmap b = Bitmap.createBitmap(px, w, h, Bitmap.Config.ARGB_8888);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        b.compress(Bitmap.CompressFormat.JPEG, 90, out);
        byte[] bytes = out.toByteArray();
        System.out.println("LEN " + bytes.length + " head " + java.util.Arrays.toString(java.util.Arrays.copyOf(bytes, 8)));
        BufferedImage img = ImageIO.read(new ByteArrayInputStream(bytes));
        System.out.println("IMG " + img + (img != null ? " px " + Integer.toHexString(img.getRGB(5, 5)) + " " + Integer.toHexString(img.getRGB(50, 5)) : ""));
        Bitmap c = Bitmap.createBitmap(b, 0, 0, 32, 32);
        System.out.println("CROP " + Integer.toHexString(c.getPixel(5,5)) + " scaled " + Integer.toHexString(Bitmap.createScaledBitmap(b, 32, 32, true).getPixel(20, 5)));
    }
}
