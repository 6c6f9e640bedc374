/*
 * Plain holder for one capture size, pixel format and frame rate.
 */
package com.belrazo.mxvideo.capture;

public class MXCameraCapability {
    public int width;
    public int height;
    public int videoType;
    public int fps;

}
