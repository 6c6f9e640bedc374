/*
 * Java side of a JNI video engine. A process-wide singleton loads the native library and creates a
 * native provider identified by an int handle; each IAVProvider call is forwarded to a private
 * native method with that handle, sometimes after argument checks. Native code calls the public
 * on* methods, which log and relay to the current IAVProviderSink, converting status numbers to
 * MXAVVideoStatus. Callers go through createInst, then getInst, then releaseInst; after release
 * the handle is zero and the sink null.
 */
package com.belrazo.mxvideo;

import android.content.Context;
import android.util.Log;
import android.view.ViewGroup;

import com.belrazo.mxtracer.MXServerLogTracer;
import com.belrazo.mxtracer.OnServerLogListener;

public class MXAVProvider implements IAVProvider {

    /**
     * Zero means no native provider: the constructor throws when creation returns zero, and
     * Release sets it back to zero after destroying the native side.
     */
    private int mNativeProviderHandle = 0;
    private static final String MXVIDEO_SO = "mxvideo";
    private static final String TAG = MXAVProvider.class.getSimpleName();
    /**
     * Static, so loadSharedLibrary calls System.loadLibrary only the first time in the process.
     */
    private static boolean gIsLibraryLoaded = false;
    private OnServerLogListener mServerLogListener;

    private static MXAVProvider g_inst;
    /**
     * Loads the library, then constructs only when no instance exists; a later call with another
     * sink keeps the existing instance and its old sink, which setSink can replace. If
     * construction fails the exception propagates and g_inst stays null, so a normal return is
     * always true.
     */
    public static boolean createInst(Context context, IAVProviderSink pSink) throws Exception {
        loadSharedLibrary();
        if (g_inst == null) {
            g_inst = new MXAVProvider(context, pSink);
        }
        return (g_inst != null);
    }
    public static MXAVProvider getInst() {
        return g_inst;
    }
    public static void releaseInst() {
        // Release runs before the static field is cleared, so the native side is torn down even
        // though getInst returns null afterwards.
        if (g_inst != null) {
            g_inst.Release();
        }
        g_inst = null;
    }
    private IAVProviderSink mProviderSink;

    /**
     * Created with the instance and handed to native code at construction; setOnServerLogListener
     * only swaps the listener on this tracer, so it can be called at any time after creation.
     */
    private MXServerLogTracer mServerLogTracer = new MXServerLogTracer();

    public static void loadSharedLibrary() {
        if (!gIsLibraryLoaded) {
            Log.w(TAG, "System.loadLibrary");
            System.loadLibrary(MXVIDEO_SO);
            gIsLibraryLoaded = true;
        }
    }
    /**
     * Passes the context and its package name to native code; a zero handle raises an Exception,
     * which createInst passes on to its caller.
     */
    private MXAVProvider(Context context, IAVProviderSink pSink) throws Exception {
        mProviderSink = pSink;
        mNativeProviderHandle = CreateNativeAVProvider(context, context.getPackageName(), mServerLogTracer);
        if (mNativeProviderHandle == 0) {
            throw new Exception("Can't Create Native AVProvider");
        }
    }
    /**
     * The sink is cleared first so that notifications raised while leaveVideo runs are not
     * relayed; leaving happens before the native provider is destroyed because leaveVideo still
     * needs the live handle.
     */
    private void Release() {
        mProviderSink = null;
        leaveVideo();
        DestroyNativeAVProvider(mNativeProviderHandle);
        mNativeProviderHandle = 0;

    }

    /**
     * Replaces the target of all relayed callbacks; passing null silences them, as every on*
     * method checks for null.
     */
    public void setSink(IAVProviderSink sink) {
        mProviderSink = sink;
    }

    @Override
    public void setOnServerLogListener(OnServerLogListener listener) {
        mServerLogTracer.setOnServerLogListener(listener);
    }

    // IAVProvider interface
    @Override
    public boolean joinVideo(IMXAVConfig.MXAVVideoConfConfig videoConfig, IMXAVConfig.MXNetworkProxy proxyConfig) {
        // videoConfig is dereferenced here, so a null config throws NullPointerException before
        // any native call.
        Log.d(TAG, "joinVideo cfg.serverAddr=" + videoConfig.serverAddr);
        return NJoinVideo(mNativeProviderHandle, videoConfig, proxyConfig);
    }
    @Override
    public boolean leaveVideo() {
        Log.d(TAG, "leaveVideo");
        return NLeaveVideo(mNativeProviderHandle);
    }
    @Override
    public boolean previewCapture(long pwindow) {
        Log.d(TAG, "previewCapture");
        return NPreviewCatpure(mNativeProviderHandle, pwindow);
    }

    @Override
    public boolean startMyVideo(int cameraId) {
        Log.d(TAG, "startMyVideo");
        return NStartMyVideo(mNativeProviderHandle, cameraId);
    }

    @Override
    public boolean stopMyVideo() {
        Log.d(TAG, "stopMyVideo");
        return NStopMyVideo(mNativeProviderHandle);
    }

    @Override
    public boolean pauseMyVideo() {
        return NPauseMyVideo(mNativeProviderHandle);
    }

    @Override
    public boolean resmueMyVideo() {
        return NResumeMyVideo(mNativeProviderHandle);
    }

    @Override
    public boolean isMyVideoStarted() {
        Log.d(TAG, "isMyVideoStarted");
        return NIsMyVideoStarted(mNativeProviderHandle);
    }

    @Override
    public boolean requestVideo(String rosterID, IMXAVConfig.MXAVMeetVideoQuality videoQuality, ViewGroup attachedView) {
        // A null rosterID throws NullPointerException at isEmpty(); an empty ID or null view
        // returns false without reaching native code.
        if (rosterID.isEmpty() || null == attachedView) {
            Log.e(TAG, "requestVideo failed: rosterID is empty or attachedView is null");
            return false;
        }
        return NRequestVideo(mNativeProviderHandle, rosterID, videoQuality, attachedView);
    }

    @Override
    public boolean unRequestVideo(String rosterID, ViewGroup attachedView) {
        if (rosterID.isEmpty() || null == attachedView) {
            Log.e(TAG, "unRequestVideo failed: rosterID is empty or attachedView is null");
            return false;
        }
        return NUnRequestVideo(mNativeProviderHandle, rosterID, attachedView);
    }

    @Override
    public IMXAVConfig.MXAVVideoStatus getVideoStatus() {
        // Native numbers are mapped by position, e.g. 2 gives values()[2], kAVVideoStatusJoined,
        // while 7 or -1 is logged and reported as kAVVideoStatusUnspecified.
        int videoStatus = NGetVideoStatus(mNativeProviderHandle);
        if(videoStatus < 0 || videoStatus >= IMXAVConfig.MXAVVideoStatus.values().length){
            Log.e(TAG,"getVideoStatus videoStatus is " + videoStatus + " and MXAVVideoStatus.values().length is " + IMXAVConfig.MXAVVideoStatus.values().length);
            return IMXAVConfig.MXAVVideoStatus.kAVVideoStatusUnspecified;
        }
        return IMXAVConfig.MXAVVideoStatus.values()[videoStatus];
    }

    @Override
    public boolean setSpotlight(String rosterID) {
        return NSetSpotlight(mNativeProviderHandle, rosterID);
    }

    @Override
    public boolean appRosterJoined(IMXAVConfig.MXRoster joinedRoster) {
        // A null roster returns false without a native call or a log line.
        if (null == joinedRoster) {
            return false;
        }
        Log.d(TAG, "appRosterJoined roster=" + joinedRoster);
        return NAppRosterJoined(mNativeProviderHandle, joinedRoster);
    }

    @Override
    public boolean appRosterUpdated(IMXAVConfig.MXRoster updateRoster) {
        if (null == updateRoster) {
            return false;
        }
        Log.d(TAG, "appRosterUpdated");
        return NAppRosterUpdated(mNativeProviderHandle, updateRoster);
    }

    @Override
    public boolean appRosterLeft(IMXAVConfig.MXRoster leftRoster) {
        Log.d(TAG, "appRosterLeave");
        // The log runs before the null check, so a null roster is logged as "Invalid roster=null".
        if (null == leftRoster) {
            Log.e(TAG, "Invalid roster=" + leftRoster);
            return false;
        }
        return NAppRosterLeft(mNativeProviderHandle, leftRoster);
    }
    @Override
    public int getCurrentCameraType() {
        // Returns the raw native int; it is not converted to MXAVCameraType.
        return NGetGetCurrentCameraId(mNativeProviderHandle);
    }
    @Override
    public boolean setCurrentCameraType(int cameraId) {
        return NSetCurrentCameraId(mNativeProviderHandle, cameraId);
    }


    // callback from native layer
    public void onAVStatusNotification(int nMxCallStatus, boolean isMyVideo) {
        // Every relay method checks mProviderSink, because Release and setSink(null) can clear it
        // while native callbacks still arrive. Here an out-of-range status is dropped with an
        // error log instead of becoming Unspecified as in getVideoStatus; e.g. 4 reaches the sink
        // as KAVVideoStatusLeft.
        Log.d(TAG, "onAVStatusNotification status=" + nMxCallStatus + " isMyVideo=" + isMyVideo);
        if (mProviderSink != null) {
            if (nMxCallStatus < 0 || nMxCallStatus >= IMXAVConfig.MXAVVideoStatus.values().length) {
                Log.e(TAG, "onAVStatusNotification, invalid status=" + nMxCallStatus);
                return;
            }
            IMXAVConfig.MXAVVideoStatus status = IMXAVConfig.MXAVVideoStatus.values()[nMxCallStatus];
            mProviderSink.onAVStatusNotification(status, isMyVideo);
        }
    }
    public void onAVStatusErrorNotification(int errorCode, int errorCodeType) {
        Log.d(TAG, "onAVStatusErrorNotification code=" + errorCode + " codetype=" + errorCodeType);
        if (mProviderSink != null) {
            mProviderSink.onAVStatusErrorNotification(errorCode, errorCodeType);
        }
    }
    public void onAVVideoBroadcasted(boolean broadcasted, String rosterID) {
        Log.d(TAG, "onAVVideoBroadcasted broadcasted=" + broadcasted + " rosterID=" + rosterID);
        if (mProviderSink != null) {
            mProviderSink.onAVVideoBroadcasted(broadcasted, rosterID);
        }
    }
    public void onAVVideoBlockedStatus(boolean blocked, String rosterID) {
        Log.d(TAG, "onAVVideoBlockedStatus isBlocked=" + blocked + " rosterID=" + rosterID);
        if (mProviderSink != null) {
            mProviderSink.onAVVideoBlockedStatus(blocked, rosterID);
        }
    }
    public void onAVVideoSizeChanged(int width, int height, String rosterID) {
        Log.d(TAG, "onAVVideoSizeChanged width=" + width + " height=" + height + " rosterID=" + rosterID);
        if (mProviderSink != null) {
            mProviderSink.onAVVideoSizeChanged(width, height, rosterID);
        }
    }
    public void onAVVideoActiveSpeakerChanged(String rosterID) {
        Log.d(TAG, "onAVVideoActiveSpeakerChanged rosterID=" + rosterID);
        if (mProviderSink != null) {
            mProviderSink.onAVVideoActiveSpeakerChanged(rosterID);
        }
    }

    public void onAVVideoSpotlightChanged(String rosterID) {
        Log.d(TAG, "onAVVideoSpotlightChanged rosterID=" + rosterID);
        if (mProviderSink != null) {
            mProviderSink.onAVVideoSpotlightChanged(rosterID);
        }
    }

    public void onAVVideoSelfVideoEnabled(boolean enable) {
        Log.d(TAG, "onAVVideoSelfVideoEnabled isEnabled=" + enable);
        if (mProviderSink != null) {
            mProviderSink.onAVVideoSelfVideoEnabled(enable);
        }
    }
    /**
     * Every native method below except this one takes the handle created here; calls made after
     * Release pass zero.
     */
    private native int CreateNativeAVProvider(Object context, String packageName, Object tracer);
    private native void DestroyNativeAVProvider(int handle);
    private native boolean NJoinVideo(int handle, IMXAVConfig.MXAVVideoConfConfig cfg, IMXAVConfig.MXNetworkProxy proxyCfg);
    private native boolean NLeaveVideo(int handle);
    private native boolean NPreviewCatpure(int handle, long windowHandle);
    private native boolean NStartMyVideo(int handle, int cameraId);
    private native boolean NStopMyVideo(int handle);
    private native boolean NPauseMyVideo(int handle);
    private native boolean NResumeMyVideo(int handle);
    private native boolean NIsMyVideoStarted(int handle);
    private native boolean NRequestVideo(int handle, String rosterID, IMXAVConfig.MXAVMeetVideoQuality videoQuality, ViewGroup attachedView);
    private native boolean NUnRequestVideo(int handle, String rosterID, ViewGroup attachedView);
    private native boolean NSetSpotlight(int handle, String rosterID);
    private native boolean NAppRosterJoined(int handle, IMXAVConfig.MXRoster joinedRoster);
    private native boolean NAppRosterUpdated(int handle, IMXAVConfig.MXRoster updateRoster);
    private native boolean NAppRosterLeft(int handle, IMXAVConfig.MXRoster leftRoster);
    private native boolean NToogleCamera(int handle);

    private native int NGetGetCurrentCameraId(int handle);
    private native boolean NSetCurrentCameraId(int handle, int cameraId);
    private native int NGetVideoStatus(int handle);

}
