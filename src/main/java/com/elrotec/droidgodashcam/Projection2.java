/*
 * Records the device screen to a video file through a media projection and a MediaRecorder. Start
 * stores the activity, recorder, projection manager, output path and screen density. It then
 * either launches the screen-capture consent activity or, when a projection is already held, sets
 * up and starts the recorder at once. After consent, afterActivityResult builds the projection and
 * runs that same setup, which prepares the recorder, mirrors the screen into its input surface
 * through a virtual display and starts recording. Stop ends recording and releases the display and
 * projection, so the next Start asks for consent again.
 */
package com.elrotec.droidgodashcam;

import android.app.Activity;
import android.content.Intent;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.MediaRecorder;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.util.DisplayMetrics;

import java.io.IOException;

public class Projection2 {

    /**
     * Request code given to startActivityForResult, so the activity's result for the consent
     * screen comes back tagged with it.
     */
    private static final int REQUEST_CODE = 1000;
    /**
     * The same size is given to the recorder and to the virtual display that feeds its surface.
     */
    private static final int VIDEO_WIDTH  = 1280;
    private static final int VIDEO_HEIGHT = 720;

    private MediaRecorder   mMediaRecorder;
    private MediaProjectionManager mProjectionManager;
    private MediaProjection mMediaProjection;
    private VirtualDisplay  mVirtualDisplay;

    private Activity activity;
    private DisplayMetrics metrics;

    private String videofile      = "";
    /**
     * Only read as the return value of Start.
     */
    private int startResult       =  0;

    /**
     * Taken from metrics.densityDpi in Start and passed on to the virtual display.
     */
    private int  mScreenDensity;

    /**
     * Set true when the consent activity is launched; only resetAskingPermission clears it, and
     * afterActivityResult leaves it as it is.
     */
    boolean isAskingPermission = false;

    // =============================================================================================
    // Start
    // =============================================================================================

    public int Start(Activity activity, MediaRecorder mediaRecorder, MediaProjectionManager pm, String videofile, DisplayMetrics metrics) {

        this.startResult = 0;
        this.activity = activity;
        this.mMediaRecorder = mediaRecorder;
        this.mProjectionManager = pm;
        this.videofile = videofile;

        this.metrics = metrics;
        mScreenDensity  = metrics.densityDpi;

        // Request permission
        requestPermission();

        // Start returns 1 once the request is issued or, with a held projection, recording runs;
        // a failed prepare sets startResult back to 0. A pending request says nothing of recording.
        return this.startResult;
    }

    // =============================================================================================
    // Stop
    // =============================================================================================

    public void Stop() {
        releaseAll();
    }

    // =============================================================================================
    // afterActivityResult
    // =============================================================================================

    public void afterActivityResult(int resultCode, Intent data) {
        // resultCode and data should be those returned for REQUEST_CODE, since getMediaProjection
        // builds the projection from that consent result.
        mMediaProjection = mProjectionManager.getMediaProjection(resultCode, data);

        // A refused consent gives no projection, so nothing is prepared or recorded
        if (mMediaProjection == null) {
            return;
        }

        // Prepare and start
        prepareVideoRecorder();
    }

    // =============================================================================================
    // checkAskingPermission
    // =============================================================================================

    public boolean checkAskingPermission() {
        return isAskingPermission;
    }

    // =============================================================================================
    // resetAskingPermission
    // =============================================================================================

    public void resetAskingPermission() {
        isAskingPermission = false;
    }

    // =============================================================================================
    // prepareVideoRecorder
    // =============================================================================================

    private void prepareVideoRecorder() {

        try {

            // MediaRecorder requires this order: source before output format, and format before
            // output file, size and encoder settings; calls out of order throw
            // IllegalStateException.
            mMediaRecorder.setVideoSource(MediaRecorder.VideoSource.SURFACE);
            mMediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.DEFAULT);

            mMediaRecorder.setOutputFile(videofile);
            mMediaRecorder.setVideoSize(VIDEO_WIDTH, VIDEO_HEIGHT);
            mMediaRecorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
            // At 3,000,000 bits per second and 24 frames per second, each frame gets on average
            // 125,000 bits, about 15.6 KB.
            mMediaRecorder.setVideoEncodingBitRate(3000000);
            mMediaRecorder.setVideoFrameRate(24);
            mMediaRecorder.setOrientationHint(0); // 0, 90, 180 or 270

            // Prepare the recorder
            mMediaRecorder.prepare();

            // Create display
            mVirtualDisplay = createVirtualDisplay();

            // Start recording
            mMediaRecorder.start();

        } catch (IOException e) {
            // Only IOException from prepare is caught; other failures here reach the caller, and a
            // failed prepare leaves no display and no recording, which startResult 0 reports.
            e.printStackTrace();
            this.startResult = 0;
        }
    }

    // =============================================================================================
    // createVirtualDisplay
    // =============================================================================================

    private VirtualDisplay createVirtualDisplay() {
        // Runs only after prepare, because the recorder's input surface exists only then;
        // AUTO_MIRROR with no callback or handler mirrors the default display into that surface at
        // the stored density.
        return mMediaProjection.createVirtualDisplay("Recording Display", VIDEO_WIDTH, VIDEO_HEIGHT, mScreenDensity,
                DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR, mMediaRecorder.getSurface(), null, null);
    }

    // =============================================================================================
    // releaseAll
    // =============================================================================================

    private void releaseAll() {

        // Stop recorder
        if (mMediaRecorder != null) {
            try {
                // stop throws when recording never started or captured no data; catching it lets
                // Stop still release the display and projection, and reset returns the recorder to
                // its initial state for a later setup.
                mMediaRecorder.stop();
                mMediaRecorder.reset ();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // Release display
        if (mVirtualDisplay != null) {
            mVirtualDisplay.release();
        }

        // Release projection
        if (mMediaProjection != null) {
            // Clearing the field makes the next requestPermission launch the consent activity
            // instead of reusing a stopped projection.
            mMediaProjection.stop();
            mMediaProjection = null;
        }
    }

    // =============================================================================================
    // requestPermission
    // =============================================================================================

    private void requestPermission() {

        // Set before either branch so the immediate prepare path can still lower it to 0 before
        // Start reads it.
        this.startResult = 1;
        if (mMediaProjection == null) {
            isAskingPermission = true;
            // The outcome arrives through the activity, not here, so recording begins only once
            // afterActivityResult is handed that result.
            activity.startActivityForResult(mProjectionManager.createScreenCaptureIntent(), REQUEST_CODE);
        }
        else {
            // Prepare and start
            prepareVideoRecorder();
        }
    }
}
