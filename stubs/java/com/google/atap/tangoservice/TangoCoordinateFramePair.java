package com.google.atap.tangoservice;

/**
 * Stand-in for the Tango service's frame pair: the pose of targetFrame in baseFrame.
 */
public class TangoCoordinateFramePair {

    public int baseFrame;
    public int targetFrame;

    public TangoCoordinateFramePair(int baseFrame, int targetFrame) {
        this.baseFrame = baseFrame;
        this.targetFrame = targetFrame;
    }
}
