/* Stand-in for the Microsoft Face API client's FaceRectangle (not served by any registry): where a face is, in pixels. */
package com.microsoft.projectoxford.face.contract;

public class FaceRectangle {
    public int left;
    public int top;
    public int width;
    public int height;
}
