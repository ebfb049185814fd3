/*
 * Keeps the requested display mode only in a field and talks to no device; setMode always returns
 * 0, and the constructor sets the inherited isSeeThroughSupported flag to false.
 */
package com.jalvolix.ar.wearable;

import android.content.Context;

public class VuzixM300Controller extends WearableDeviceController {
    /**
     * Starts at 0, so getMode returns 0 until setMode is called.
     */
    private int displayMode = 0;
    VuzixM300Controller(Context context, String modelName)
    {
        super(modelName);
        isSeeThroughSupported = false;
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
