/*
 * Stand-in for the Microsoft Face API client (a cloud service; not served by any registry): detects on the device
 * instead, decoding the image as RGB_565 and handing it to android.media.FaceDetector; one Face per face found.
 */
package com.microsoft.projectoxford.face;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PointF;
import android.media.FaceDetector;

import com.microsoft.projectoxford.face.contract.Face;
import com.microsoft.projectoxford.face.contract.FaceRectangle;

import java.io.IOException;
import java.io.InputStream;
import java.util.UUID;

public class FaceServiceRestClient implements FaceServiceClient {
    private static final int MAX_FACES = 64;

    public FaceServiceRestClient(String subscriptionKey) {
    }

    /**
     * The landmark and attribute arguments are ignored here; the service returns the landmarks and
     * attributes that were asked for.
     */
    @Override
    public Face[] detect(InputStream imageStream, boolean returnFaceId, boolean returnFaceLandmarks,
                         FaceAttributeType[] returnFaceAttributes) throws IOException {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inPreferredConfig = Bitmap.Config.RGB_565;
        Bitmap bitmap = BitmapFactory.decodeStream(imageStream, null, options);
        if (bitmap == null) throw new IOException("Image could not be decoded");
        if (bitmap.getWidth() % 2 != 0) {
            // FaceDetector needs an even width
            bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth() - 1, bitmap.getHeight());
        }
        FaceDetector.Face[] found = new FaceDetector.Face[MAX_FACES];
        int count = new FaceDetector(bitmap.getWidth(), bitmap.getHeight(), MAX_FACES).findFaces(bitmap, found);
        Face[] faces = new Face[count];
        PointF mid = new PointF();
        for (int i = 0; i < count; i++) {
            found[i].getMidPoint(mid);
            float eyes = found[i].eyesDistance();
            Face face = new Face();
            // This is a random UUID made on the device, not an id issued by the service.
            face.faceId = returnFaceId ? UUID.randomUUID() : null;
            face.faceRectangle = new FaceRectangle();
            face.faceRectangle.left = Math.max(0, Math.round(mid.x - eyes));
            face.faceRectangle.top = Math.max(0, Math.round(mid.y - eyes));
            face.faceRectangle.width = Math.round(2 * eyes);
            face.faceRectangle.height = Math.round(2 * eyes);
            faces[i] = face;
        }
        return faces;
    }
}
