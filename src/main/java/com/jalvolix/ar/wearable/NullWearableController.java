/*
 * Keeps a requested display mode only in a field and talks to no device; setMode always returns 0,
 * and getMode gives the last mode set, or 0 before any call.
 */
package com.jalvolix.ar.wearable;

import android.content.Context;

public class NullWearableController extends WearableDeviceController {
    private int displayMode = 0;

    NullWearableController(Context context, String modelName)
    {
        super(modelName);
    }

    @Override
    public int setMode(int displayMode, boolean toast) {
        this.displayMode = displayMode;
        return 0;
    }

    @Override
    public int getMode() {
        return this.displayMode;
    }
}
