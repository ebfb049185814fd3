/*
 * create chooses the controller by exact match on Build.MODEL: four model strings map to three
 * device controllers. Any other model, including a null one, gets the fallback controller.
 */
package com.jalvolix.ar.wearable;

import android.content.Context;
import android.os.Build;

/**
 * Display control of a wearable device; create() picks the controller for the device the app runs
 * on.
 */
public abstract class WearableDeviceController {

    protected final String modelName;
    /**
     * Stays false unless a subclass sets it.
     */
    protected boolean isSeeThroughSupported = false;

    /**
     * Package-private, so every subclass has to live in this package.
     */
    WearableDeviceController(String modelName) {
        this.modelName = modelName;
    }

    public static WearableDeviceController create(Context context) {
        String model = Build.MODEL;
        if ("EMBT2".equals(model)) {
            return new BT200Controller(context, model);
        } else if ("EMBT3C".equals(model) || "EMBT3S".equals(model)) {
            return new BT300Controller(context, model);
        } else if ("M300".equals(model)) {
            return new VuzixM300Controller(context, model);
        }
        return new NullWearableController(context, model);
    }

    public abstract int setMode(int displayMode, boolean toast);

    public abstract int getMode();
}
