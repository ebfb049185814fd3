/*
 * Pairs a validity flag with the scene's pixel intensity; both are fixed by the package-private
 * constructor.
 */
package com.google.ar.core;

/**
 * How bright the camera's scene is.
 */
public class LightEstimate {

    private final boolean isValid;
    private final float pixelIntensity;

    LightEstimate(boolean isValid, float pixelIntensity) {
        this.isValid = isValid;
        this.pixelIntensity = pixelIntensity;
    }

    public boolean isValid() {
        return isValid;
    }

    public float getPixelIntensity() {
        return pixelIntensity;
    }
}
