/*
 * Tests MainActivity under Robolectric: building the activity runs onCreate, which sends the
 * consent request, and answer() replies to it through onActivityResult. Each test then checks the
 * recorder's state and settings, the count of displays, and the consent object's flags across
 * destroy.
 */
package com.elrotec.droidgodashcam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.hardware.display.DisplayManager;
import android.media.MediaRecorder;
import android.media.projection.MediaProjectionManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaRecorder;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private final SystemConsent consent = new SystemConsent();
    /**
     * setup() runs the activity through creation and resume, so the consent request is already
     * pending before any test body runs.
     */
    private final ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
    private final MainActivity activity = controller.get();
    private final DisplayManager displays = (DisplayManager) activity.getSystemService(Context.DISPLAY_SERVICE);

    private void answer(int resultCode, Intent data) {
        // The test requires the consent request to carry request code 1000; receiveResult then
        // delivers the reply to onActivityResult.
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(1000, request.requestCode);
        shadowOf(activity).receiveResult(request.intent, resultCode, data);
    }

    @Test
    public void allowedConsentRecordsUntilDestroy() {
        // Counting displays first lets the test see the virtual display added on consent and
        // removed on destroy.
        int before = displays.getDisplays().length;
        assertTrue(activity.projection.checkAskingPermission());
        answer(Activity.RESULT_OK, consent.allow());
        // Once a reply arrives, onActivityResult clears the asking flag, so this reads false.
        assertFalse(activity.projection.checkAskingPermission());

        ShadowMediaRecorder recorder = shadowOf(activity.mediaRecorder);
        assertEquals(ShadowMediaRecorder.STATE_RECORDING, recorder.getState());
        assertTrue(recorder.getOutputPath().endsWith("/dashcam.mp4"));
        assertEquals(1280, recorder.getVideoWidth());
        assertEquals(720, recorder.getVideoHeight());
        assertEquals(MediaRecorder.VideoEncoder.H264, recorder.getVideoEncoder());
        assertEquals(before + 1, displays.getDisplays().length);

        // Destroy calls Stop, which must return the recorder to its initial state, drop the
        // virtual display and stop the projection.
        controller.destroy();
        assertEquals(ShadowMediaRecorder.STATE_INITIAL, recorder.getState());
        assertEquals(before, displays.getDisplays().length);
        assertTrue(consent.stopped);
    }

    @Test
    public void refusedConsentRecordsNothing() {
        int before = displays.getDisplays().length;
        // A cancelled reply with null data must leave the recorder untouched and add no display.
        answer(Activity.RESULT_CANCELED, null);
        assertFalse(activity.projection.checkAskingPermission());
        assertEquals(ShadowMediaRecorder.STATE_INITIAL, shadowOf(activity.mediaRecorder).getState());
        assertEquals(before, displays.getDisplays().length);
        controller.destroy();
    }

    @Test
    public void heldProjectionStartsAgainWithoutAsking() {
        answer(Activity.RESULT_OK, consent.allow());
        MediaRecorder again = new MediaRecorder();
        // With a projection already granted, Start on a fresh recorder returns 1 and records at
        // once.
        assertEquals(1, activity.projection.Start(activity, again,
                (MediaProjectionManager) activity.getSystemService(Context.MEDIA_PROJECTION_SERVICE),
                activity.getExternalFilesDir(null) + "/dashcam.mp4", activity.getResources().getDisplayMetrics()));
        // No new consent request is sent when a projection is held.
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        assertEquals(ShadowMediaRecorder.STATE_RECORDING, shadowOf(again).getState());
    }
}
