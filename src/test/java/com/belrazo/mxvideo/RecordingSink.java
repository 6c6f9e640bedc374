/*
 * Records each event the engine sends back as one line in events, in arrival order, so tests can
 * compare whole sequences. It also builds the fixed meeting config and roster entries the tests
 * share, and drives the Robolectric main looper to deliver answers posted by the engine.
 * joinedProvider combines these: it creates the provider with this sink, joins, runs the looper,
 * and clears the events from the join.
 */
package com.belrazo.mxvideo;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.belrazo.mxtracer.OnServerLogListener;

import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/**
 * An app's sink and server log listener that record, one line each, what the engine sends back;
 * and the app's part of a meeting that the tests share.
 */
class RecordingSink implements IAVProviderSink, OnServerLogListener {
    final List<String> events = new ArrayList<>();

    /**
     * Every callback goes through this one method, so a subclass can override it to print or
     * filter all events.
     */
    void record(String event) {
        events.add(event);
    }

    @Override
    public void onAVStatusNotification(IMXAVConfig.MXAVVideoStatus status, boolean isMyVideo) {
        // The status is recorded by its numeric value, with " mine" added when the notification is
        // about the user's own video.
        record("status " + status.getValue() + (isMyVideo ? " mine" : ""));
    }

    @Override
    public void onAVStatusErrorNotification(int errorCode, int errorCodeType) {
        record("error " + errorCode + " type " + errorCodeType);
    }

    @Override
    public void onAVVideoBroadcasted(boolean broadcasted, String rosterID) {
        record("broadcasted " + broadcasted + " " + rosterID);
    }

    @Override
    public void onAVVideoBlockedStatus(boolean blocked, String rosterID) {
        record("blocked " + blocked + " " + rosterID);
    }

    @Override
    public void onAVVideoSizeChanged(int width, int height, String rosterID) {
        record("size " + width + "x" + height + " " + rosterID);
    }

    @Override
    public void onAVVideoActiveSpeakerChanged(String rosterID) {
        record("active speaker " + rosterID);
    }

    @Override
    public void onAVVideoSpotlightChanged(String rosterID) {
        record("spotlight " + rosterID);
    }

    @Override
    public void onAVVideoSelfVideoEnabled(boolean enable) {
        record("self video " + enable);
    }

    @Override
    public void onServerLog(String log) {
        record("log " + log);
    }

    static IMXAVConfig.MXAVVideoConfConfig config() {
        IMXAVConfig.MXAVVideoConfConfig config = new IMXAVConfig.MXAVVideoConfConfig();
        // These values reappear in the expected join log line of MXAVProviderTest, so changing
        // them changes that expectation.
        config.meetId = "meet-1";
        config.serverAddr = "localhost";
        config.tcpPort = 4430;
        config.udpPort = 8801;
        config.token = "secret";
        // "me" is the local user's rosterId, which size and spotlight events use for one's own
        // video.
        config.rosterId = "me";
        config.quality = IMXAVConfig.MXAVMeetVideoQuality.Standard;
        return config;
    }

    static IMXAVConfig.MXRoster roster(String rosterId, int vcState, int acState) {
        IMXAVConfig.MXRoster roster = new IMXAVConfig.MXRoster();
        roster.rosterId = rosterId;
        // The display name is set equal to the id, so only the id and the two states vary between
        // entries.
        roster.name = rosterId;
        roster.vcState = vcState;
        roster.acState = acState;
        return roster;
    }

    static void runMainLooper() {
        // Runs every task already posted to the main looper; join and leave answers only arrive
        // this way.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The provider of this sink, joined as "me" once the server's answer has come. */
    MXAVProvider joinedProvider() throws Exception {
        MXAVProvider.createInst(RuntimeEnvironment.getApplication(), this);
        MXAVProvider provider = MXAVProvider.getInst();
        provider.joinVideo(config(), new IMXAVConfig.MXNetworkProxy());
        runMainLooper();
        // Clears the join's status events so each test sees only what it caused.
        events.clear();
        return provider;
    }
}
