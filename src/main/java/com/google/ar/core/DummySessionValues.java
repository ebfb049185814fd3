package com.google.ar.core;

import android.os.SystemClock;

/**
 * Placeholder session values, such as a light estimate that varies slowly over time.
 */
class DummySessionValues {
  static LightEstimate buildLightEstimate() {
    double time = SystemClock.elapsedRealtime() * 0.001;
    // The intensity swings between 0.25 and 1.0, one full cycle about every 18.8 seconds.
    float pixelIntensity = (float)(0.625 + 0.375 * Math.cos(time / 3.0));
    return new LightEstimate(true, pixelIntensity);
  }
}
