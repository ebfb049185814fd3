package com.google.atap.tangoservice.experimental;

/**
 * Stand-in for the Tango service's plane: a horizontal rectangle in the start-of-service frame
 * (Z up), its centre and its size along X and Y.
 */
public class TangoPlaneData {

    public int id;
    // The id of the plane that took this one in, or -1.
    public int subsumedBy = -1;
    public double timestamp;
    public float[] center = {0, 0, 0};
    public float extentX;
    public float extentY;
}
