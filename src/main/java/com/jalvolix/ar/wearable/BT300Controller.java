/*
 * Passes display-mode requests to the btcontrol DisplayControl built from the given Context, and
 * remembers the last requested mode so getMode reads the field instead of asking the device.
 */
package com.jalvolix.ar.wearable;

import android.content.Context;

import com.epson.moverio.btcontrol.DisplayControl;

public class BT300Controller extends WearableDeviceController {
    private int displayMode = 0;
    private DisplayControl displayControl;
    BT300Controller(Context context, String modelName)
    {
        super(modelName);
        displayControl = new DisplayControl(context);
        isSeeThroughSupported = true;
    }

    @Override
    public int setMode(int displayMode, boolean toast) {
        this.displayMode = displayMode;
        // The field is stored before this call, so getMode returns the requested mode whatever
        // code DisplayControl returns.
        return displayControl.setMode(displayMode, toast);
    }

    @Override
    public int getMode() {
        return this.displayMode;
    }
}
