/*
 * Checks anchor and plane bookkeeping, camera-state maths and pose composition against a fake
 * Tango whose pose status, device translation, colour-camera rotation and plane list each test
 * sets directly. The fake gives every pose query the same status; a query for the device frame
 * returns the camera rotation when the base frame is the colour camera and the device translation
 * otherwise, while other frame pairs get a pose with only the status. Plain JUnit runs these
 * classes on the JVM without Robolectric.
 */
package com.google.ar.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.google.atap.tangoservice.TangoCameraIntrinsics;
import com.google.atap.tangoservice.TangoCoordinateFramePair;
import com.google.atap.tangoservice.TangoPoseData;
import com.google.atap.tangoservice.experimental.TangoPlaneData;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class ArCoreRulesTest {

    /**
     * Sine and cosine of 45 degrees, so a quaternion with this as z and w is a quarter turn about
     * Z.
     */
    static final float SQRT_ONE_HALF = (float) Math.sqrt(0.5);

    /**
     * A Tango whose device pose, camera extrinsics, planes and intrinsics the test sets.
     */
    static class FakeTango implements ITango {
        int statusCode = TangoPoseData.POSE_VALID;
        double[] deviceTranslation = {0, 0, 0};
        /**
         * Rotation in x, y, z, w order; the default is a half turn about X.
         */
        double[] colorTDeviceRotation = {1, 0, 0, 0};
        List<TangoPlaneData> planes = new ArrayList<TangoPlaneData>();

        @Override
        public TangoPoseData getPoseAtTime(double timestamp, TangoCoordinateFramePair framePair) {
            TangoPoseData pose = new TangoPoseData();
            pose.statusCode = statusCode;
            if (framePair.targetFrame == TangoPoseData.COORDINATE_FRAME_DEVICE) {
                if (framePair.baseFrame == TangoPoseData.COORDINATE_FRAME_CAMERA_COLOR) {
                    pose.rotation = colorTDeviceRotation;
                } else {
                    pose.translation = deviceTranslation;
                }
            }
            return pose;
        }

        @Override
        public List<TangoPlaneData> getPlanes() {
            return planes;
        }

        @Override
        public TangoCameraIntrinsics getCameraIntrinsics(int cameraId) {
            TangoCameraIntrinsics intrinsics = new TangoCameraIntrinsics();
            // Fixed 640 by 480 intrinsics with unequal focal lengths, so a display rotation that
            // swaps axes shows in the results.
            intrinsics.width = 640;
            intrinsics.height = 480;
            intrinsics.fx = 500;
            intrinsics.fy = 400;
            intrinsics.cx = 300;
            intrinsics.cy = 200;
            return intrinsics;
        }
    }

    /**
     * A 2 by 2 plane; subsumedBy -1 marks it as not absorbed by another plane.
     */
    static TangoPlaneData plane(int id, int subsumedBy, double timestamp) {
        TangoPlaneData data = new TangoPlaneData();
        data.id = id;
        data.subsumedBy = subsumedBy;
        data.timestamp = timestamp;
        data.extentX = 2;
        data.extentY = 2;
        return data;
    }

    @Test
    public void anchorsFollowTrackingLossRelocalizationAndDevicePoseCorrections() throws Exception {
        FakeTango tango = new FakeTango();
        AnchorManager manager = new AnchorManager();
        manager.setTango(tango);
        // In these calls the first flag is tracking and the second localization; -1 gives no
        // correction time.
        manager.updateAnchors(true, false, -1);

        Anchor unlocalized = manager.addAnchor(Pose.IDENTITY, 1.0);
        // Losing tracking while unlocalized stops the anchor for good and removes it; the update
        // returns the anchors it changed.
        assertEquals(Arrays.asList(unlocalized), manager.updateAnchors(false, false, -1));
        assertEquals(Anchor.TrackingState.STOPPED_TRACKING, unlocalized.getTrackingState());
        assertTrue(manager.getAllAnchors().isEmpty());

        manager.updateAnchors(true, true, -1);
        // Placed 2 m along -Z at time 2.0 after localization.
        Anchor localized = manager.addAnchor(Pose.makeTranslation(0, 0, -2), 2.0);
        // Losing tracking while localized only pauses the anchor and keeps it in the list.
        manager.updateAnchors(false, true, -1);
        assertEquals(Anchor.TrackingState.NOT_CURRENTLY_TRACKING, localized.getTrackingState());
        assertEquals(Arrays.asList(localized), manager.getAllAnchors());
        manager.updateAnchors(true, false, -1);
        // Regaining tracking with localization resumes the anchor and reports it.
        assertEquals(Arrays.asList(localized), manager.updateAnchors(true, true, -1));
        assertEquals(Anchor.TrackingState.TRACKING, localized.getTrackingState());

        // The device's place when the anchor was set is corrected 1 m along X: the anchor moves with it.
        tango.deviceTranslation = new double[] {1, 0, 0};
        // The update is given 2.0, the anchor's creation time; afterwards x has gone from 0 to 1
        // and z is still -2.
        assertEquals(Arrays.asList(localized), manager.updateAnchors(true, true, 2.0));
        assertEquals(1f, localized.getPose().tx(), 1e-5f);
        assertEquals(-2f, localized.getPose().tz(), 1e-5f);

        // An invalid pose status makes placing an anchor throw NotTrackingException.
        tango.statusCode = TangoPoseData.POSE_INVALID;
        try {
            manager.addAnchor(Pose.IDENTITY, 3.0);
            fail("placed while not tracking");
        } catch (com.google.ar.core.exceptions.NotTrackingException expected) {
        }
    }

    @Test
    public void subsumedPlanesStopAndDisablingStopsEachPlaneOnce() {
        FakeTango tango = new FakeTango();
        // Two planes, neither subsumed, both reported by the first update.
        tango.planes.add(plane(1, -1, 1));
        tango.planes.add(plane(2, -1, 1));
        AnchorManager manager = new AnchorManager();
        manager.setTango(tango);
        assertEquals(2, manager.updatePlanes().size());
        Plane second = manager.getAllPlanes().get(1);

        // Plane 2 now reports being subsumed by plane 1, with a newer timestamp.
        tango.planes.set(1, plane(2, 1, 2));
        manager.testForcePlaneUpdate();
        List<Plane> changed = manager.updatePlanes();
        assertTrue(changed.contains(second));
        assertEquals(Plane.TrackingState.STOPPED_TRACKING, second.getTrackingState());
        // The subsumed plane is stopped, reported as changed and dropped from the list.
        assertEquals(1, manager.getAllPlanes().size());
        Plane first = manager.getAllPlanes().get(0);

        // Disabling plane finding stops the remaining plane and reports it once; after another
        // forced refresh nothing is left to report.
        manager.configurePlaneUpdates(Config.PlaneFindingMode.DISABLED);
        assertEquals(Arrays.asList(first), manager.updatePlanes());
        assertEquals(Plane.TrackingState.STOPPED_TRACKING, first.getTrackingState());
        manager.testForcePlaneUpdate();
        assertTrue(manager.updatePlanes().isEmpty());
    }

    @Test
    public void cameraRotationIsQuantizedTiltIsRefusedAndIntrinsicsTurnWithTheDisplay() {
        FakeTango tango = new FakeTango();
        // The colour camera, turned 10 degrees about Z: quantized away.
        Pose tilted = Pose.makeRotation(1, 0, 0, 0).compose(Pose.makeRotation(0, 0, (float) Math.sin(0.087), (float) Math.cos(0.087)));
        tango.colorTDeviceRotation = new double[] {tilted.qx(), tilted.qy(), tilted.qz(), tilted.qw()};
        CameraStateProvider provider = new CameraStateProvider(tango);
        // The X axis comes back as (1, 0), so the 10-degree turn was rounded away.
        float[] xAxis = provider.getGlColorCameraTGlDisplayCamera(0).getXAxis();
        assertEquals(1f, xAxis[0], 1e-5f);
        assertEquals(0f, xAxis[1], 1e-5f);

        // Display rotation 1 swaps the sides and focal lengths: 640 by 480 with fx 500 and fy 400
        // becomes 480 by 640 with fx 400 and fy 500, while rotation 0 keeps width 640.
        TangoCameraIntrinsics rotated = provider.getRotatedColorCameraIntrinsics(1);
        assertEquals(480, rotated.width);
        assertEquals(640, rotated.height);
        assertEquals(400, rotated.fx, 0.01);
        assertEquals(500, rotated.fy, 0.01);
        assertEquals(640, provider.getRotatedColorCameraIntrinsics(0).width);

        // A 135-degree turn about X, 45 degrees off the default half turn, which the constructor
        // rejects with a message naming X/Y rotation.
        tango.colorTDeviceRotation = new double[] {0.9238795, 0, 0, 0.3826834};
        try {
            new CameraStateProvider(tango);
            fail("a tilted camera was quantized");
        } catch (RuntimeException expected) {
            assertTrue(expected.getMessage().contains("non-trivial X/Y rotation"));
        }
    }

    @Test
    public void poseComposeAppliesTheRightFirstAndInverseUndoesIt() {
        Pose turn = Pose.makeRotation(0, 0, SQRT_ONE_HALF, SQRT_ONE_HALF);
        float[] point = new float[3];
        // compose applies the right pose first: the origin moves to (1, 0, 0), then the quarter
        // turn takes it to (0, 1, 0).
        turn.compose(Pose.makeTranslation(1, 0, 0)).transformPoint(new float[] {0, 0, 0}, 0, point, 0);
        assertArrayEquals(new float[] {0, 1, 0}, point);

        Pose pose = new Pose(new float[] {1, 2, 3}, new float[] {0.5f, 0.5f, 0.5f, 0.5f});
        // A pose composed with its inverse leaves the point where it was.
        pose.compose(pose.inverse()).transformPoint(new float[] {4, 5, 6}, 0, point, 0);
        assertArrayEquals(new float[] {4, 5, 6}, point);

        // The start-of-service-to-GL pose takes +Z to +Y.
        Pose.GL_WORLD_T_START_OF_SERVICE.transformPoint(new float[] {0, 0, 1}, 0, point, 0);
        assertArrayEquals(new float[] {0, 1, 0}, point);
    }

    /**
     * Compares each element of expected with the same index in actual, within 1e-5, over the
     * length of expected.
     */
    static void assertArrayEquals(float[] expected, float[] actual) {
        for (int i = 0; i < expected.length; i++) {
            assertEquals(expected[i], actual[i], 1e-5f);
        }
    }
}
