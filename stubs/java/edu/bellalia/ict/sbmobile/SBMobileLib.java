package edu.bellalia.ict.sbmobile;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Stand-in for the SmartBody native engine (a renderer, not rebuilt here). It draws nothing: each
 * call is logged with SBLog and kept, in order, in a list that a run can read back, so what the app
 * told the engine can be seen.
 */
public class SBMobileLib {

    private static final List<String> calls = Collections.synchronizedList(new ArrayList<String>());

    public static List<String> getCalls() {
        synchronized (calls) {
            return new ArrayList<String>(calls);
        }
    }

    public static void clearCalls() {
        calls.clear();
    }

    private static void record(String call) {
        SBLog.d("SBMobileLib", call);
        calls.add(call);
    }

    public static void executeSB(String pythonCommand) {
        record("executeSB(" + pythonCommand + ")");
    }

    public static void setBackground(String file, String name, int rotation) {
        record("setBackground(" + file + ", " + name + ", " + rotation + ")");
    }

    public static void handleInputEvent(int eventType, float x, float y) {
        record("handleInputEvent(" + eventType + ", " + x + ", " + y + ")");
    }

    public static void surfaceChanged(int width, int height) {
        record("surfaceChanged(" + width + ", " + height + ")");
    }

    public static void render() {
        record("render()");
    }
}
