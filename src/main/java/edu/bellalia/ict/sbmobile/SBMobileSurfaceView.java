package edu.bellalia.ict.sbmobile;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.util.AttributeSet;

/**
 * The GL surface the SmartBody engine draws into. Subclasses set up the surface in init and
 * decide what a touch does in handleScreenTouchEvent.
 */
public class SBMobileSurfaceView extends GLSurfaceView {

    // Set when the engine has to load its textures again, such as after a new GL context.
    public static boolean sbReloadTexture = false;

    public SBMobileSurfaceView(Context context) {
        super(context);
        // init runs inside the constructor, so a subclass override runs before that subclass's own
        // fields are initialised.
        init(false, 16, 0, context);
    }

    public SBMobileSurfaceView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(false, 16, 0, context);
    }

    protected void init(boolean translucent, int depth, int stencil, Context context) {
        // The ES version must be set before a renderer is set. The depth and stencil sizes are not
        // used here.
        setEGLContextClientVersion(2);
    }

    public boolean handleScreenTouchEvent(int eventType, float x, float y) {
        // Every touch is reported as handled.
        SBMobileLib.handleInputEvent(eventType, x, y);
        return true;
    }
}
