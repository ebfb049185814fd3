package com.google.atap.tangoservice;

/**
 * Stand-in for the Tango service's pose (a device, not rebuilt here): a translation and a rotation
 * quaternion (x, y, z, w) of a target frame in a base frame, with its status.
 */
public class TangoPoseData {

    public static final int COORDINATE_FRAME_START_OF_SERVICE = 2;
    public static final int COORDINATE_FRAME_DEVICE = 4;
    public static final int COORDINATE_FRAME_CAMERA_COLOR = 7;
    public static final int COORDINATE_FRAME_CAMERA_FISHEYE = 9;

    public static final int POSE_INITIALIZING = 0;
    public static final int POSE_VALID = 1;
    public static final int POSE_INVALID = 2;

    public int statusCode = POSE_INITIALIZING;
    public double timestamp;
    public double[] translation = {0, 0, 0};
    public double[] rotation = {0, 0, 0, 1};

    public float[] getTranslationAsFloats() {
        return new float[] {(float) translation[0], (float) translation[1], (float) translation[2]};
    }

    public float[] getRotationAsFloats() {
        return new float[] {(float) rotation[0], (float) rotation[1], (float) rotation[2], (float) rotation[3]};
    }
}
