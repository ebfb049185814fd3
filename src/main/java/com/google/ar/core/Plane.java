package com.google.ar.core;

import com.google.atap.tangoservice.experimental.TangoPlaneData;

/**
 * A horizontal plane found by the device, in GL world coordinates.
 */
public class Plane {

    public enum TrackingState {TRACKING, NOT_CURRENTLY_TRACKING, STOPPED_TRACKING}

    private final int internalPlaneId;
    private double timestampSec;
    private Plane subsumedBy;
    private Pose centerPose;
    private float extentX;
    private float extentZ;
    private TrackingState trackingState = TrackingState.TRACKING;

    /**
     * The id comes from the first data only; updates never change it.
     */
    Plane(TangoPlaneData planeData, Plane subsumedBy) {
        internalPlaneId = planeData.id;
        updatePlaneData(planeData, subsumedBy);
    }

    void updatePlaneData(TangoPlaneData planeData, Plane subsumedBy) {
        this.subsumedBy = subsumedBy;
        timestampSec = planeData.timestamp;
        float[] center = new float[3];
        // The centre moves from Tango's Z-up frame to GL's Y-up world. The identity rotation makes
        // every plane horizontal and its extents axis-aligned.
        Pose.GL_WORLD_T_START_OF_SERVICE.transformPoint(planeData.center, 0, center, 0);
        centerPose = new Pose(center, new float[] {0, 0, 0, 1});
        // Tango's X and Y lie on the floor; in GL they are X and -Z.
        extentX = planeData.extentX;
        // Extents are full widths; isPoseInExtents halves them.
        extentZ = planeData.extentY;
    }

    public Pose getCenterPose() {
        return centerPose;
    }

    /**
     * Whether a point of the plane's height lies within its extents.
     */
    public boolean isPoseInExtents(Pose pose) {
        // Height is ignored and the edges count as inside. With extentX 2 and extentZ 4, points up
        // to 1 m and 2 m from the centre pass.
        return Math.abs(pose.tx() - centerPose.tx()) <= extentX / 2
                && Math.abs(pose.tz() - centerPose.tz()) <= extentZ / 2;
    }

    double getTimestampSec() {
        return timestampSec;
    }

    public Plane getSubsumedBy() {
        return subsumedBy;
    }

    int getInternalPlaneId() {
        return internalPlaneId;
    }

    public TrackingState getTrackingState() {
        return trackingState;
    }

    void setTrackingState(TrackingState trackingState) {
        this.trackingState = trackingState;
    }
}
