/*
 * Tests the MXAVProvider singleton as a meeting app drives it. Each test creates the provider with
 * a RecordingSink, or gets one already joined, and checks the boolean each call returns. It
 * compares the sink's recorded event lines with the exact list that should arrive, in order.
 * Status changes from the engine arrive only after runMainLooper drains the main looper. The
 * provider is static and shared, so the @After hook releases it and the next test starts from a
 * fresh instance.
 */
package com.belrazo.mxvideo;

import static com.belrazo.mxvideo.RecordingSink.config;
import static com.belrazo.mxvideo.RecordingSink.roster;
import static com.belrazo.mxvideo.RecordingSink.runMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.widget.FrameLayout;

import com.belrazo.mxvideo.IMXAVConfig.MXAVMeetVideoQuality;
import com.belrazo.mxvideo.IMXAVConfig.MXAVVideoStatus;
import com.belrazo.mxvideo.render.MXGLView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MXAVProviderTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Collects both sink callbacks and server log lines as plain strings, so the expected events
     * can be compared as one list.
     */
    private final RecordingSink sink = new RecordingSink();

    @After
    public void releaseProvider() {
        // The provider lives in a static field, so without this release the next test's createInst
        // would meet the previous test's meeting.
        MXAVProvider.releaseInst();
    }

    @Test
    public void createInstThenReleaseInst() throws Exception {
        assertTrue(MXAVProvider.createInst(app, sink));
        assertNotNull(MXAVProvider.getInst());
        MXAVProvider.releaseInst();
        assertNull(MXAVProvider.getInst());
    }

    @Test
    public void joinThenLeave() throws Exception {
        MXAVProvider.createInst(app, sink);
        MXAVProvider provider = MXAVProvider.getInst();

        // The join is accepted at once but only reaches Joining; Joined comes from an answer
        // posted to the main looper.
        assertTrue(provider.joinVideo(config(), new IMXAVConfig.MXNetworkProxy()));
        assertEquals(MXAVVideoStatus.kAVVideoStatusJoining, provider.getVideoStatus());
        // A second join is refused while one is still under way, and refused again once joined.
        assertFalse(provider.joinVideo(config(), null));
        runMainLooper();
        assertEquals(MXAVVideoStatus.kAVVideoStatusJoined, provider.getVideoStatus());
        assertFalse(provider.joinVideo(config(), null));

        assertTrue(provider.leaveVideo());
        // The leave mirrors the join: Leaving at once, then Unspecified after the looper runs, and
        // a second leave is refused.
        assertEquals(MXAVVideoStatus.KAVVideoStatusLeaving, provider.getVideoStatus());
        runMainLooper();
        assertEquals(MXAVVideoStatus.kAVVideoStatusUnspecified, provider.getVideoStatus());
        assertFalse(provider.leaveVideo());
        // One status event for each of the four transitions, and none for the refused calls.
        assertEquals(List.of("status 1", "status 2", "status 3", "status 4"), sink.events);
    }

    @Test
    public void joinRefusesAnEmptyFieldAndAProxyWithoutCredentials() throws Exception {
        MXAVProvider.createInst(app, sink);
        MXAVProvider provider = MXAVProvider.getInst();
        IMXAVConfig.MXAVVideoConfConfig noRoster = config();
        // An empty rosterId alone is enough for the join to be refused.
        noRoster.rosterId = "";
        assertFalse(provider.joinVideo(noRoster, null));

        IMXAVConfig.MXNetworkProxy proxy = new IMXAVConfig.MXNetworkProxy();
        // Authorization is switched on with a name but no password, which the provider must
        // refuse.
        proxy.authorization = true;
        proxy.name = "user";
        assertFalse(provider.joinVideo(config(), proxy));

        // The two refused joins leave one error event between them, and the status never leaves
        // Unspecified.
        assertEquals(List.of("error 13 type 0"), sink.events);
        assertEquals(MXAVVideoStatus.kAVVideoStatusUnspecified, provider.getVideoStatus());
    }

    @Test
    public void rostersBroadcastAndSpeak() throws Exception {
        MXAVProvider provider = sink.joinedProvider();
        assertFalse(provider.appRosterJoined(null));
        assertFalse(provider.appRosterUpdated(null));
        assertFalse(provider.appRosterLeft(null));

        // A duplicate joined roster and one with an empty id are both refused.
        assertTrue(provider.appRosterJoined(roster("alice", 0, 0)));
        assertFalse(provider.appRosterJoined(roster("alice", 0, 0)));
        assertFalse(provider.appRosterJoined(roster("", 0, 0)));
        // vcState going 0 to 1 fires "broadcasted true"; acState going to 1 fires "active
        // speaker"; vcState back to 0 fires "broadcasted false".
        assertTrue(provider.appRosterUpdated(roster("alice", 1, 0)));
        assertTrue(provider.appRosterUpdated(roster("alice", 1, 1)));
        assertTrue(provider.appRosterUpdated(roster("alice", 0, 1)));
        // Updating or leaving a roster that is not in the meeting is refused, and so is a second
        // leave.
        assertFalse(provider.appRosterUpdated(roster("bob", 1, 1)));
        assertTrue(provider.appRosterLeft(roster("alice", 0, 0)));
        assertFalse(provider.appRosterLeft(roster("alice", 0, 0)));

        // Roster join and leave add no events; only the three updates above do.
        assertEquals(List.of("broadcasted true alice", "active speaker alice", "broadcasted false alice"), sink.events);
    }

    @Test
    public void requestVideoIntoAViewAndTakeItOut() throws Exception {
        MXAVProvider provider = sink.joinedProvider();
        FrameLayout layout = new FrameLayout(app);
        // Alice joins broadcasting (vcState 1) and bob does not, which decides which requests
        // below succeed.
        provider.appRosterJoined(roster("alice", 1, 0));
        provider.appRosterJoined(roster("bob", 0, 0));

        assertTrue(provider.requestVideo("alice", MXAVMeetVideoQuality.High, layout));
        // A successful request puts an MXGLView into the given layout as its first child.
        assertTrue(layout.getChildAt(0) instanceof MXGLView);
        // Taking the video out of a layout other than the one it was put into is refused and
        // leaves the view in place.
        assertFalse(provider.unRequestVideo("alice", new FrameLayout(app)));
        assertTrue(provider.unRequestVideo("alice", layout));
        assertEquals(0, layout.getChildCount());
        assertFalse(provider.unRequestVideo("alice", layout));

        assertFalse(provider.requestVideo("", MXAVMeetVideoQuality.High, layout));
        assertFalse(provider.requestVideo("alice", MXAVMeetVideoQuality.High, null));
        assertFalse(provider.unRequestVideo("", layout));
        // Bob is in the meeting but not broadcasting, so his request is refused with a "blocked
        // true bob" event; carol is unknown and gives no event.
        assertFalse(provider.requestVideo("bob", MXAVMeetVideoQuality.High, layout));
        assertFalse(provider.requestVideo("carol", MXAVMeetVideoQuality.High, layout));
        assertEquals(0, layout.getChildCount());
        // The 640x360 size event for alice comes from the successful High request.
        assertEquals(List.of("size 640x360 alice", "blocked true bob"), sink.events);
    }

    @Test
    public void spotlightOnARosterOrOneself() throws Exception {
        MXAVProvider provider = sink.joinedProvider();
        provider.appRosterJoined(roster("alice", 1, 0));

        assertTrue(provider.setSpotlight("alice"));
        // "me" is the rosterId from config(), so the local user can be spotlighted without a
        // roster entry.
        assertTrue(provider.setSpotlight("me"));
        assertFalse(provider.setSpotlight("carol"));
        assertEquals(List.of("spotlight alice", "spotlight me"), sink.events);
    }

    @Test
    public void serverLogReachesAListenerSetAfterCreation() throws Exception {
        // The provider is created with no sink, so the only events recorded are log lines from the
        // listener set afterwards.
        MXAVProvider.createInst(app, null);
        MXAVProvider provider = MXAVProvider.getInst();
        provider.setOnServerLogListener(sink);
        IMXAVConfig.MXNetworkProxy proxy = new IMXAVConfig.MXNetworkProxy();
        // These proxy fields show up as "proxy.local:3128" at the end of the join log line.
        proxy.proxy = "proxy.local";
        proxy.port = 3128;
        proxy.httpEnabled = true;

        provider.joinVideo(config(), proxy);
        provider.leaveVideo();

        // The log line carries the token only as "token set", never its value.
        assertEquals(List.of("log join meeting meet-1 server localhost tcp 4430 udp 8801 roster me quality 1"
                + " presenter 0 broadcast 0 token set proxy proxy.local:3128", "log leave meeting meet-1 roster me"),
                sink.events);
    }

    @Test
    public void eventsAreDroppedWithoutASinkOrWithAStatusOutOfRange() throws Exception {
        MXAVProvider.createInst(app, null);
        MXAVProvider provider = MXAVProvider.getInst();
        // The Joining status arrives while there is no sink and is lost; setSink before the looper
        // runs lets "status 2" through.
        provider.joinVideo(config(), null);
        provider.setSink(sink);
        runMainLooper();

        // Status values 5 and -1 lie outside the enum and must be dropped rather than reported.
        provider.onAVStatusNotification(5, false);
        provider.onAVStatusNotification(-1, true);
        assertEquals(List.of("status 2"), sink.events);
    }
}
