/*
 * Sets up the avatar rendering surface: init requests an OpenGL ES 3 context, a translucent pixel
 * format when asked, and a kept context across pauses, and every touch is forwarded to the native
 * SBMobileLib input handler.
 */
package com.dortetor.chatavatars;

import android.content.Context;
import android.graphics.PixelFormat;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import edu.bellalia.ict.sbmobile.SBMobileLib;
import edu.bellalia.ict.sbmobile.SBMobileSurfaceView;

public class ChatAvatarSurfaceView extends SBMobileSurfaceView {


    public ChatAvatarSurfaceView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }


    public ChatAvatarSurfaceView(Context context) {

        super(context);
    }

    @Override
    protected void init(boolean translucent, int depth, int stencil, Context context) {

        if (translucent) {
            getHolder().setFormat(PixelFormat.TRANSLUCENT);
        }

        setEGLContextClientVersion(3);

        // GLSurfaceView may then keep GL resources across pause and resume instead of rebuilding
        // them.
        setPreserveEGLContextOnPause(true);

        setOnTouchListener(new View.OnTouchListener()
        {
            @Override
            public boolean onTouch(View v, MotionEvent event)
            {
                return handleScreenTouchEvent(event.getAction(), event.getX(), event.getY());
            }
        });
    }

    @Override
    public boolean handleScreenTouchEvent(int eventType, float x, float y) {

        SBMobileLib.handleInputEvent(eventType, x, y);

        // Returning true consumes every touch, so no other listener or view receives it.
        return true;
    }
}
