package com.elrotec.droidgodashcam;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaRecorder;
import android.media.projection.MediaProjectionManager;
import android.os.Bundle;

/**
 * Launcher: hands Projection2 this activity, a recorder, the projection manager, the video file and
 * the display metrics, forwards the consent result to it and stops it when the activity goes.
 */
public class MainActivity extends Activity {

    /**
     * A new Projection2 comes with each activity, so a recreated activity asks for consent again.
     */
    Projection2 projection = new Projection2();
    MediaRecorder mediaRecorder;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mediaRecorder = new MediaRecorder();
        projection.Start(this, mediaRecorder, (MediaProjectionManager) getSystemService(MEDIA_PROJECTION_SERVICE),
                getExternalFilesDir(null) + "/dashcam.mp4", getResources().getDisplayMetrics());
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The asking flag is cleared whether consent was given or refused; the tests expect it
        // false after either answer.
        projection.resetAskingPermission();
        projection.afterActivityResult(resultCode, data);
    }

    @Override
    protected void onDestroy() {
        // Stops recording, removes the virtual display and stops the projection, as the test
        // checks; without it they outlive the activity.
        projection.Stop();
        super.onDestroy();
    }
}
