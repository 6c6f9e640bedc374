package com.belrazo.mxvideo;

import android.content.Context;
import android.net.Uri;
import android.view.ViewGroup;

import com.belrazo.mxtp.NetworkProxy;
import com.belrazo.mxtp.TPConfig;
import com.belrazo.mxtracer.MXTracer;

public abstract class AVProvider {

    public static enum AVErrorCode {
        /**
         * Each constant carries a fixed int (with gaps: 9, 13, 30, 301, 500). valueOf(int)
         * compares against these, so changing a number breaks the mapping of incoming codes.
         */
        INVALID_PARAM(-1), NO_ERROR(0), TIMEOUT_JOINSERVER(1), INVALID_STATE(2), INTERNAL(3), NETWORK_PROXY_FAILED(
                9), NETWORK_PROXY_PASSWD(13), ERR_MODULE_DENIED(
                30), ERR_VIDEO_NO_DEVICE(301), INTERNAL_SERVER(500);

        private int mValue;

        private AVErrorCode(int val) {
            mValue = val;
        }

        public int getValue() {
            return mValue;
        }

        public static AVErrorCode valueOf(int val) {
            AVErrorCode[] codes = AVErrorCode.values();
            for (AVErrorCode code : codes) {
                if (code.getValue() == val)
                    return code;
            }

            // An unlisted code maps to NO_ERROR, so an unknown failure value reads the same as
            // success. Check the raw int first if that matters.
            return NO_ERROR;
        }
    }

    public static enum MXVideoStatus {
        /**
         * The values run 0 to 4 in join/leave lifecycle order, and valueOf(int) relies on these
         * exact numbers.
         */
        kAVVideoStatusNone(0), kAVVideoStatusJoining(1), kAVVideoStatusJoined(2), KAVVideoStatusLeaving(
                3), KAVVideoStatusLeft(4);

        private int mValue;

        private MXVideoStatus(int val) {
            mValue = val;
        }

        public int getValue() {
            return mValue;
        }

        public static MXVideoStatus valueOf(int val) {
            MXVideoStatus[] status = MXVideoStatus.values();
            for (MXVideoStatus s : status) {
                if (s.getValue() == val)
                    return s;
            }

            // An unlisted value falls back to kAVVideoStatusNone rather than throwing.
            return kAVVideoStatusNone;
        }
    }

    public enum VideoQuality {
        /**
         * Codes 0 to 3 rise with quality. getValue exposes the int, so keep the numbering stable.
         */
        Low(0), Standard(1), High(2), HD(3);

        private int code;

        VideoQuality(int v) {
            code = v;
        }

        public int getValue() {
            return code;
        }
    }

    public enum VideoVBType {
        /**
         * None is 0, meaning no virtual background. getValue exposes the int, so keep the
         * numbering stable.
         */
        None(0), BigBlur(1), LessBlur(2), Image(3);

        private int code;

        VideoVBType(int v) {
            code = v;
        }

        public int getValue() {
            return code;
        }
    }

    public static interface ApiCallback {
        public void onSuccess();

        public void onFailed(AVErrorCode errCode);
    }

    public static interface IAVProviderSink {
        /*
         * @name onAVStatus
         * @desc occur when video status changed
         * @param AVProvider callObj ,the provider object
         * @param MXVideoStatus status, current video status
         */
        public void onAVStatus(AVProvider callObj, MXVideoStatus status, boolean isPresenter);

        /*
         * @name onAVError
         * @desc occur when error happened
         * @param AVProvider callObj, the provider object
         * @param AVErrorCode error, the error code
         */
        public void onAVError(AVProvider callObj, AVErrorCode error);

        /*
         * @name onAVBroadcasted
         * @desc occur when video be broadcasted
         * @param AVProvider callObj ,the provider object
         * @param boolean isBroadcast,true for broadcasting
         */
        public void onAVBroadcasted(AVProvider callObj, boolean isBroadcast, String userId);

        /*
         * @name onAVBlockedStatus
         * @desc occur when get blocked status
         * @param AVProvider callObj ,the provider object
         * @param boolean isBlocked,true for isBlocked
         */
        public void onAVBlockedStatus(AVProvider callObj, boolean isBlocked, String userId);

        /*
         * @name onAVSizeChanged
         * @desc occur when video size changed
         * @param AVProvider callObj ,the provider object
         * @param int width, int height, the new size
         */
        public void onAVSizeChanged(AVProvider callObj, int width, int height, String userId);

        /*
         * @name onAVActiveSpeakerChanged
         * @desc occur when active speaker changed
         * @param AVProvider callObj ,the provider object
         * @param String userId,the speaker's user id
         */
        public void onAVActiveSpeakerChanged(AVProvider callObj, String userId);

        /*
         * @name onAVSpotlightChanged
         * @desc occur when spotlight changed
         * @param AVProvider callObj ,the provider object
         * @param String userId,the spotlighted user's id
         */
        public void onAVSpotlightChanged(AVProvider callObj, String userId);

        /*
         * @name onAVSelfVideoEnabled
         * @desc whether self video is enabled
         * @param AVProvider callObj ,the provider object
         * @param boolean enable
         */
        public void onAVSelfVideoEnabled(AVProvider callObj, boolean enable);
    }

    /***
     * video call configuration data
     *
     */
    public static class VideoConfig {
        public boolean isBroadcast;
        public boolean isPresenter;
        public VideoQuality quality;
        /**
         * Each config starts with its own non-null TPConfig, so callers can set its fields without
         * allocating one.
         */
        public TPConfig tpConfig = new TPConfig();
    }

    /**
     * Holds the concrete subclass, so the static methods can call release, which this abstract
     * type does not declare.
     */
    private static MXAVProvider g_inst;

    static {
        // Runs once, when the class is first used. The tracer is initialized before the native
        // library is loaded, and every instance depends on that library being present.
        MXTracer.init();
        System.loadLibrary("mxvideo");
    }

    /**
     * Lazy singleton with no synchronization, so concurrent first calls can each construct an
     * instance. Once created, later calls ignore their context and sink and return the existing
     * instance with its original sink. If the constructor throws, g_inst stays null and the next
     * call tries again.
     */
    public static AVProvider getInstance(Context context, IAVProviderSink sink) throws Exception {
        if (g_inst == null) {
            g_inst = new MXAVProvider(context, sink);
        }
        return g_inst;
    }

    /**
     * Calls release before dropping the reference, so the instance is released exactly once. With
     * no instance this only clears the field and requests a collection. A later getInstance builds
     * a fresh instance.
     */
    public static void releaseInstance() {
        if (g_inst != null) {
            g_inst.release();
        }
        g_inst = null;
        System.gc();
    }

    /**
     * front selects which camera to start. getCurrentCameraType reports the camera in use.
     */
    public abstract void startMyVideo(int front, ApiCallback callback);

    public abstract void stopMyVideo(ApiCallback callback);

    public abstract boolean isMyVideoStarted();

    public abstract void joinVideo(VideoConfig config, NetworkProxy networkProxy,
            ApiCallback callback);

    public abstract void leaveVideo(ApiCallback callback);

    public abstract MXVideoStatus getVideoStatus();

    public abstract int getCurrentCameraType();

    public abstract void setSpotlight(String userID, ApiCallback callback);

    public abstract void requestVideo(String userID, VideoQuality quality, ViewGroup view,
            ApiCallback callback);

    public abstract void previewCamera(int type, ViewGroup viewGroup, ApiCallback callback);

    public abstract void stopPreviewCamera(ViewGroup viewGroup, ApiCallback callback);

    public abstract boolean canSupportVirtualBackground();

    /**
     * Only meaningful when canSupportVirtualBackground returns true.
     */
    public abstract void setBackgroundBitmap(Uri uri, VideoVBType type);

    public abstract void unRequestVideo(String userID, ViewGroup view, ApiCallback callback);
}
