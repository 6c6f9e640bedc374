/*
 * Shared constants, enums and mutable data holders used by the video provider and the app. Each
 * enum carries an int code read through getValue(), but MXAVProvider turns native status numbers
 * into MXAVVideoStatus by position in values(), so the order of those constants matters. The
 * config and roster classes are plain public-field bags that the app fills and MXAVProvider hands
 * unchanged to its native methods.
 */
package com.belrazo.mxvideo;

import android.content.res.Resources;

/**
 * Fields declared in an interface are implicitly public static final, and nested classes are
 * implicitly public static, so every constant and holder here is shared without any instance.
 */
public interface IMXAVConfig {
    /*
     * video status define; some state will has callbacks. state changed durative
     * time;
     */
    int kAVSessionStatusNone = 0; /* leave/none state */
    /**
     * These session codes run 0 to 4 in the same order as the MXAVVideoStatus codes below.
     */
    int kAVSessionStatusJoining = 1; /* sent joining apply to server to wait for joined response. */
    int kAVSessionStatusJoined = 2; /* received joined response from server successfully. */
    int kAVSessionStatusLeaving = 3; /* sent leaved apply to server, wait for server leaved response. */
    int kAVSessionStatusLeft = 4; /*
     * received server response with leaving, release pre-leaving state,
     * switch none state
     */

    public enum MXAVVideoStatus {
        /* video-status define */
        kAVVideoStatusUnspecified(0), kAVVideoStatusJoining(1), kAVVideoStatusJoined(2), KAVVideoStatusLeaving(3), KAVVideoStatusLeft(
                4);

        /**
         * Each code equals the constant's ordinal (0 to 4), which keeps getValue() consistent with
         * the values()[n] lookup MXAVProvider uses; reordering or inserting a constant would
         * change which status a native number maps to.
         */
        private int mValue;
        MXAVVideoStatus(int value) {
            mValue = value;
        }

        public int getValue() {
            return mValue;
        }
    }

    public enum MXAVVideoSize {
        SIZE_90P(0),
        SIZE_180P(1),
        SIZE_360P(2);

        private int code;
        private MXAVVideoSize(int code) {
            this.code = code;
        }

        public int getValue() {
            return code;
        }
    }

    public enum MXAVMeetVideoQuality {
        Low(0),
        Standard(1),
        High(2),
        HD(3);

        private int code;
        private MXAVMeetVideoQuality(int code) {
            this.code = code;
        }

        public int getValue() {
            return code;
        }
    }

    public enum MXAVCameraType {
        INVALID(-1),
        FRONT(0),
        BACK(1);

        private int code;
        private MXAVCameraType(int code) {
            this.code = code;
        }

        public int getValue() {
            return code;
        }
    }

    public enum MXAVActiveSpeakerMode {
        Pin(0),
        ActiveSpeaker(1),
        SpotlightedVideo(2);

        private int code;
        private MXAVActiveSpeakerMode (int code) {
            this.code = code;
        }

        public int getValue() {
            return code;
        }
    }

    /**
     * Plain-int mirrors of the MXAVVideoSize codes 0 to 2.
     */
    int MX_VIDEOSIZE_90P = 0;
    int MX_VIDEOSIZE_180P = 1;
    int MX_VIDEOSIZE_360P = 2;

    /**
     * Evaluated once when the interface is first initialized, from system-level resources rather
     * than an app's own configuration; e.g. a density of 2.0 means one dp is two pixels.
     */
    float MX_DENSITY = Resources.getSystem().getDisplayMetrics().density;

    /**
     * A fresh instance has empty strings, all flags false and port 0, so it can be passed to
     * joinVideo without null fields.
     */
    public class MXNetworkProxy {
        public String proxy = "";
        public boolean socket5Enabled = false;
        public boolean httpEnabled = false;
        public boolean httpsEnabled = false;
        public int port = 0;
        public boolean authorization = false;
        public String name = "";
        public String pass = "";
    }

    /**
     * Unlike the proxy holder, object fields here start null and ints start at zero until the
     * caller sets them; joinVideo reads serverAddr for its log line and passes the whole object to
     * native code.
     */
    public class MXAVVideoConfConfig {
        public String meetId;
        public String serverAddr;
        public int tcpPort;
        public int udpPort;
        public String token;
        public String rosterId;
        public IMXAVConfig.MXAVMeetVideoQuality quality;
        public boolean isPresenter;
        public boolean isBroadcast;
    }

    public class MXRoster {
        public String rosterId;
        public String name;
        public String firstName;
        public String lastName;
        public boolean isHost;
        public boolean isPresenter;
        public int acState;
        public int vcState;

        @Override
        public String toString() {
            // Used in the appRosterJoined log line; e.g. rosterId "7", name "Ann", firstName
            // "Ann", lastName "Lee" gives "7 Ann[Ann:Lee]", and any unset field prints as "null".
            return rosterId + " " + name + "[" + firstName + ":" + lastName + "]";
        }
    }
}
