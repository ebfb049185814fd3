package com.epson.moverio.btcontrol;

import android.content.Context;

/**
 * Stand-in for the headset's display control (a device, not rebuilt here): it accepts the 2D (0)
 * and 3D (1) display modes and refuses others with -1.
 */
public class DisplayControl {

    public static final int DISPLAY_MODE_2D = 0;
    public static final int DISPLAY_MODE_3D = 1;

    public DisplayControl(Context context) {
    }

    public int setMode(int mode, boolean toast) {
        if (mode != DISPLAY_MODE_2D && mode != DISPLAY_MODE_3D) {
            return -1;
        }
        return 0;
    }
}
