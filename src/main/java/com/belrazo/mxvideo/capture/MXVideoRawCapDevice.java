/*
 * Opens an Android camera by id, picks a preview size close to the requested one, and streams
 * preview frames into a native capture object that an int handle identifies. The constructor calls
 * init, which opens the camera and reads its facing and sensor angle. setFormat then fixes format,
 * size and rate, and startCapture attaches a texture, queues three reusable buffers and starts
 * preview. Each frame goes to the native side with a rotation built from the sensor angle and the
 * screen rotation, and its buffer is then returned to the camera. A null frame marks the current
 * size invalid and reruns the open, format and start sequence.
 */
package com.belrazo.mxvideo.capture;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.ImageFormat;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.os.Build;
import android.util.Log;
import android.view.Display;
import android.view.Surface;
import android.view.WindowManager;

import com.belrazo.mxvideo.MXCPUMemoryUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

@SuppressLint("NewApi")
public class MXVideoRawCapDevice implements Camera.PreviewCallback {
    private final static String TAG = MXVideoRawCapDevice.class.getSimpleName();
    private Context mAppContext;

    private int mCameraId;

    private static final int[] ROTATION_QUERYTABLE = new int[]
            {
                    0, 0, 0,
                    90, 90, 90, 90, 90, 90,
                    180, 180, 180, 180, 180, 180,
                    270, 270, 270, 270, 270, 270,
                    0, 0, 0
            };

    /**
     * Each frame's array is handed back after use, so at most this many frames are held at once.
     */
    private static final int NUM_CAPTURE_BUFFERS = 3;
    /**
     * Size actually applied to the camera once setFormatInternal picks a supported one; used for
     * buffer sizing and the native frame call.
     */
    private int mWidth;
    private int mHeight;
    private int mFrameRate;
    private int mVideoType;
    /**
     * Milliseconds per frame, set from the frame rate in setFormat and raised in onFrameData when
     * the native call averages at or above it.
     */
    private int mIntervalMS;
    private long mLastTick;
    /**
     * Size last requested through setFormat, kept so a reopen or retry searches again from the
     * same request.
     */
    private int mNativeWidth;
    private int mNativeHeight;
    /**
     * Running average, in milliseconds, of how long the native frame call takes.
     */
    private long mAvgUpdateTicks;
    private Camera mCamera;
    /**
     * True between a successful startCapture and the next stopCapture; repeated calls to either
     * return early.
     */
    private boolean mStartPreview;
    /**
     * Sizes that delivered null frames, stored as "width_height"; getOptimalCaptureSize skips
     * them, and nothing here removes entries.
     */
    private List<String> mInvalidSizes = new ArrayList<String>();
    private Display mDisplay;
    private int mCameraFacing;

    private void onFrameData(byte[] frame) {
        if (null == frame) {
            Log.w(TAG, "onFrameData, can't capture frame data");
            return;
        }

        long lStartFrameTick = System.currentTimeMillis();
        int rotation = mDisplay.getRotation();

        // Maps the Surface rotation constants to degrees for getVideoOrientation; any other value
        // keeps the previous angle.
        switch (rotation) {
            case Surface.ROTATION_0:
                mScreenOrientation = 0;
                break;
            case Surface.ROTATION_90:
                mScreenOrientation = 90;
                break;
            case Surface.ROTATION_180:
                mScreenOrientation = 180;
                break;
            case Surface.ROTATION_270:
                mScreenOrientation = 270;
                break;
        }

        // Sends the settled size and format rather than the requested ones, plus the rotation the
        // native side must apply.
        UpdateCaptureData(mNativeRawDeviceHandle,
                frame,
                mWidth,
                mHeight,
                mVideoType,
                getVideoOrientation());

        long takeFrameTicks = (System.currentTimeMillis() - lStartFrameTick);
        mAvgUpdateTicks += takeFrameTicks;
        // Halving the sum weights the newest sample as much as all earlier ones together: an
        // average of 10 and a 30 ms call give 20.
        mAvgUpdateTicks = mAvgUpdateTicks / 2;
        if (mAvgUpdateTicks >= mIntervalMS) {
            Log.w(TAG, "onFrameData, need update IntervalMS take=" + takeFrameTicks + " mIntervalMS="
                    + mIntervalMS + " mAvgUpdateTicks=" + mAvgUpdateTicks);
            // Adds 50 ms of slack over the average: at 24 fps the interval is 41, and an average
            // of 42 raises it to 92.
            mIntervalMS = (int) (mAvgUpdateTicks + 50);
        }
    }

    /**
     * Synchronized so a frame is never handled while startCapture or stopCapture is swapping the
     * camera or buffers.
     */
    @Override
    synchronized public void onPreviewFrame(byte[] frame, Camera camera) {
        long absTick = System.currentTimeMillis();
        onFrameData(frame);
        mLastTick = absTick;
        // Requeues the buffer; the buffered callback only fills queued arrays, so frames are
        // dropped once all three are held.
        mCamera.addCallbackBuffer(frame);

        // The retry runs inside this synchronized method; Java monitors are reentrant, so the
        // synchronized stop and start calls it makes go ahead on the same thread.
        if (frame == null) {
            String curCameraSize = mWidth + "_" + mHeight;
            Log.w(TAG, "onPreviewFrame invalid capture size" + curCameraSize + " try next one");
            mInvalidSizes.add(curCameraSize);
            tryNextAvaiableFormat();
        }
    }

    /**
     * rawDeviceHandle identifies the native object that gets every frame and the settled format.
     */
    public MXVideoRawCapDevice(int capDeviceId, Context context, int rawDeviceHandle) {
        Log.d(TAG, "MXVideoRawCapDevice cameraId=" + capDeviceId + " nativeHandle=" + rawDeviceHandle);
        mCameraId = capDeviceId;
        mStartPreview = false;

        mAppContext = context;
        WindowManager windowManager = (WindowManager) mAppContext.getSystemService(Context.WINDOW_SERVICE);
        mDisplay = windowManager.getDefaultDisplay();

        mNativeRawDeviceHandle = rawDeviceHandle;
        mIntervalMS = 0;
        mLastTick = 0;
        mAvgUpdateTicks = 0;

        // Defaults that remain if init cannot open the camera and so never reads the real sensor
        // angle and facing.
        mDeviceOrientation = 0;
        mCameraFacing = Camera.CameraInfo.CAMERA_FACING_BACK;

        init();
    }

    /**
     * A screen at 0 or 180 degrees showing landscape, or at 90 or 270 showing portrait, means the
     * unrotated device is landscape; every other case returns portrait.
     */
    public int getDeviceDefaultOrientation() {

        WindowManager windowManager = (WindowManager) mAppContext.getSystemService(Context.WINDOW_SERVICE);

        Configuration config = mAppContext.getResources().getConfiguration();

        int rotation = windowManager.getDefaultDisplay().getRotation();

        if (((rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_180) &&
                config.orientation == Configuration.ORIENTATION_LANDSCAPE)
                ||
                ((rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_270) &&
                        config.orientation == Configuration.ORIENTATION_PORTRAIT)) {
            return Configuration.ORIENTATION_LANDSCAPE;
        } else {
            return Configuration.ORIENTATION_PORTRAIT;
        }

    }

    /**
     * Returns false when the camera cannot be opened, leaving facing and sensor angle at their
     * earlier values.
     */
    public boolean init() {
        Log.w(TAG, "init camera: " + mCameraId);
        setFrameRateByCPU();

        // Frames arrive through the preview callback, so this texture only serves as the preview
        // target startPreview needs.
        mDummySurfaceTexture = new SurfaceTexture(42);

        if (openCamera(mCameraId)) {
            Camera.CameraInfo info =
                    new Camera.CameraInfo();
            Camera.getCameraInfo(mCameraId, info);
            mDeviceOrientation = info.orientation;
            mCameraFacing = info.facing;
            return true;
        }

        return false;
    }

    public void uninit() {
        Log.w(TAG, "uninit1 mCameraId=" + mCameraId);
        // Returns early when capture is not running; the release below then covers a camera that
        // init opened but that never started.
        stopCapture();

        if (null != mCamera) {
            mCamera.release();
            mCamera = null;
        }

        // The preview texture goes with the camera; init makes a new one.
        if (null != mDummySurfaceTexture) {
            mDummySurfaceTexture.release();
            mDummySurfaceTexture = null;
        }

        Log.w(TAG, "uninit End");
    }

    synchronized public boolean startCapture() {

        Log.w(TAG, "startCapture mStartPreview=" + mStartPreview);
        if (true == mStartPreview) {
            Log.w(TAG, "startCapture already started");
            return true;
        }

        // stopCapture releases the camera, so a restart has to open it again and give it the
        // format.
        if (null == mCamera) {
            if (!openCamera(mCameraId)) {
                Log.e(TAG, "startCapture Fali to open camera!!!");
                return false;
            }
            // Reapplies the stored request, so setFormat must have run first; size selection
            // repeats against the reopened camera.
            setFormatInternal(mNativeWidth, mNativeHeight);
        }

        try {
            mCamera.setPreviewTexture(mDummySurfaceTexture);
            // Rounds bits per pixel up to whole bytes: NV21 has 12, so each pixel gets 2 bytes and
            // 640x480 needs 614400 bytes, above the 460800 a frame fills.
            final int bufSize = mWidth * mHeight * ((ImageFormat.getBitsPerPixel(mVideoType) + 7) / 8);

            for (int i = 0; i < NUM_CAPTURE_BUFFERS; i++) {
                mCamera.addCallbackBuffer(new byte[bufSize]);
            }

            mCamera.setPreviewCallbackWithBuffer(this);
            mCamera.startPreview();
            mStartPreview = true;
            Log.w(TAG, "startCapture successfully started");
            return true;

        } catch (Throwable e) {
            e.printStackTrace();
            return false;
        }
    }

    synchronized public boolean stopCapture() {
        Log.w(TAG, "stopCapture mStartPreview=" + mStartPreview);
        if (false == mStartPreview) {
            return false;
        }

        // Cleared first so a repeated call returns false even if the camera calls below throw.
        mStartPreview = false;

        if (null != mCamera) {
            try {
                // Unhooking the callback before stopping keeps further frames from reaching
                // onPreviewFrame once the camera is released.
                mCamera.setPreviewCallbackWithBuffer(null);
                mCamera.stopPreview();
                mCamera.release();
                mCamera = null;
            } catch (Throwable e) {
                e.printStackTrace();
            }

        }
        Log.w(TAG, "stopCapture done");
        return true;
    }

    private void setFrameRateByCPU() {
        if (MXCPUMemoryUtil.getNumCores() <= 2) {
            mFrameRate = 5;
        } else {
            mFrameRate = 24;
        }
    }

    /**
     * Returns null once currentIndex runs past the supported sizes, so callers can step the index
     * until they get null. The list is of preview sizes, the ones that capture can deliver.
     */
    public MXCameraCapability getCameraCapability(int currentIndex) {
        // Needs an open camera. videoType stays 0, and fps is the configured rate, not a value per
        // size.
        MXCameraCapability mxCapability = new MXCameraCapability();
        Camera.Parameters camParas = mCamera.getParameters();
        List<Camera.Size> supportedSize = camParas.getSupportedPreviewSizes();

        if (supportedSize.size() > currentIndex) {
            mxCapability.height = supportedSize.get(currentIndex).height;
            mxCapability.width = supportedSize.get(currentIndex).width;
            mxCapability.fps = mFrameRate;

            return mxCapability;
        }
        return null;
    }

    public void setFormat(int videoType, int width, int height, int frameRate) {
        Log.w(TAG, "setFormat videoType=" + videoType + " width=" + width + " height=" + height
                + " frameRate=" + frameRate);

        // Kept as the request; mWidth and mHeight become whichever supported size is chosen.
        mNativeWidth = width;
        mNativeHeight = height;

        mVideoType = android.graphics.ImageFormat.NV21;
        mVideoType = videoType;
        mFrameRate = frameRate;
        if (mFrameRate == 0) {
            mFrameRate = 15;
        }

        // The core-count rate replaces the caller's rate and the 15 fps default, so the interval
        // ends as 1000/5 = 200 or 1000/24 = 41 ms.
        setFrameRateByCPU();
        mIntervalMS = 1000 / mFrameRate;

        setFormatInternal(mNativeWidth, mNativeHeight);

    }


    /**
     * With no camera open it only records the requested size; startCapture calls it again after
     * opening.
     */
    private void setFormatInternal(int width, int height) {
        mWidth = width;
        mHeight = height;

        if (null != mCamera) {

            Camera.Parameters camParas = mCamera.getParameters();
            List<Integer> format = camParas.getSupportedPreviewFormats();
            Log.d(TAG, "setFormat supportedFormats=" + format);

            // Only logs; the format is applied below whether or not the device lists it.
            if (true == format.contains(mVideoType)) {
                Log.d(TAG, "The type=" + mVideoType + " is included by current device");
            }

            camParas.setPreviewFormat(mVideoType);

            List<int[]> fpsRange = camParas.getSupportedPreviewFpsRange();
            for (int[] range : fpsRange) {
                Log.d(TAG, "L=" + range[0]);
            }

            // try to use the nearest supported camera resolution.
            // this is useful because some Android devices have very limited
            // set of supported resolutions.

            List<Camera.Size> sizeList = camParas.getSupportedPreviewSizes();

            for (Camera.Size size : sizeList) {
                Log.d(TAG, "setFormat supportedSize width=" + size.width + " height=" + size.height);
            }

            boolean bcontinue = true;

            Camera.Size optimalSize = null;
            // Each rejected candidate is removed and the search repeats, until a size is accepted
            // or none qualifies and the requested size is tried once. A 640x480 request offered
            // 1280x720, 800x600 and 320x240 tries 800x600, then 1280x720, then 640x480.
            while (bcontinue) {
                optimalSize = getOptimalCaptureSize(sizeList, width, height);
                if (null != optimalSize) {
                    mWidth = optimalSize.width;
                    mHeight = optimalSize.height;
                } else {
                    mWidth = width;
                    mHeight = height;
                }

                Log.d(TAG, "setFormat last mWidth=" + mWidth + " mHeight=" + mHeight + " frameRate=" + mFrameRate);
                camParas.setPreviewSize(mWidth, mHeight);

                try {
                    mCamera.setParameters(camParas);
                } catch (RuntimeException e) {
                    e.printStackTrace();
                    // Only a chosen candidate can be dropped; a failure with the fallback size
                    // ends the loop.
                    if (null != optimalSize && sizeList.size() > 0) {
                        bcontinue = true;
                        sizeList.remove(optimalSize);
                        continue;
                    }
                }
                break;
            }

            // Tells the native side which size the frames it receives will have.
            SetActualCaptureFormat(mNativeRawDeviceHandle, mWidth, mHeight, mVideoType);
        }
    }

    /**
     * Camera sensor mounting angle from CameraInfo, in degrees.
     */
    private int mDeviceOrientation;

    private SurfaceTexture mDummySurfaceTexture;

    private int mScreenOrientation;

    /**
     * First argument of every native call.
     */
    private int mNativeRawDeviceHandle;

    /**
     * Reopening the camera reruns size selection with the newly invalid size excluded; the
     * stopCapture inside uninit returns at once because capture is already stopped.
     */
    private void tryNextAvaiableFormat() {
        stopCapture();
        uninit();
        init();
        setFormatInternal(mNativeWidth, mNativeHeight);
        startCapture();
    }

    // picks the narrowest valid size that covers the larger requested dimension
    private Camera.Size getOptimalCaptureSize(List<Camera.Size> paramList, int width, int height) {
        Camera.Size optimalSize = null;

        int maxWH = Math.max(width, height);

        Iterator<Camera.Size> iterator = paramList.iterator();
        while (iterator.hasNext()) {
            Camera.Size size = iterator.next();
            // A size qualifies if either side reaches the larger requested side, so a 640x480
            // request accepts 640x360 but not 600x600.
            if (size.width < maxWH && size.height < maxWH) {
                continue;
            }

            String curCameraSize = size.width + "_" + size.height;
            if (mInvalidSizes.indexOf(curCameraSize) != -1) {
                continue;
            }

            if (null == optimalSize) {
                optimalSize = size;
                continue;
            }

            // Strict comparison keeps the earliest size when widths tie; height is not compared.
            if (optimalSize.width > size.width) {
                optimalSize = size;
            }
        }

        if (null != optimalSize) {
            Log.w(TAG, "optimalSize = " + optimalSize.width + "x" + optimalSize.height);
        }

        // Null when nothing qualifies, which setFormatInternal treats as falling back to the
        // requested size.
        return optimalSize;
    }

    private native void UpdateCaptureData(int nativeCap, byte[] frame, int width, int height, int videoType, int orientation);

    private native void SetActualCaptureFormat(int nativeCap, int width, int height, int videoType);

    private native void SetScreenOrientation(int nativeCap, int orientation);

    private boolean openCamera(int cameraId) {
        try {
            // Camera.open(int) exists from API 9; older systems open the default camera and ignore
            // the id.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
                mCamera = Camera.open(cameraId);
            } else {
                mCamera = Camera.open();
            }
        } catch (Exception ex) {
            Log.e(TAG, ex.getMessage());
            return false;
        }
        return true;
    }

    private int getVideoOrientation() {
        int VideoRot = 0;
        // Front: sensor plus screen angle; back: sensor minus screen angle, with 360 added to stay
        // non-negative. Back sensor 90 at screen 90 gives 0; front sensor 270 at screen 90 gives
        // 0.
        if (mCameraFacing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            VideoRot = (mScreenOrientation + mDeviceOrientation + 360) % 360;
        } else {  //back camera
            VideoRot = (mDeviceOrientation - mScreenOrientation + 360) % 360;
        }
        return VideoRot;
    }
}
