/*
 * Forwards every call to a single Tango instance created from the given context. connect and
 * disconnect are not part of ITango; Session calls them from resume and pause. The three reads go
 * through the interface, which is the type the camera-state provider and anchor manager receive.
 */
package com.google.ar.core;

import android.content.Context;

import com.google.atap.tangoservice.Tango;
import com.google.atap.tangoservice.TangoCameraIntrinsics;
import com.google.atap.tangoservice.TangoCoordinateFramePair;
import com.google.atap.tangoservice.TangoPoseData;
import com.google.atap.tangoservice.experimental.TangoPlaneData;

import java.util.List;

/**
 * The session's way to the Tango service.
 */
class TangoWrapper implements ITango {

    private final Tango tango;

    TangoWrapper(Context context) {
        tango = new Tango(context);
    }

    void connect() {
        tango.connect();
    }

    void disconnect() {
        tango.disconnect();
    }

    @Override
    public TangoPoseData getPoseAtTime(double timestamp, TangoCoordinateFramePair framePair) {
        return tango.getPoseAtTime(timestamp, framePair);
    }

    @Override
    public List<TangoPlaneData> getPlanes() {
        return tango.getPlanes();
    }

    @Override
    public TangoCameraIntrinsics getCameraIntrinsics(int cameraId) {
        return tango.getCameraIntrinsics(cameraId);
    }
}
