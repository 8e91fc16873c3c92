package com.elrotec.droidgodashcam;

import android.app.ActivityOptions;
import android.app.AppCompatCallbacks;
import android.content.Intent;
import android.media.projection.IMediaProjection;
import android.media.projection.IMediaProjectionCallback;
import android.media.projection.MediaProjectionManager;

import org.robolectric.RuntimeEnvironment;

/**
 * Stand-in for the system's screen capture consent and its projection service, which Robolectric
 * lacks: allow() answers as the consent screen does on RESULT_OK, and the projection that the app
 * gets from it comes back here for start and stop.
 */
public class SystemConsent extends IMediaProjection.Stub {

    public boolean started = false;
    public boolean stopped = false;

    private ActivityOptions.LaunchCookie launchCookie;
    private int taskId = -1;

    // =============================================================================================
    // allow
    // =============================================================================================

    public Intent allow() {
        // A device asks for a projection callback only of apps that target SDK 34 or later
        if (RuntimeEnvironment.getApplication().getApplicationInfo().targetSdkVersion < 34) {
            AppCompatCallbacks.install(new long[] {269849258L}, new long[0]);
        }
        return new Intent().putExtra(MediaProjectionManager.EXTRA_MEDIA_PROJECTION, asBinder());
    }

    // =============================================================================================
    // IMediaProjection
    // =============================================================================================

    @Override public void start(IMediaProjectionCallback callback) { started = true; }
    /**
     * Only sets a flag here. The system projection also calls onStop on callbacks registered with
     * it, which this stub drops.
     */
    @Override public void stop() { stopped = true; }
    @Override public boolean canProjectAudio() { return false; }
    @Override public boolean canProjectVideo() { return true; }
    @Override public boolean canProjectSecureVideo() { return false; }
    @Override public int applyVirtualDisplayFlags(int flags) { return flags; }
    @Override public void registerCallback(IMediaProjectionCallback callback) { }
    @Override public void unregisterCallback(IMediaProjectionCallback callback) { }
    @Override public ActivityOptions.LaunchCookie getLaunchCookie() { return launchCookie; }
    @Override public int getTaskId() { return taskId; }
    @Override public void setLaunchCookie(ActivityOptions.LaunchCookie cookie) { launchCookie = cookie; }
    @Override public void setTaskId(int id) { taskId = id; }
    @Override public boolean isValid() { return started && !stopped; }
    @Override public void notifyVirtualDisplayCreated(int displayId) { }
}
