package com.google.ar.core;

/**
 * A place fixed in the world. It keeps its place relative to the device pose at placement, so a
 * corrected device pose moves it.
 */
public class Anchor {

    public enum TrackingState {TRACKING, NOT_CURRENTLY_TRACKING, STOPPED_TRACKING}

    private final Pose deviceTAnchor;
    private final double timestampWhenPlaced;
    private Pose worldTAnchor;
    private TrackingState trackingState = TrackingState.TRACKING;

    Anchor(Pose worldTAnchor, Pose glWorldTDevice, double timestamp) {
        this.worldTAnchor = worldTAnchor;
        // The anchor in the device's frame at placement: the inverse of the device pose, composed
        // with the anchor's world pose.
        this.deviceTAnchor = glWorldTDevice.inverse().compose(worldTAnchor);
        this.timestampWhenPlaced = timestamp;
    }

    public Pose getPose() {
        return worldTAnchor;
    }

    public TrackingState getTrackingState() {
        return trackingState;
    }

    void setTrackingState(TrackingState trackingState) {
        this.trackingState = trackingState;
    }

    double getTimestampWhenPlaced() {
        return timestampWhenPlaced;
    }

    void updateDevicePoseWhenPlaced(Pose glWorldTDevice) {
        // Reapplies the stored offset to a corrected device pose, so the anchor moves with the
        // correction.
        worldTAnchor = glWorldTDevice.compose(deviceTAnchor);
    }
}
