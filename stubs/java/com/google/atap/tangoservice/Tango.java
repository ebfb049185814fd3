package com.google.atap.tangoservice;

import android.content.Context;
import android.os.SystemClock;

import com.google.atap.tangoservice.experimental.TangoPlaneData;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the Tango service (a device, not rebuilt here): a phone held still, upright, 1.4 m
 * above one horizontal floor plane, its back camera looking level along the start-of-service +Y.
 * Poses are valid while connected.
 */
public class Tango {

    static final double SQRT_ONE_HALF = Math.sqrt(0.5);
    static final double DEVICE_HEIGHT = 1.4;

    private boolean connected = false;

    public Tango(Context context) {
    }

    public void connect() {
        connected = true;
    }

    public void disconnect() {
        connected = false;
    }

    public TangoPoseData getPoseAtTime(double timestamp, TangoCoordinateFramePair framePair) {
        TangoPoseData pose = new TangoPoseData();
        // The timestamp is only copied, so every time gets the same pose, where the real service
        // gives the pose tracked at that time.
        pose.timestamp = timestamp;
        pose.statusCode = connected ? TangoPoseData.POSE_VALID : TangoPoseData.POSE_INVALID;
        int base = framePair.baseFrame;
        int target = framePair.targetFrame;
        if (base == TangoPoseData.COORDINATE_FRAME_START_OF_SERVICE) {
            pose.translation = new double[] {0, 0, DEVICE_HEIGHT};
            if (target == TangoPoseData.COORDINATE_FRAME_DEVICE) {
                // Device Y (up the screen) is the world's Z, the device's Z points back at the user.
                pose.rotation = new double[] {SQRT_ONE_HALF, 0, 0, SQRT_ONE_HALF};
            } else {
                // A camera frame: X right, Y down, Z along the view.
                pose.rotation = new double[] {-SQRT_ONE_HALF, 0, 0, SQRT_ONE_HALF};
            }
        } else if (base == TangoPoseData.COORDINATE_FRAME_CAMERA_COLOR && target == TangoPoseData.COORDINATE_FRAME_DEVICE) {
            pose.rotation = new double[] {1, 0, 0, 0};
        }
        return pose;
    }

    public TangoCameraIntrinsics getCameraIntrinsics(int cameraId) {
        TangoCameraIntrinsics intrinsics = new TangoCameraIntrinsics();
        intrinsics.cameraId = cameraId;
        // Fixed values, where the real service reports the device camera's own calibration.
        intrinsics.width = 640;
        intrinsics.height = 480;
        intrinsics.fx = 500;
        intrinsics.fy = 500;
        intrinsics.cx = 320;
        intrinsics.cy = 240;
        return intrinsics;
    }

    /**
     * The floor: 6 m by 6 m, centred 2 m in front of the device.
     */
    public List<TangoPlaneData> getPlanes() {
        if (!connected) {
            return null;
        }
        TangoPlaneData floor = new TangoPlaneData();
        floor.id = 1;
        floor.timestamp = SystemClock.uptimeMillis() / 1000.0;
        floor.center = new float[] {0, 2, 0};
        floor.extentX = 6;
        floor.extentY = 6;
        List<TangoPlaneData> planes = new ArrayList<TangoPlaneData>();
        planes.add(floor);
        return planes;
    }
}
