/*
 * Must be resumed before update, which otherwise throws SessionPausedException. resume connects
 * the Tango service, creates the camera-state provider once and keeps it across pauses, then gives
 * the anchor manager the service with horizontal plane finding. pause clears the flag and reverses
 * those steps. update samples the device pose at the current uptime and builds a Frame from the
 * display camera pose, the intrinsics, the display size, the planes, the anchors and the light
 * estimate. Hit tests return null until setDisplayGeometry gives a non-zero size.
 */
package com.google.ar.core;

import android.content.Context;
import android.os.SystemClock;

import com.google.ar.core.exceptions.NotTrackingException;
import com.google.ar.core.exceptions.SessionPausedException;
import com.google.atap.tangoservice.TangoCoordinateFramePair;
import com.google.atap.tangoservice.TangoPoseData;

/**
 * An AR session on a Tango device: it tracks the device, finds planes, keeps anchors and gives the
 * renderer a Frame each update.
 */
public class Session {

    private final TangoWrapper tango;
    private final AnchorManager anchorManager = new AnchorManager();
    private CameraStateProvider cameraStateProvider = null;
    private boolean resumed = false;
    private int viewWidth = 0;
    private int viewHeight = 0;

    public Session(Context context) {
        tango = new TangoWrapper(context);
    }

    public void resume() {
        // The service is connected before the anchor manager receives it.
        tango.connect();
        if (cameraStateProvider == null) {
            cameraStateProvider = new CameraStateProvider(tango);
        }
        anchorManager.setTango(tango);
        anchorManager.configurePlaneUpdates(Config.PlaneFindingMode.HORIZONTAL);
        resumed = true;
    }

    public void pause() {
        resumed = false;
        anchorManager.setTango(null);
        tango.disconnect();
    }

    public boolean isResumed() {
        return resumed;
    }

    public void setDisplayGeometry(int width, int height) {
        viewWidth = width;
        viewHeight = height;
    }

    static double now() {
        // Uptime in seconds as a double; for example, 12345 ms becomes 12.345.
        return SystemClock.uptimeMillis() / 1000.0;
    }

    public Frame update() {
        if (!resumed) {
            throw new SessionPausedException();
        }
        double timestamp = now();
        TangoPoseData devicePose = tango.getPoseAtTime(timestamp,
                new TangoCoordinateFramePair(TangoPoseData.COORDINATE_FRAME_START_OF_SERVICE, TangoPoseData.COORDINATE_FRAME_DEVICE));
        // Only POSE_VALID counts as tracking; this flag is passed to updateAnchors.
        boolean isTracking = devicePose.statusCode == TangoPoseData.POSE_VALID;
        // Arguments are evaluated left to right, so getAllPlanes runs before updatePlanes and
        // updateAnchors.
        return new Frame(cameraStateProvider.getGlDisplayCameraPoseAtTime(timestamp, 0),
                cameraStateProvider.getRotatedColorCameraIntrinsics(0), viewWidth, viewHeight,
                anchorManager.getAllPlanes(), anchorManager.updatePlanes(),
                anchorManager.updateAnchors(isTracking, false, -1), DummySessionValues.buildLightEstimate());
    }

    public Anchor addAnchor(Pose pose) throws NotTrackingException {
        // The anchor is stamped with the current uptime in seconds.
        return anchorManager.addAnchor(pose, now());
    }
}
