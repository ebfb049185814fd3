/*
 * Connects touch input and the GL draw loop to the avatar engine, which is driven through
 * SBMobileLib script calls. initRenderer must run before any touch or frame: it tries to open the
 * AR session and builds the gesture detectors. Touch handlers only write shared fields (pendingTap
 * and the transform), and onDrawFrame reads them on the next frame. In AR mode, each frame
 * hit-tests any pending tap to anchor the avatar, then sends the camera pose and the anchored
 * avatar pose to the engine before the engine renders.
 */
package com.dortetor.chatavatars.rendering;

import android.opengl.GLSurfaceView;
import android.util.Size;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

import com.dortetor.chatavatars.ChatActivity;
import com.dortetor.chatavatars.ChatAvatarSurfaceView;
import com.dortetor.chatavatars.MyRunnable;
import com.dortetor.chatavatars.R;
import com.google.ar.core.Anchor;
import com.google.ar.core.Frame;
import com.google.ar.core.Pose;
import com.google.ar.core.Session;
import com.google.ar.core.exceptions.NotTrackingException;

import edu.bellalia.ict.sbmobile.SBLog;
import edu.bellalia.ict.sbmobile.SBMobileLib;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * Renders the avatar view. In portrait the engine draws on its own; in augmented reality an AR
 * session tracks the device, a tap places the avatar on a plane, and each frame the engine gets the
 * camera's pose and the avatar's. The camera image is not drawn (the engine stand-in draws
 * nothing).
 */
public class ChatRendererAR implements GLSurfaceView.Renderer {

    /**
     * The user's change to the placed avatar: turn, move and scale.
     */
    public static class Transform {
        /**
         * A turn in degrees about the anchor's vertical axis. drawARFrame applies it after the
         * translation, so turning spins the avatar in place and does not change the direction that
         * translateX and translateZ move it.
         */
        public float rotateDegrees = 0;
        /**
         * Metres along the anchor's X axis, changed by horizontal drags in transform mode.
         */
        public float translateX = 0;
        /**
         * Metres along the anchor's Z axis, changed by vertical drags in transform mode.
         */
        public float translateZ = 0;
        /**
         * A factor sent to the engine alongside the pose; each pinch multiplies it, and 1 leaves
         * the avatar's size unchanged.
         */
        public float scale = 1;

        /**
         * Restores the same values the fields start with, so the placed avatar sits exactly on its
         * anchor again.
         */
        public void reset() {
            rotateDegrees = 0;
            translateX = 0;
            translateZ = 0;
            scale = 1;
        }
    }

    // Metres the avatar moves for a drag across the whole view.
    static final float DRAG_METRES = 2;

    ChatActivity activity;
    /**
     * Stays null when Session construction throws; every use below checks for null, so the app
     * runs without AR.
     */
    Session session = null;
    /**
     * Chooses where touches go and whether frames update the session.
     */
    boolean useAR = false;
    /**
     * When set, taps are ignored and drags and pinches edit the transform; when clear, a tap
     * places the avatar.
     */
    boolean transformMode = false;
    boolean gazeMode = true;
    /**
     * Starts true so the first AR frame sends the gaze setting. It is only sent from drawARFrame,
     * so a change made outside AR stays pending until AR draws.
     */
    boolean gazeChanged = true;
    final Transform transform = new Transform();
    /**
     * Replaced by each successful placement; until the first one, no character pose is sent.
     */
    Anchor avatarAnchor = null;
    // A tap waiting for the next frame's hit test.
    float[] pendingTap = null;
    /**
     * Zero until onSurfaceChanged; onScroll ignores drags while either size is zero so it never
     * divides by it.
     */
    int width = 0;
    int height = 0;
    GestureDetector gestureDetector;
    ScaleGestureDetector scaleDetector;

    public void initRenderer(ChatActivity chatActivity) {
        activity = chatActivity;
        try {
            // Creating the session can throw; the catch turns that into "no AR support" instead of
            // a crash.
            session = new Session(chatActivity);
        } catch (RuntimeException e) {
            SBLog.e("SBM", "No AR support: " + e.getMessage());
            session = null;
        }
        gestureDetector = new GestureDetector(chatActivity, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                if (!transformMode) {
                    // Only the screen point is stored here, because the hit test needs a Frame,
                    // which exists only inside the draw loop.
                    pendingTap = new float[] {e.getX(), e.getY()};
                }
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                // The single-pointer check keeps a two-finger pinch from also moving the avatar.
                if (transformMode && e2.getPointerCount() == 1 && width > 0 && height > 0) {
                    // distanceX is the previous position minus the current one, hence the
                    // subtraction. Example: a 540 px drag to the right on a 1080 px view totals
                    // -540, so translateX grows by 540/1080*2 = 1 metre.
                    transform.translateX -= distanceX / width * DRAG_METRES;
                    transform.translateZ -= distanceY / height * DRAG_METRES;
                }
                return true;
            }
        });
        scaleDetector = new ScaleGestureDetector(chatActivity, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                if (transformMode) {
                    // Factors accumulate: a pinch of 1.5 followed by one of 0.5 leaves scale at
                    // 0.75.
                    transform.scale *= detector.getScaleFactor();
                }
                return true;
            }
        });
    }

    public boolean hasARSupport() {
        return session != null;
    }

    public boolean useARRendering() {
        return useAR;
    }

    public void setUseAR(boolean useAR) {
        this.useAR = useAR;
        // The engine script receives the flag as the literal True or False.
        SBMobileLib.executeSB("setARMode(" + (useAR ? "True" : "False") + ")");
    }

    public void resume() {
        if (session != null) {
            session.resume();
        }
    }

    public void pause() {
        if (session != null) {
            session.pause();
        }
    }

    public boolean getTransformMode() {
        return transformMode;
    }

    public void setTransformMode(boolean transformMode) {
        this.transformMode = transformMode;
    }

    public Transform getTransform() {
        return transform;
    }

    public boolean getGazeMode() {
        return gazeMode;
    }

    public void setGazeMode(boolean gazeMode) {
        this.gazeMode = gazeMode;
        gazeChanged = true;
    }

    /**
     * In AR, taps place the avatar and, in transform mode, drags move it and pinches scale it;
     * outside AR, touches go to the engine through the avatar view.
     */
    public boolean onTouchEvent(MotionEvent event) {
        if (!useAR) {
            // The lookup and cast run on every touch outside AR; the view's result is returned as
            // this method's result.
            ChatAvatarSurfaceView view = (ChatAvatarSurfaceView) activity.findViewById(R.id.vhview);
            return view.handleScreenTouchEvent(event.getAction(), event.getX(), event.getY());
        }
        // Both detectors see every event, and in AR the event is always reported as handled.
        scaleDetector.onTouchEvent(event);
        gestureDetector.onTouchEvent(event);
        return true;
    }

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        SBLog.d("SBM", "ChatRendererAR: surface created");
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
        // The size is kept for drag scaling. The session also needs it so Frame.hitTest can map
        // view pixels to camera image pixels.
        this.width = width;
        this.height = height;
        SBMobileLib.surfaceChanged(width, height);
        if (session != null) {
            session.setDisplayGeometry(width, height);
        }
        activity.setRecordSize(new Size(width, height));
    }

    @Override
    public void onDrawFrame(GL10 gl) {
        // The isResumed check avoids update throwing SessionPausedException; the engine still
        // renders below even when no AR frame is taken.
        if (useAR && session != null && session.isResumed()) {
            drawARFrame(session.update());
        }
        SBMobileLib.render();
        // After the visible render, an existing update runnable is handed a task that renders the
        // engine once more.
        MyRunnable updateRunnable = activity.getUpdateRunnable();
        if (updateRunnable != null) {
            updateRunnable.recordFrame(new Runnable() {
                public void run() {
                    SBMobileLib.render();
                }
            });
        }
    }

    void drawARFrame(Frame frame) {
        // The tap is cleared before placement is tried, so a miss or a NotTrackingException drops
        // the tap instead of retrying on later frames.
        if (pendingTap != null) {
            Pose hit = frame.hitTest(pendingTap[0], pendingTap[1]);
            pendingTap = null;
            if (hit != null) {
                try {
                    // If this throws, the earlier anchor, if any, stays in use.
                    avatarAnchor = session.addAnchor(hit);
                    // The renderer callbacks run on the GL thread, so the activity's marker update
                    // is posted to the UI thread.
                    activity.runOnUiThread(new Runnable() {
                        public void run() {
                            activity.updateARMarker(false);
                        }
                    });
                } catch (NotTrackingException e) {
                    SBLog.e("SBM", "Not tracking, the avatar is not placed.");
                }
            }
        }

        Pose camera = frame.getPose();
        // The camera pose is sent on every AR frame, even before the avatar is placed.
        SBMobileLib.executeSB("setCameraPose(" + poseArguments(camera) + ")");
        // While the anchor is not tracking, no character pose is sent.
        if (avatarAnchor != null && avatarAnchor.getTrackingState() == Anchor.TrackingState.TRACKING) {
            // The quaternion for a turn θ about Y is (0, sin θ/2, 0, cos θ/2). Example: 90° gives
            // half = π/4 and q = (0, 0.7071, 0, 0.7071).
            double half = Math.toRadians(transform.rotateDegrees) / 2;
            // Composition order is anchor, then translation, then rotation, so the offset is
            // measured in the anchor's frame and the turn is about the avatar's own origin.
            Pose avatar = avatarAnchor.getPose()
                    .compose(Pose.makeTranslation(transform.translateX, 0, transform.translateZ))
                    .compose(Pose.makeRotation(0, (float) Math.sin(half), 0, (float) Math.cos(half)));
            SBMobileLib.executeSB("setCharacterPose(" + poseArguments(avatar) + ", " + transform.scale + ")");
        }
        // The gaze command is sent once per change, not on every frame.
        if (gazeChanged) {
            gazeChanged = false;
            SBMobileLib.executeSB("setGazeAtCamera(" + (gazeMode ? "True" : "False") + ")");
        }
    }

    /**
     * Produces seven comma-separated numbers, translation x, y, z then quaternion x, y, z, w,
     * using Java's default float formatting.
     */
    static String poseArguments(Pose pose) {
        return pose.tx() + ", " + pose.ty() + ", " + pose.tz() + ", "
                + pose.qx() + ", " + pose.qy() + ", " + pose.qz() + ", " + pose.qw();
    }
}
