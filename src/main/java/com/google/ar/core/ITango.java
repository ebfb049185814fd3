/*
 * Limits the AR session's access to the Tango service to three reads: the pose between two frames
 * at a time, the detected planes and a camera's intrinsics.
 */
package com.google.ar.core;

import com.google.atap.tangoservice.TangoCameraIntrinsics;
import com.google.atap.tangoservice.TangoCoordinateFramePair;
import com.google.atap.tangoservice.TangoPoseData;
import com.google.atap.tangoservice.experimental.TangoPlaneData;

import java.util.List;

/**
 * What the session reads from the Tango service.
 */
interface ITango {
    TangoPoseData getPoseAtTime(double timestamp, TangoCoordinateFramePair framePair);

    List<TangoPlaneData> getPlanes();

    TangoCameraIntrinsics getCameraIntrinsics(int cameraId);
}
