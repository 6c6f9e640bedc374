/*
 * Runs one meeting from start to end the way an app would: it joins, adds two rosters, shows
 * alice's video in a real activity layout, spotlights her, starts and stops its own video, and
 * leaves. Each call's result and each event that comes back is printed, in the order they arrive.
 */
package com.belrazo.mxvideo;

import static com.belrazo.mxvideo.RecordingSink.config;
import static com.belrazo.mxvideo.RecordingSink.roster;
import static com.belrazo.mxvideo.RecordingSink.runMainLooper;

import android.app.Activity;
import android.hardware.Camera;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCamera;

/**
 * The library used as an app uses it: each event that comes back is printed. Not one of the tests;
 * run it with: mvn test -Dtest=MXVideoExample
 */
@RunWith(RobolectricTestRunner.class)
public class MXVideoExample {
    @Test
    public void meeting() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FrameLayout videoLayout = new FrameLayout(activity);
        activity.setContentView(videoLayout);
        Camera.CameraInfo frontCamera = new Camera.CameraInfo();
        frontCamera.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        // Only camera 0 is registered, as a front camera, which is the id startMyVideo uses below.
        ShadowCamera.addCameraInfo(0, frontCamera);

        // Every RecordingSink callback passes through record, so this override prints each event
        // instead of storing it.
        RecordingSink printer = new RecordingSink() {
            @Override
            void record(String event) {
                System.out.println("event: " + event);
            }
        };
        MXAVProvider.createInst(activity.getApplicationContext(), printer);
        MXAVProvider provider = MXAVProvider.getInst();
        // The same printer also receives the engine's server log lines.
        provider.setOnServerLogListener(printer);

        System.out.println("joinVideo: " + provider.joinVideo(config(), new IMXAVConfig.MXNetworkProxy()));
        // The join completes only once the main looper runs.
        runMainLooper();
        System.out.println("appRosterJoined alice: " + provider.appRosterJoined(roster("alice", 1, 0)));
        System.out.println("appRosterJoined bob: " + provider.appRosterJoined(roster("bob", 0, 0)));
        System.out.println("appRosterUpdated alice: " + provider.appRosterUpdated(roster("alice", 1, 1)));
        System.out.println("requestVideo alice: "
                + provider.requestVideo("alice", IMXAVConfig.MXAVMeetVideoQuality.HD, videoLayout));
        System.out.println("views in the layout: " + videoLayout.getChildCount());
        System.out.println("setSpotlight alice: " + provider.setSpotlight("alice"));
        System.out.println("startMyVideo: " + provider.startMyVideo(0));
        System.out.println("stopMyVideo: " + provider.stopMyVideo());
        // Shows a refused call: an empty rosterID makes requestVideo return false.
        System.out.println("requestVideo with an empty rosterID: "
                + provider.requestVideo("", IMXAVConfig.MXAVMeetVideoQuality.HD, videoLayout));
        System.out.println("leaveVideo: " + provider.leaveVideo());
        // Lets the leave complete before the layout is counted again.
        runMainLooper();
        System.out.println("views in the layout: " + videoLayout.getChildCount());
        // Releases the static provider so it does not outlive this run.
        MXAVProvider.releaseInst();
    }
}
