package com.dortetor.chatavatars;

import android.os.Handler;
import android.util.Size;

import edu.bellalia.ict.sbmobile.SBLog;

/**
 * The engine update loop: every 16 ms, while not pausing, it asks the avatar view to render. It
 * also holds the recorder that the renderer draws into while the avatar view is being recorded.
 */
public class MyRunnable implements Runnable {

    boolean isPausing = true;
    // Set when the user stops a recording.
    boolean arFinishRecording = false;
    GLRecorder glRecorder = null;
    String videoFile = null;
    private final Handler handler;

    public MyRunnable(Handler handler) {
        this.handler = handler;
    }

    @Override
    public void run() {
        if (!isPausing) {
            EmbodyActivity._activity.vhView.requestRender();
        }
        handler.postDelayed(this, 16);
    }

    boolean doingARRecording() {
        return glRecorder != null;
    }

    /**
     * Prepares a recorder of the renderer's size on the MP4 file that GLRecorder's VideoParam names;
     * the renderer starts it on its next frame.
     */
    void startARVideoRecording() {
        Size size = ChatActivity.getChatActivity().getRecordSize();
        GLRecorder recorder = new GLRecorder(size.getWidth(), size.getHeight());
        videoFile = recorder.new VideoParam().mOutput;
        SBLog.d("SBM", "Recording video to " + videoFile);
        arFinishRecording = false;
        recorder.prepareMediaRecorder(videoFile);
        // A recorder that could not be prepared is not kept.
        glRecorder = recorder.isRecording() ? recorder : null;
    }

    /**
     * While recording, draws the frame once more into the recorder's surface, stamped with the
     * frame time.
     */
    public void recordFrame(Runnable draw) {
        GLRecorder recorder = glRecorder;
        if (recorder == null) {
            return;
        }
        long frameTime = System.nanoTime();
        recorder.firstTimeSetup(frameTime);
        recorder.saveRenderState();
        recorder.makeCurrent();
        draw.run();
        recorder.swapBuffers(frameTime);
        recorder.restoreRenderState();
    }

    void stopARVideoRecording() {
        GLRecorder recorder = glRecorder;
        glRecorder = null;
        if (recorder != null) {
            recorder.stop();
        }
    }
}
