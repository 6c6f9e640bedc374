/*
 * Shows video drawn by a native renderer inside an OpenGL ES 2.0 surface that redraws only when
 * asked. Callers register a native renderer handle, and the GL thread's size and draw callbacks
 * pass that handle and the surface size to MXGLRenderJNI. One lock guards the handle and its
 * registered flag, so registering or deregistering waits for a draw in progress, and frames are
 * skipped while nothing is registered. RequestRender asks for a redraw only while the view is
 * attached.
 */
package com.belrazo.mxvideo.render;

import android.content.Context;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.util.Log;
import android.view.SurfaceHolder;

import java.util.concurrent.locks.ReentrantLock;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class MXGLView extends GLSurfaceView{
	
	/**
	 * Used for drawing only while nativeFunctionsRegisted is true.
	 */
	private long mRenderHandle;
	
	/**
	 * Only stored and returned here; the native calls never receive it.
	 */
	private long deliverHandle;
	private boolean nativeFunctionsRegisted=false;
	private ReentrantLock nativeFunctionLock = new ReentrantLock();
	
	private static final String MXVIDEO_SO = "mxvideo";

	private int mWidth = 0;
	private int mHeight = 0;
	
	/**
	 * Starts true, so RequestRender does nothing until the view is attached.
	 */
	private boolean mDetached = true;
	static {
        try {
            System.loadLibrary(MXVIDEO_SO);
        }catch (Throwable e) {
            Log.w(MXVIDEO_SO, "Failed to load native library: " + e.toString());
        }
    }
	
	public MXGLView(Context context) {
        super(context);
        init(true, 16, 0);
        
    }
	
    public MXGLView(Context context, AttributeSet attrib) {
        super(context, attrib);
        init(true, 16, 0);
        
    }
    
    public long getRenderHandle() {
		Log.d("Render Info", "getRenderHandle deliverHandle is " + deliverHandle);
		return deliverHandle;
	}

	public void setRenderHandle(long deliverHandle ) {
		Log.d("Render Info", "setRenderHandle deliverHandle is " + deliverHandle);
		this.deliverHandle = deliverHandle;
	}
	
	 public void RegisterNativeObject(long nativeObject) {
		nativeFunctionLock.lock();
	    mRenderHandle=nativeObject;
	    nativeFunctionsRegisted=true;
	    nativeFunctionLock.unlock();
	}

	public void DeRegisterNativeObject() {
	    nativeFunctionLock.lock();
	    nativeFunctionsRegisted=false;
	    mRenderHandle=0;
	    nativeFunctionLock.unlock();
	
	}
	
	public void RequestRender() {
	    if (!mDetached) {
	    	requestRender();
	    }
	}
	
	private static Renderer renderer = null;
    private void init(boolean translucent, int depth, int stencil) {
    	// The client version must be set before setRenderer, and the render mode only after it.
    	setEGLContextClientVersion(2);
        Log.d("Render Info", "FlatVideoView, init");
        setDebugFlags(DEBUG_CHECK_GL_ERROR);
        if(renderer == null)
        {
            setRenderer(new VideoPlayerRender());
        }else{
            setRenderer(renderer);
        }
    	
      
    	// Frames are drawn only after requestRender, not continuously.
    	setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
    }
    
    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        Log.d("Render Info", "FlatVideoView, SurfaceCreated");
        super.surfaceCreated(holder);
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        Log.d("Render Info", "FlatVideoView, SurfaceDestroyed");
        super.surfaceDestroyed(holder);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        mDetached = false;
    }

    @Override
    protected void onDetachedFromWindow() {
        Log.d("Render Info", "FlatVideoView, onDetachedFromWindow");
        mDetached = true;
        super.onDetachedFromWindow();
    }

    private class VideoPlayerRender implements Renderer {
        private long mStartTime = 0;
        private int mFrames = 0;

        @Override
        public void onSurfaceCreated(GL10 gl, EGLConfig config) {
            Log.d("Render Info", "FlatVideoView, Callback-onSurfaceCreated");
        }

        @Override
        public void onSurfaceChanged(GL10 gl, int w, int h) {
            Log.d("Render Info", "FlatVideoView, Callback-onSurfaceChanged");
            
            // Stored for onDrawFrame, which passes them to every native draw.
            mWidth = w;
            mHeight = h;
            
            // A handle registered after this point does not get the size until the next surface
            // change.
            nativeFunctionLock.lock();
            if (nativeFunctionsRegisted) {
                MXGLRenderJNI.glRenderOnSurfaceChanged(mRenderHandle,w, h);
            }
            nativeFunctionLock.unlock();
        }

        @Override
        public void onDrawFrame(GL10 gl) {
        	nativeFunctionLock.lock();
        	if (!nativeFunctionsRegisted) {
        		// Unlocks before the early return because the lock otherwise stays held for the
        		// rest of the draw.
        		nativeFunctionLock.unlock();
        		return;
        	}
            try {
                MXGLRenderJNI.glRenderDrawScene(mRenderHandle, 0, mWidth, mHeight);
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Rebinds the default framebuffer, whatever the native call left bound.
            GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
            
            mFrames++;
            long time = SystemClock.uptimeMillis();
            // Frames are counted over windows longer than 2 s: 90 frames in 3000 ms log 30 fps,
            // then the count restarts.
            if(mStartTime == 0) {
                mStartTime = time;

            } else if(time - mStartTime > 2000) {
                double fRenderFps = mFrames*1000.0/(time - mStartTime);
                Log.d("Render Info", "FlatVideoView, RenderFps is " + fRenderFps + " and View width is "+ mWidth + ", View height is "+mHeight);
                mFrames = 0;
                mStartTime = time;
            }
            nativeFunctionLock.unlock();
        }
    }
}
