/*
 * Tracks anchors and planes against an ITango service and turns each update into a list of the
 * objects that changed. addAnchor stores the device pose at placement time with each anchor.
 * updateAnchors re-queries those poses when the device pose history changes, and moves anchors
 * between TRACKING, NOT_CURRENTLY_TRACKING and STOPPED_TRACKING when tracking is lost or
 * relocalization happens. updatePlanes polls the service for planes at most once per interval and
 * creates, updates or drops Plane objects keyed by service id. configurePlaneUpdates can schedule
 * a one-time teardown of all planes, and every method except testForcePlaneUpdate locks the
 * instance.
 */
package com.google.ar.core;

import com.google.ar.core.exceptions.NotTrackingException;
import com.google.ar.core.exceptions.SessionPausedException;
import com.google.atap.tangoservice.TangoCoordinateFramePair;
import com.google.atap.tangoservice.TangoPoseData;
import com.google.atap.tangoservice.experimental.TangoPlaneData;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Utility class to manage anchors and planes.
 */
class AnchorManager {
    /**
     * Minimum gap between two plane queries; calls at 1000 ms and 1050 ms query only once, and the
     * next query waits until 1100 ms or later.
     */
    private static final int PLANE_UPDATE_DURATION_MS = 100;
    /**
     * Pose of the device relative to start of service, used both when placing and when refreshing
     * anchors.
     */
    private static final TangoCoordinateFramePair SOS_T_DEVICE = new TangoCoordinateFramePair(
            TangoPoseData.COORDINATE_FRAME_START_OF_SERVICE, TangoPoseData.COORDINATE_FRAME_DEVICE);
    /**
     * Null until setTango is called; while null, addAnchor throws SessionPausedException and both
     * update methods skip service queries.
     */
    private ITango tango;
    private final ArrayList<Plane> planes;
    /**
     * Service plane id to Plane, kept in step with planes so entries are added and removed
     * together.
     */
    private final Map<Integer, Plane> planeMap;
    private long lastPlaneUpdatedTimeMs;
    /**
     * Result of the previous plane query. Because it starts null, a null result marks planes
     * not-tracking only on the first null poll after a non-null one.
     */
    private List<TangoPlaneData> lastTangoPlaneDataList;
    private final ArrayList<Anchor> anchors;
    /**
     * Anchors added while not relocalized; losing tracking before the next relocalization removes
     * them for good.
     */
    private final ArrayList<Anchor> anchorsNotLocalizedSinceReset;
    /**
     * Last flags passed to updateAnchors, compared against the new flags to detect transitions.
     */
    private boolean isRelocalized;
    private boolean isTracking;
    private PlanesEnabledState planesEnabledState;

    public AnchorManager() {
        this.planes = new ArrayList<>();
        this.planeMap = new HashMap<>();
        this.lastPlaneUpdatedTimeMs = 0L;
        this.lastTangoPlaneDataList = null;
        this.anchors = new ArrayList<>();
        this.anchorsNotLocalizedSinceReset = new ArrayList<>();
        this.isRelocalized = false;
        this.isTracking = false;
        this.planesEnabledState = PlanesEnabledState.ENABLED;
    }

    synchronized void setTango(ITango tango) {
        this.tango = tango;
    }

    /**
     * Returns the internal list itself, so callers see later changes and iterate it outside the
     * lock.
     */
    synchronized ArrayList<Anchor> getAllAnchors() {
        return this.anchors;
    }

    synchronized ArrayList<Plane> getAllPlanes() {
        return this.planes;
    }

    /**
     * Marks every given anchor STOPPED_TRACKING, including ones that were not in the managed list.
     */
    synchronized void removeAnchors(Collection<Anchor> anchors) {
        this.anchors.removeAll(anchors);
        Iterator<Anchor> iterator = anchors.iterator();

        while(iterator.hasNext()) {
            Anchor anchor = iterator.next();
            anchor.setTrackingState(Anchor.TrackingState.STOPPED_TRACKING);
        }

    }

    /**
     * Throws SessionPausedException without a service and NotTrackingException when the device
     * pose at atTimestamp is invalid. Otherwise the device pose is kept with the anchor so
     * updateAnchors can correct it later.
     */
    synchronized Anchor addAnchor(Pose worldTAnchor, double atTimestamp) throws NotTrackingException {
        if (this.tango == null) {
            throw new SessionPausedException();
        } else {
            TangoPoseData deviceTangoPose = this.tango.getPoseAtTime(atTimestamp, SOS_T_DEVICE);
            if (deviceTangoPose.statusCode != TangoPoseData.POSE_VALID) {
                throw new NotTrackingException();
            } else {
                Pose sosTDevice = new Pose(deviceTangoPose.getTranslationAsFloats(), deviceTangoPose.getRotationAsFloats());
                // Converts the start-of-service device pose into GL world space by composing the
                // fixed world transform in front of it.
                Pose glWorldTDevice = Pose.GL_WORLD_T_START_OF_SERVICE.compose(sosTDevice);
                Anchor anchor = new Anchor(worldTAnchor, glWorldTDevice, atTimestamp);
                this.anchors.add(anchor);
                // Remembered so the anchor can be discarded if tracking is lost before
                // relocalization confirms it.
                if (!this.isRelocalized) {
                    this.anchorsNotLocalizedSinceReset.add(anchor);
                }

                return anchor;
            }
        }
    }

    /**
     * Returns only anchors whose pose or tracking state changed. A negative oldestChangedTimestamp
     * means no pose history changed, and the stored flags are overwritten before branching so
     * transitions are measured against the previous call.
     */
    synchronized ArrayList<Anchor> updateAnchors(boolean isTracking, boolean isRelocalized, double oldestChangedTimestamp) {
        boolean didUpdateDevicePose = this.tango != null && oldestChangedTimestamp >= 0.0;
        boolean didRelocalize = !this.isRelocalized && isRelocalized;
        boolean didLoseTracking = this.isTracking && !isTracking;
        this.isRelocalized = isRelocalized;
        this.isTracking = isTracking;
        ArrayList<Anchor> updatedAnchors;
        // Shared empty list returned when nothing happened; callers must not modify it.
        if (!didUpdateDevicePose && !didLoseTracking && !didRelocalize) {
            updatedAnchors = Frame.ANCHORS_EMPTY_LIST;
        } else {
            updatedAnchors = new ArrayList<>();
            if (didUpdateDevicePose) {
                // Re-query the device pose of every anchor placed at or after the oldest changed timestamp.
                for (Anchor anchor : this.anchors) {
                    // Anchors placed before the changed window keep their stored device pose.
                    if (anchor.getTimestampWhenPlaced() < oldestChangedTimestamp) {
                        continue;
                    }

                    TangoPoseData old = this.tango.getPoseAtTime(anchor.getTimestampWhenPlaced(), SOS_T_DEVICE);
                    // Only a valid pose is used, matching the check in addAnchor.
                    if (old.statusCode == TangoPoseData.POSE_VALID) {
                        Pose sosTDevice = new Pose(old.getTranslationAsFloats(), old.getRotationAsFloats());
                        Pose glWorldTDevice = Pose.GL_WORLD_T_START_OF_SERVICE.compose(sosTDevice);
                        anchor.updateDevicePoseWhenPlaced(glWorldTDevice);
                        updatedAnchors.add(anchor);
                    } else if (anchor.getTrackingState() == Anchor.TrackingState.TRACKING) {
                        anchor.setTrackingState(Anchor.TrackingState.NOT_CURRENTLY_TRACKING);
                        updatedAnchors.add(anchor);
                    }
                }
            }

            Iterator<Anchor> iterator;
            Anchor anchor;
            if (didLoseTracking) {
                // For anchors A (added before relocalization) and B, A is removed and set
                // STOPPED_TRACKING while B becomes NOT_CURRENTLY_TRACKING. The contains checks
                // keep each anchor once even if the pose pass already added it.
                this.anchors.removeAll(this.anchorsNotLocalizedSinceReset);
                iterator = this.anchorsNotLocalizedSinceReset.iterator();

                while(iterator.hasNext()) {
                    anchor = iterator.next();
                    anchor.setTrackingState(Anchor.TrackingState.STOPPED_TRACKING);
                    if (!updatedAnchors.contains(anchor)) {
                        updatedAnchors.add(anchor);
                    }
                }

                this.anchorsNotLocalizedSinceReset.clear();
                iterator = this.anchors.iterator();

                while(iterator.hasNext()) {
                    anchor = iterator.next();
                    if (anchor.getTrackingState() != Anchor.TrackingState.NOT_CURRENTLY_TRACKING) {
                        anchor.setTrackingState(Anchor.TrackingState.NOT_CURRENTLY_TRACKING);
                        if (!updatedAnchors.contains(anchor)) {
                            updatedAnchors.add(anchor);
                        }
                    }
                }
            } else if (didRelocalize) {
                // Relocalization confirms pending anchors, so none of them face removal any more,
                // and every anchor is set TRACKING again.
                this.anchorsNotLocalizedSinceReset.clear();
                iterator = this.anchors.iterator();

                while(iterator.hasNext()) {
                    anchor = iterator.next();
                    if (anchor.getTrackingState() != Anchor.TrackingState.TRACKING) {
                        anchor.setTrackingState(Anchor.TrackingState.TRACKING);
                        if (!updatedAnchors.contains(anchor)) {
                            updatedAnchors.add(anchor);
                        }
                    }
                }
            }
        }

        return updatedAnchors;
    }

    /**
     * DISABLED only schedules the teardown for the next updatePlanes call; any other mode value
     * leaves the state unchanged.
     */
    synchronized void configurePlaneUpdates(Config.PlaneFindingMode planeFindingMode) {
        switch(planeFindingMode) {
            case DISABLED:
                this.planesEnabledState = PlanesEnabledState.DISABLED_PENDING_UPDATE;
                break;
            case HORIZONTAL:
                this.planesEnabledState = PlanesEnabledState.ENABLED;
        }

    }

    /**
     * Returns planes that changed since the last call; when planes are fully disabled it returns
     * the shared empty list.
     */
    synchronized ArrayList<Plane> updatePlanes() {
        ArrayList<Plane> newOrUpdated;
        if (this.planesEnabledState == PlanesEnabledState.DISABLED) {
            newOrUpdated = Frame.PLANES_EMPTY_LIST;
        } else if (this.planesEnabledState == PlanesEnabledState.DISABLED_PENDING_UPDATE) {
            // The teardown runs once: every plane is reported STOPPED_TRACKING and forgotten, and
            // later calls return the empty list.
            this.planesEnabledState = PlanesEnabledState.DISABLED;
            Iterator<Plane> i = this.planes.iterator();

            while(i.hasNext()) {
                Plane tmp = i.next();
                tmp.setTrackingState(Plane.TrackingState.STOPPED_TRACKING);
            }

            // Copied before clearing so the returned list still holds the stopped planes.
            newOrUpdated = new ArrayList<>(this.planes);
            this.planes.clear();
            this.planeMap.clear();
        } else {
            newOrUpdated = new ArrayList<>();
            long now = System.currentTimeMillis();
            // lastPlaneUpdatedTimeMs starts at 0, so the first call with a service always queries.
            if (now - this.lastPlaneUpdatedTimeMs >= PLANE_UPDATE_DURATION_MS && this.tango != null) {
                this.lastPlaneUpdatedTimeMs = now;
                List<TangoPlaneData> tangoPlaneDataList = this.tango.getPlanes();
                if (tangoPlaneDataList == null) {
                    if (this.lastTangoPlaneDataList != null) {
                        Iterator<Plane> iterator = this.planes.iterator();

                        while(iterator.hasNext()) {
                            Plane plane = iterator.next();
                            plane.setTrackingState(Plane.TrackingState.NOT_CURRENTLY_TRACKING);
                        }

                        newOrUpdated.addAll(this.planes);
                    }
                } else {
                    Set<Plane> currentPlaneSet = new HashSet<>();

                    for (TangoPlaneData planeData : tangoPlaneDataList) {
                        int subsumedById = planeData.subsumedBy;
                        // The subsuming plane is found only among planes already known; an unknown
                        // or negative id gives null.
                        Plane subsuming = this.planeMap.get(subsumedById);
                        Plane plane = this.planeMap.get(planeData.id);
                        if (plane == null) {
                            // Planes already subsumed when first seen are never created or
                            // reported.
                            if (planeData.subsumedBy < 0) {
                                plane = new Plane(planeData, subsuming);
                                this.planeMap.put(planeData.id, plane);
                                newOrUpdated.add(plane);
                                this.planes.add(plane);
                            }
                        } else if (planeData.timestamp > plane.getTimestampSec()) {
                            plane.updatePlaneData(planeData, subsuming);
                            newOrUpdated.add(plane);
                        }

                        // Only unsubsumed planes count as current, so subsumed planes are stopped
                        // and removed by the loop below.
                        if (plane != null && plane.getSubsumedBy() == null) {
                            currentPlaneSet.add(plane);
                        }
                    }

                    // Planes no longer reported (or now subsumed) stop tracking.
                    Iterator<Plane> iterator = this.planes.iterator();

                    while(iterator.hasNext()) {
                        Plane plane = iterator.next();
                        if (!currentPlaneSet.contains(plane)) {
                            plane.setTrackingState(Plane.TrackingState.STOPPED_TRACKING);
                            newOrUpdated.add(plane);
                            iterator.remove();
                            this.planeMap.remove(plane.getInternalPlaneId());
                        }
                    }
                }

                // Stored even when null, so the next null poll does not report the planes again.
                this.lastTangoPlaneDataList = tangoPlaneDataList;
            }
        }

        return newOrUpdated;
    }

    /**
     * Clears the throttle so the next updatePlanes call queries the service; this method does not
     * take the lock.
     */
    void testForcePlaneUpdate() {
        this.lastPlaneUpdatedTimeMs = 0L;
    }

    /**
     * DISABLED_PENDING_UPDATE lasts for exactly one updatePlanes call, which then moves it to
     * DISABLED.
     */
    private enum PlanesEnabledState {
        DISABLED,
        DISABLED_PENDING_UPDATE,
        ENABLED
    }
}
