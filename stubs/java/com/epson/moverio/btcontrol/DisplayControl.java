package com.epson.moverio.btcontrol;

import android.content.Context;

/**
 * Stand-in for the BT-300 headset's display control (a device, not rebuilt here): it works as the
 * BT-200's stand-in does.
 */
public class DisplayControl extends jp.epson.moverio.bt200.DisplayControl {

    public DisplayControl(Context context) {
        super(context);
    }
}
