package com.belrazo.mxvideo;

import android.view.ViewGroup;

import com.belrazo.mxtracer.OnServerLogListener;

/**
 * Contract between the app and the video engine. MXAVProvider implements it, and every call there
 * is forwarded with the native handle. Calls return false rather than throw when an argument check
 * fails.
 */
public interface IAVProvider {

    /*
     * join video with videoConfig, videoConfig include meetId; rosterId; token and
     * two addresses(excepted same address with TCP/IP and UDP/IP), every
     * video-server address has one tcp/ip and one udp/ip; use port to distinguish
     * video-server list.
     */
    boolean joinVideo(IMXAVConfig.MXAVVideoConfConfig videoConfig, IMXAVConfig.MXNetworkProxy proxyConfig);

    /*
     * leave from the joined video; if video protocol has receive leave-confirm
     * then will send onAVStatusNotification.
     */
    boolean leaveVideo();

    /*
     * start camera into preview capture.
     */
    boolean previewCapture(long windowHandle);

    /*
     * start my video; start preview if not start preview yet. if success, it will
     * call onAVVideoSizeChanged() to deliver video size info which allow you to set
     * video render size.
     */
    boolean startMyVideo(int cameraId);

    /*
     * stop my video;
     */
    boolean stopMyVideo();

    /**
     * Pause my video
     *
     * @return true if operation succeeded
     */
    boolean pauseMyVideo();

    /**
     * Resume my video
     *
     * @return true if operation succeeded
     */
    boolean resmueMyVideo();

    /*
     * check if my video is started
     */
    boolean isMyVideoStarted();

    /*
     * request video by rosterID with the given quality. if return value is true, it will
     * receive video callbacks for onAVStatusNotification, onAVVideoBroadcasted,
     * onAVVideoBlockedStatus, onAVVideoSizeChanged.
     */
    boolean requestVideo(String rosterID, IMXAVConfig.MXAVMeetVideoQuality videoQuality, ViewGroup attachedView);

    /*
     * cancel request-video if request case has error then need re-request.
     */
    boolean unRequestVideo(String rosterID, ViewGroup attachedView);

    /*
     * get video status including other status;
     */
    IMXAVConfig.MXAVVideoStatus getVideoStatus();

    /*
     * set current spotlight video.
     */
    boolean setSpotlight(String rosterID);

    /*
     * app has found one new participant; add app-roster from app so that connect
     * to and use rosterid to bridge, if add sucessfully then will recieve
     * onAVStatusNotification; each joined roster has gen one video-roster so
     * that request video by rosterid. e.g. you can add yourself into computer
     * roster-list.
     */
    boolean appRosterJoined(IMXAVConfig.MXRoster joinedRoster);

    /*
     * update roster information including audio-mic and video camera status. it
     * allow you update yourself status.
     */
    boolean appRosterUpdated(IMXAVConfig.MXRoster updateRoster);

    /*
     * app-roster left from computer; if left success then will receive
     * onAVStatusNotification notification
     */
    boolean appRosterLeft(IMXAVConfig.MXRoster leftRoster);

    /*
     * get or set the current camera type.
     */
    int getCurrentCameraType();
    /**
     * Takes a camera id as an int, the same kind of id startMyVideo takes. getCurrentCameraType
     * returns that id from native code.
     */
    boolean setCurrentCameraType(int cameraId);

    /**
     * The listener is handed to the server log tracer that was passed to native code at creation.
     * It can be set or replaced at any time after construction.
     */
    void setOnServerLogListener(OnServerLogListener serverLogListener);
}
