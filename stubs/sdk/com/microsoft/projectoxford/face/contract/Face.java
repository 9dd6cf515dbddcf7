/* Stand-in for the Microsoft Face API client's Face (not served by any registry): one detected face. */
package com.microsoft.projectoxford.face.contract;

import java.util.UUID;

public class Face {
    public UUID faceId;
    public FaceRectangle faceRectangle;
}
