/*
 * Static native entry points the GL view calls to resize and draw through renderer handles.
 */
package com.belrazo.mxvideo.render;

public class MXGLRenderJNI {


    public native static long glRenderOnSurfaceChanged(long primary, int width, int height);

    public native static long glRenderDrawScene(long primary, long secondary, int width, int height);

}
