/*
 * Holds one snapshot that Session.update builds; the getters hand back the values and collections
 * exactly as given. hitTest scales a view point to camera-image pixels and turns it into a ray in
 * the GL camera frame using the intrinsics. It then rotates the ray into the world and intersects
 * it with the height of each tracked plane, keeping the nearest hit that lies inside that plane's
 * extents.
 */
package com.google.ar.core;

import com.google.atap.tangoservice.TangoCameraIntrinsics;

import java.util.ArrayList;
import java.util.Collection;

/**
 * What the session saw at one update: the display camera's pose, what changed, the light and a
 * hit test of the screen against the tracked planes.
 */
public class Frame {

    static final ArrayList<Anchor> ANCHORS_EMPTY_LIST = new ArrayList<Anchor>();
    static final ArrayList<Plane> PLANES_EMPTY_LIST = new ArrayList<Plane>();

    private final StatefulPose cameraPose;
    private final TangoCameraIntrinsics intrinsics;
    private final int viewWidth;
    private final int viewHeight;
    private final Collection<Plane> allPlanes;
    private final Collection<Plane> updatedPlanes;
    private final Collection<Anchor> updatedAnchors;
    private final LightEstimate lightEstimate;

    Frame(StatefulPose cameraPose, TangoCameraIntrinsics intrinsics, int viewWidth, int viewHeight,
          Collection<Plane> allPlanes, Collection<Plane> updatedPlanes, Collection<Anchor> updatedAnchors,
          LightEstimate lightEstimate) {
        this.cameraPose = cameraPose;
        this.intrinsics = intrinsics;
        this.viewWidth = viewWidth;
        this.viewHeight = viewHeight;
        this.allPlanes = allPlanes;
        this.updatedPlanes = updatedPlanes;
        this.updatedAnchors = updatedAnchors;
        this.lightEstimate = lightEstimate;
    }

    public boolean isTracking() {
        // Tracking means the camera pose was read with Tango's POSE_VALID status.
        return cameraPose.state.isValid();
    }

    public Pose getPose() {
        return cameraPose.pose;
    }

    public Collection<Plane> getUpdatedPlanes() {
        return updatedPlanes;
    }

    public Collection<Anchor> getUpdatedAnchors() {
        return updatedAnchors;
    }

    public LightEstimate getLightEstimate() {
        return lightEstimate;
    }

    /**
     * Casts the ray through screen point (x, y) and returns the nearest place where it meets a
     * tracked plane, or null.
     */
    public Pose hitTest(float x, float y) {
        // A zero size means the display geometry was never set, so no pixel mapping is possible.
        if (!isTracking() || viewWidth == 0 || viewHeight == 0) {
            return null;
        }
        // Example: x = 540 on a 1080 px view with a 1920 px wide camera image gives u = 960.
        float u = x * intrinsics.width / viewWidth;
        float v = y * intrinsics.height / viewHeight;
        // GL camera: X right, Y up, looking along -Z.
        float[] ray = {(float) ((u - intrinsics.cx) / intrinsics.fx), (float) (-(v - intrinsics.cy) / intrinsics.fy), -1};
        float[] direction = new float[3];
        Pose camera = cameraPose.pose;
        // Only the rotation is applied, since this is a direction. It is not normalised, so the
        // distance below is a ray parameter, not metres.
        camera.rotateVector(ray, 0, direction, 0);

        Pose nearest = null;
        float nearestDistance = Float.MAX_VALUE;
        for (Plane plane : allPlanes) {
            // A ray with no vertical component never meets a horizontal plane, so it is skipped.
            if (plane.getTrackingState() != Plane.TrackingState.TRACKING || direction[1] == 0) {
                continue;
            }
            // Solves camera.y + t·dir.y = plane.y. Example: camera at y = 1.5, plane at 0 and
            // dir.y = -0.5 give t = 3.
            float distance = (plane.getCenterPose().ty() - camera.ty()) / direction[1];
            // A positive t keeps only hits in front of the camera.
            if (distance > 0 && distance < nearestDistance) {
                Pose hit = Pose.makeTranslation(camera.tx() + distance * direction[0],
                        plane.getCenterPose().ty(), camera.tz() + distance * direction[2]);
                if (plane.isPoseInExtents(hit)) {
                    nearest = hit;
                    nearestDistance = distance;
                }
            }
        }
        return nearest;
    }
}
