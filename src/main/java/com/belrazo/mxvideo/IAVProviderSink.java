package com.belrazo.mxvideo;

/**
 * Receiver for engine events. MXAVProvider forwards each native callback here only while a sink is
 * set, and drops the event when the sink is null.
 */
public interface IAVProviderSink {

    /*
     * typedef enum _MXAVVideoStatus; video-status notification; some status changed
     * status will call onAVStatusNotification, willl not do any block operations
     * inside this notification.
     */
    void onAVStatusNotification(IMXAVConfig.MXAVVideoStatus status, boolean isMyVideo);

    /*
     * video-status occur some errors with some code and some type of code; e.g. you
     * can display error into UI; if receive this error notification, please join
     * again.
     */
    void onAVStatusErrorNotification(int errorCode, int errorCodeType);

    /*
     * roster send video case broadcasted notification; if broadcasted is true,
     * means it can send video and receive video-response again; default false;
     */
    void onAVVideoBroadcasted(boolean broadcasted, String rosterID);

    /*
     * some roster request my video or his/her own video, if blocked(true) then will
     * not supported request video again, if blocked(false) then allow to request
     * video again.
     */
    void onAVVideoBlockedStatus(boolean blocked, String rosterID);

    /*
     * roster video or app video size changed; entered only 1 time during the
     * video-conf actions, if video change size, it indicate that video-call rebuild
     * new case; so need re-set size and resize your ui-render size.
     */
    void onAVVideoSizeChanged(int width, int height, String rosterID);

    /*
     * active speaker change; receive some video start frame, so that indicate
     * rosterid change active speaker if not changed will not do any notifications.
     */
    void onAVVideoActiveSpeakerChanged(String rosterID);

    /*
     * app has set spolight active speaker changed; if success then will recieve
     * notification for spotlight.
     */
    void onAVVideoSpotlightChanged(String rosterID);

    /*
     * self video enabled state changed.
     */
    void onAVVideoSelfVideoEnabled(boolean enable);
}
