package com.welrorel.album;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.FaceDetector;
import java.io.*;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TmpBitmapProbeTest {
    @Test
    public void probe() throws Exception {
        java.awt.image.BufferedImage img = new java.awt.image.BufferedImage(80, 60, java.awt.image.BufferedImage.TYPE_INT_RGB);
        java.awt.Graphics2D g = img.createGraphics();
        g.setColor(new java.awt.Color(40, 60, 160)); g.fillRect(0, 0, 80, 60);
        g.setColor(new java.awt.Color(225, 180, 150)); g.fillOval(25, 10, 30, 40);
        File f = File.createTempFile("face", ".jpg");
        javax.imageio.ImageIO.write(img, "jpg", f);
        BitmapFactory.Options o = new BitmapFactory.Options();
        o.inPreferredConfig = Bitmap.Config.RGB_565;
        Bitmap b = BitmapFactory.decodeFile(f.getAbsolutePath(), o);
        System.out.println("PROBE decode " + b.getWidth() + "x" + b.getHeight() + " cfg " + b.getConfig() + " px " + Integer.toHexString(b.getPixel(40, 30)) + " " + Integer.toHexString(b.getPixel(2, 2)));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        b.compress(Bitmap.CompressFormat.JPEG, 75, out);
        System.out.println("PROBE compressed " + out.size());
        Bitmap c = BitmapFactory.decodeStream(new ByteArrayInputStream(out.toByteArray()), null, o);
        System.out.println("PROBE redecode " + c.getWidth() + "x" + c.getHeight() + " px " + Integer.toHexString(c.getPixel(40, 30)) + " " + Integer.toHexString(c.getPixel(2, 2)));
        Bitmap d = Bitmap.createBitmap(c, 20, 5, 40, 40);
        System.out.println("PROBE crop " + Integer.toHexString(d.getPixel(20, 25)) + " " + Integer.toHexString(d.getPixel(1, 1)));
        FaceDetector fd = new FaceDetector(80, 60, 2);
        System.out.println("PROBE faces " + fd.findFaces(b, new FaceDetector.Face[2]));
    }
}
