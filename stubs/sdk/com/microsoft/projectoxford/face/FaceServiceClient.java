/* Stand-in for the Microsoft Face API client's FaceServiceClient (not served by any registry). */
package com.microsoft.projectoxford.face;

import com.microsoft.projectoxford.face.contract.Face;

import java.io.IOException;
import java.io.InputStream;

public interface FaceServiceClient {
    enum FaceAttributeType { Age, Gender, HeadPose, Smile, FacialHair }

    Face[] detect(InputStream imageStream, boolean returnFaceId, boolean returnFaceLandmarks,
                  FaceAttributeType[] returnFaceAttributes) throws IOException;
}
