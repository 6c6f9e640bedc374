/*
 * Tests the local camera path on shadowed Android cameras. First, through the provider, it checks
 * starting, pausing, resuming and stopping the user's own video and choosing a camera. Then it
 * drives MXVideoRawCapDevice directly with fake preview frames. The DeviceCamera shadow offers
 * chosen preview sizes and refuses others, which lets the tests check which size a device settles
 * on, which size and rotation reach the engine, and how a stop on another thread interacts with a
 * frame in progress. Camera ids 0 and 1 are registered before each test as front and back cameras.
 */
package com.belrazo.mxvideo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.res.Configuration;
import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.view.Surface;

import com.belrazo.mxvideo.capture.MXVideoRawCapDevice;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDisplay;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = MXOwnVideoTest.DeviceCamera.class)
public class MXOwnVideoTest {
    private static final int FRONT = 0;
    private static final int BACK = 1;
    private final Application app = RuntimeEnvironment.getApplication();
    private final RecordingSink sink = new RecordingSink();

    /** A device's camera: it offers previewSizes, if set, and refuses the preview sizes in refused. */
    @Implements(Camera.class)
    public static class DeviceCamera extends ShadowCamera {
        /**
         * A comma-separated "WxH" list that replaces the camera's preview-size-values; null keeps
         * the shadow's own list.
         */
        static String previewSizes;
        static final List<String> refused = new ArrayList<>();
        static final List<String> accepted = new ArrayList<>();

        @Implementation
        protected Camera.Parameters getParameters() {
            // Only getParameters and setParameters are overridden; every other Camera call keeps
            // ShadowCamera's behaviour.
            Camera.Parameters parameters = super.getParameters();
            if (previewSizes != null) {
                parameters.set("preview-size-values", previewSizes);
            }
            return parameters;
        }

        @Implementation
        protected void setParameters(Camera.Parameters parameters) {
            // The size is keyed as "WxH", the same form used in refused and accepted.
            String size = parameters.getPreviewSize().width + "x" + parameters.getPreviewSize().height;
            if (refused.contains(size)) {
                // The exception stands for a camera rejecting the parameters, so the device has to
                // fall back to another size.
                throw new RuntimeException("setParameters failed");
            }
            // Records each size the camera took, in order, so a test can see exactly which sizes
            // were applied.
            accepted.add(size);
            super.setParameters(parameters);
        }
    }

    @Before
    public void registerCameras() {
        addCamera(FRONT, Camera.CameraInfo.CAMERA_FACING_FRONT);
        addCamera(BACK, Camera.CameraInfo.CAMERA_FACING_BACK);
        // These lists and the string are static, so they are reset here; otherwise one test's
        // refusals would carry into the next.
        DeviceCamera.previewSizes = null;
        DeviceCamera.refused.clear();
        DeviceCamera.accepted.clear();
    }

    private static void addCamera(int cameraId, int facing) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = facing;
        // Both cameras report orientation 90, which together with the display rotation sets the
        // frame rotation the engine is told.
        info.orientation = 90;
        ShadowCamera.addCameraInfo(cameraId, info);
    }

    @After
    public void releaseProvider() {
        MXAVProvider.releaseInst();
    }

    @Test
    public void startPauseResumeAndStopOwnVideo() throws Exception {
        MXAVProvider.createInst(app, sink);
        // Own video cannot start before the meeting is joined.
        assertFalse(MXAVProvider.getInst().startMyVideo(FRONT));
        MXAVProvider provider = sink.joinedProvider();

        assertTrue(provider.startMyVideo(FRONT));
        assertTrue(provider.isMyVideoStarted());
        assertTrue(provider.pauseMyVideo());
        // A paused video still counts as started; only stopMyVideo clears it.
        assertTrue(provider.isMyVideoStarted());
        assertTrue(provider.resmueMyVideo());
        assertTrue(provider.stopMyVideo());
        assertFalse(provider.isMyVideoStarted());
        // After the stop, a pause or a second stop is refused and adds no event.
        assertFalse(provider.pauseMyVideo());
        assertFalse(provider.stopMyVideo());
        // No camera 7 is registered, so the start fails and reports error 301 type 0.
        assertFalse(provider.startMyVideo(7));

        // Start and resume each give "self video true", pause and stop each give "self video
        // false".
        assertEquals(List.of("self video true", "self video false", "self video true", "self video false",
                "error 301 type 0"), sink.events);
    }

    @Test
    public void previewCaptureNeedsAChosenCamera() throws Exception {
        MXAVProvider.createInst(app, sink);
        MXAVProvider provider = MXAVProvider.getInst();
        // Until a camera is chosen, the current camera type is -1 and preview capture is refused.
        assertEquals(-1, provider.getCurrentCameraType());
        assertFalse(provider.previewCapture(0));

        assertTrue(provider.setCurrentCameraType(BACK));
        assertTrue(provider.previewCapture(0));
        // Preview capture opens the chosen camera, here the back one.
        assertEquals(BACK, ShadowCamera.getLastOpenedCameraId());
    }

    @Test
    public void switchingTheCameraRestartsCapture() throws Exception {
        MXAVProvider provider = sink.joinedProvider();
        provider.startMyVideo(FRONT);

        // Switching cameras while own video runs reopens capture on the new camera.
        assertTrue(provider.setCurrentCameraType(BACK));
        assertEquals(BACK, provider.getCurrentCameraType());
        assertEquals(BACK, ShadowCamera.getLastOpenedCameraId());
        // An invalid id is refused and the current camera stays the back one.
        assertFalse(provider.setCurrentCameraType(-1));
        assertEquals(BACK, provider.getCurrentCameraType());
    }

    /** A capture device made as the engine makes it, under the provider's handle. */
    private MXVideoRawCapDevice startedDevice(MXAVProvider provider, int cameraId) throws Exception {
        // The private native handle is read by reflection so the device reaches the same engine
        // instance as the provider.
        Field handle = MXAVProvider.class.getDeclaredField("mNativeProviderHandle");
        handle.setAccessible(true);
        MXVideoRawCapDevice device = new MXVideoRawCapDevice(cameraId, app, handle.getInt(provider));
        // The device asks for 640x360; the size it actually uses depends on what the camera offers
        // and accepts.
        device.setFormat(ImageFormat.NV21, 640, 360, 24);
        assertTrue(device.startCapture());
        return device;
    }

    @Test
    public void framesReachTheEngineWithTheChosenSizeAndRotation() throws Exception {
        MXAVProvider provider = sink.joinedProvider();
        provider.setOnServerLogListener(sink);
        // With the display at 90 degrees and both cameras at orientation 90, the expected rotation
        // is 180 for the front camera and 0 for the back one.
        shadowOf(ShadowDisplay.getDefaultDisplay()).setRotation(Surface.ROTATION_90);

        MXVideoRawCapDevice front = startedDevice(provider, FRONT);
        front.onPreviewFrame(new byte[16], null);
        // Only the first frame of a device logs its format; the second frame adds nothing.
        front.onPreviewFrame(new byte[16], null);
        // The front device is released before the back one opens the camera.
        front.uninit();
        startedDevice(provider, BACK).onPreviewFrame(new byte[16], null);

        // The size event comes once, with the front camera's 640x480; the back camera brings the
        // same size and so fires none.
        assertEquals(List.of("log capture frame 640x480 rotation 180, camera format 640x480", "size 640x480 me",
                "log capture frame 640x480 rotation 0, camera format 640x480"), sink.events);
    }

    @Test
    public void theCameraGetsTheNearestPreviewSizeThatItAccepts() throws Exception {
        MXAVProvider provider = sink.joinedProvider();
        // Each startedDevice call makes a new device, so each one settles on its size from
        // scratch.
        DeviceCamera.previewSizes = "480x800,640x480,1280x720";
        startedDevice(provider, FRONT).onPreviewFrame(new byte[16], null);
        // Once 480x800 is refused, the device falls to the next nearest size, 640x480.
        DeviceCamera.refused.add("480x800");
        startedDevice(provider, FRONT).onPreviewFrame(new byte[16], null);
        // With every offered size refused, the device keeps the 640x360 it asked for.
        DeviceCamera.refused.addAll(List.of("640x480", "1280x720"));
        startedDevice(provider, FRONT).onPreviewFrame(new byte[16], null);

        assertEquals(List.of("size 480x800 me", "size 640x480 me", "size 640x360 me"), sink.events);
    }

    @Test
    public void aRestartGivesTheNewCameraTheChosenSize() throws Exception {
        MXVideoRawCapDevice device = startedDevice(sink.joinedProvider(), FRONT);
        assertTrue(device.stopCapture());
        // Only the restart's setParameters calls are counted after this clear.
        DeviceCamera.accepted.clear();

        assertTrue(device.startCapture());
        // The restart applies the size chosen before in a single call and does not try the other
        // sizes again.
        assertEquals(List.of("640x480"), DeviceCamera.accepted);
    }

    @Test
    public void stoppingOnAnotherThreadWaitsForTheFrameBeingHandled() throws Exception {
        MXAVProvider provider = sink.joinedProvider();
        MXVideoRawCapDevice device = startedDevice(provider, FRONT);
        // The stopper is created here but started only from inside the frame handling below.
        Thread stopper = new Thread(device::stopCapture);
        // the engine hands its log line on while the frame is being handled
        provider.setOnServerLogListener(log -> {
            // Only the first log line starts the stopper, since a Thread can be started once.
            if (stopper.getState() == Thread.State.NEW) {
                stopper.start();
                // Spins until the stopper is blocked waiting for the frame in progress, or has
                // already ended.
                while (stopper.isAlive() && stopper.getState() != Thread.State.BLOCKED) {
                    Thread.yield();
                }
            }
        });

        device.onPreviewFrame(new byte[16], null);
        // The frame handling finishes first, and then the stop waiting behind it completes.
        stopper.join();
        // The stopper's stop has already taken effect, so a second stop is refused.
        assertFalse(device.stopCapture());
    }

    @Test
    public void aPausedOwnVideoDropsFrames() throws Exception {
        MXAVProvider provider = sink.joinedProvider();
        provider.startMyVideo(FRONT);
        provider.pauseMyVideo();
        // Drops the self-video events from start and pause, so only the frame's effects remain.
        sink.events.clear();

        startedDevice(provider, BACK).onPreviewFrame(new byte[16], null);
        // A frame from the paused provider produces no size event at all.
        assertEquals(List.of(), sink.events);
    }

    @Test
    public void aNullFrameReopensTheCameraWithTheNextSize() throws Exception {
        DeviceCamera.previewSizes = "640x480,800x600";
        MXVideoRawCapDevice device = startedDevice(sink.joinedProvider(), FRONT);

        device.onPreviewFrame(new byte[16], null);
        // A null frame makes the device reopen the camera with the next offered size, 800x600,
        // which the following frame reports.
        device.onPreviewFrame(null, null);
        device.onPreviewFrame(new byte[16], null);
        assertEquals(List.of("size 640x480 me", "size 800x600 me"), sink.events);
    }

    @Test
    public void defaultOrientationOfARotatedDisplay() {
        // Handle 0 is enough here, since only the display is consulted.
        MXVideoRawCapDevice device = new MXVideoRawCapDevice(FRONT, app, 0);
        RuntimeEnvironment.setQualifiers("land");
        shadowOf(ShadowDisplay.getDefaultDisplay()).setRotation(Surface.ROTATION_90);
        // A display turned 90 degrees that shows landscape is portrait in its natural orientation;
        // the portrait case below gives landscape.
        assertEquals(Configuration.ORIENTATION_PORTRAIT, device.getDeviceDefaultOrientation());

        RuntimeEnvironment.setQualifiers("port");
        shadowOf(ShadowDisplay.getDefaultDisplay()).setRotation(Surface.ROTATION_90);
        assertEquals(Configuration.ORIENTATION_LANDSCAPE, device.getDeviceDefaultOrientation());
    }
}
