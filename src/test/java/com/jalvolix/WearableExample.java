/*
 * Picks the wearable controller for a model set through ShadowBuild, requests mode 1, and prints
 * the result code along with the mode reported afterwards.
 */
package com.jalvolix;

import com.jalvolix.ar.wearable.WearableDeviceController;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;

/**
 * Example: on a Moverio BT-200, switch the headset's display to 3D.
 */
@RunWith(RobolectricTestRunner.class)
public class WearableExample {

    /**
     * Exits with 0 only if the JUnit run passed.
     */
    public static void main(String[] args) {
        System.exit(JUnitCore.runClasses(WearableExample.class).wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() {
        // EMBT2 is the model that create maps to BT200Controller, as LibrariesTest checks.
        ShadowBuild.setModel("EMBT2");
        WearableDeviceController controller = WearableDeviceController.create(RuntimeEnvironment.getApplication());
        int result = controller.setMode(1, false);
        System.out.println(controller.getClass().getSimpleName() + ": setMode(1) returned " + result
                + ", mode is now " + controller.getMode());
    }
}
