package com.google.atap.tangoservice;

/**
 * Stand-in for the Tango service's camera intrinsics: image size, focal lengths, principal point
 * and lens distortion.
 */
public class TangoCameraIntrinsics {

    public static final int TANGO_CAMERA_COLOR = 0;

    public int cameraId;
    public int calibrationType;
    public int width;
    public int height;
    public double fx;
    public double fy;
    public double cx;
    public double cy;
    public double[] distortion = new double[5];
}
