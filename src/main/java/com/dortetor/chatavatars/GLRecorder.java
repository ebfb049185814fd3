/*
 * Records OpenGL ES rendering into an MP4 file through a MediaRecorder whose video source is a
 * Surface. prepareMediaRecorder configures and prepares the recorder. On the first frame,
 * firstTimeSetup wraps the recorder's surface in an InputSurface and starts recording. makeCurrent
 * and swapBuffers then target that surface with a nanosecond timestamp per frame, and stop
 * finishes and releases both. saveRenderState and restoreRenderState keep the caller's EGL
 * display, surfaces and context so rendering can switch back after drawing into the recorder's
 * surface. isRecording only checks that mMediaRecorder exists, so it is true from
 * prepareMediaRecorder until release.
 */
package com.dortetor.chatavatars;

import android.media.MediaRecorder;
import android.opengl.EGL14;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLSurface;

import edu.bellalia.ict.sbmobile.SBLog;

import java.io.IOException;

public class GLRecorder {

    /**
     * Supplies the video bit rate used in prepareMediaRecorder.
     */
    private final VideoParam mVideoParam = new VideoParam();

    /* MediaRecorder의 surface를 감싸서 렌더링 대상으로 사용하는 InputSurface 변수 */
    private InputSurface mInputSurface = null;

    /* MediaRecorder */
    private MediaRecorder mMediaRecorder = null;

    /* recorder 생성전 OpenglES 상태 저장을 위한 변수들 */
    private EGLDisplay mSavedEglDisplay = null;
    private EGLSurface mSavedEglDrawSurface = null;
    private EGLSurface mSavedEglReadSurface = null;
    private EGLContext mSavedEglContext = null;

    private long curPresentationTime = 0;

    /* 60fps 기준 1프레임당 나노타임 */
    private long presentationTimeInterval = 1000000000 / 60;
    private int mWidth = 640;
    private int mHeight = 480;
    private String outputVideoFile;

    public GLRecorder(int width, int height)
    {
        mWidth = width;
        mHeight = height;
    }

    int getVideoWidth()
    {
        return mWidth;
    }

    int getVideoHeight()
    {
        return mHeight;
    }

    // 녹화를 위해 EGLContext를 변경하기 전에 현재 EGL 상태를 저장해둔다.
    public void saveRenderState() {
        mSavedEglDisplay = EGL14.eglGetCurrentDisplay();
        mSavedEglDrawSurface = EGL14.eglGetCurrentSurface(EGL14.EGL_DRAW);
        mSavedEglReadSurface = EGL14.eglGetCurrentSurface(EGL14.EGL_READ);
        mSavedEglContext = EGL14.eglGetCurrentContext();
    }

    // saveRenderState로 저장해둔 EGLContext 설정들을 복원하는 메서드
    public void restoreRenderState() {
        if (!EGL14.eglMakeCurrent(mSavedEglDisplay, mSavedEglDrawSurface, mSavedEglReadSurface,
                mSavedEglContext)) {
            throw new RuntimeException("eglMakeCurrent failed");
        }
    }

    public void prepareMediaRecorder(String videoFileName) {
        mMediaRecorder = new MediaRecorder();
        // MediaRecorder needs its sources set before setOutputFormat, the encoders, output file
        // and size after it, and all of them before prepare; the calls follow that order.
        mMediaRecorder.setAudioSource(MediaRecorder.AudioSource.VOICE_COMMUNICATION);
        mMediaRecorder.setAudioSamplingRate(44100);
        mMediaRecorder.setAudioEncodingBitRate(96000);

        mMediaRecorder.setVideoSource(MediaRecorder.VideoSource.SURFACE);
        mMediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
        mMediaRecorder.setOutputFile(videoFileName);
        mMediaRecorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
        // 10 * 1024 * 1024 = 10,485,760 bits per second.
        mMediaRecorder.setVideoEncodingBitRate(mVideoParam.mBps);
        mMediaRecorder.setVideoSize(mWidth, mHeight);
        mMediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
        mMediaRecorder.setOrientationHint(0);
        try {
            mMediaRecorder.prepare();
        } catch (IOException e) {
            SBLog.e("SBM", "MediaRecorder failed on prepare() " + e.getMessage());
            // Released, so the recorder does not claim to be recording.
            releaseRecorder();
            return;
        }

        // With a SURFACE video source the recorder's surface is available only after prepare
        // succeeds, so this log comes after it.
        SBLog.e("SBM", "MediaRecorder surface: " + mMediaRecorder.getSurface() +
                " isValid: " + mMediaRecorder.getSurface().isValid());
    }

    /**
     * 녹화 중이고 InputSurface가 아직 없으면 MediaRecorder의 surface로 InputSurface를 만들고
     * 녹화를 시작한다. 이번 호출에서 설정되었으면 true를 반환한다.
     */
    public boolean firstTimeSetup(long nanoTimeStamp) {

        // A recorder that failed to prepare was released, so isRecording is false and nothing
        // starts; once the InputSurface exists, later calls return false.
        if (isRecording() && (mInputSurface == null)) {

            try {
                mInputSurface =
                        new InputSurface(mMediaRecorder.getSurface());
                // Started only after the InputSurface wraps the recorder's surface, so frames can
                // be drawn into it.
                mMediaRecorder.start();

                mInputSurface.setPresentationTime(nanoTimeStamp);
                return true;

            } catch (Exception e) {

                releaseRecorder();
                // Only unchecked exceptions can be rethrown here; the recorder is already
                // released, so isRecording is now false.
                throw e;
            }
        }

        return false;
    }

    public boolean isRecording() {

        return mMediaRecorder != null;
    }

    public void makeCurrent() {

        // Needs firstTimeSetup to have created mInputSurface.
        mInputSurface.makeCurrent();
    }

    /**
     * Synchronized with stop, so stop cannot release the surface between the swap and setting the
     * timestamp.
     */
    public synchronized void swapBuffers(long nanoTimeStamp) {

        if (isRecording()) {
            mInputSurface.swapBuffers();
            mInputSurface.setPresentationTime(nanoTimeStamp);
        }
    }

    public synchronized void stop() {

        // A stopped recorder has nothing left to stop.
        if (isRecording()) {
            try {
                mMediaRecorder.stop();
            } catch (RuntimeException e) {
                // stopped before any frame was recorded; the recorder is still released
                SBLog.e("SBM", "MediaRecorder failed on stop() " + e.getMessage());
            }
            releaseRecorder();
        }
    }

    /**
     * Releases the InputSurface before the recorder whose surface it wraps; the recorder is then
     * no longer recording.
     */
    private void releaseRecorder() {

        if (mInputSurface != null) {
            mInputSurface.release();
            mInputSurface = null;
        }

        mMediaRecorder.release();
        mMediaRecorder = null;
    }

    class VideoParam {

        private static final boolean DEBUG = true;
        private static final String TAG = "VideoParam";

        private static final int BPS = 10 * 1024 * 1024;
        private static final int IFI = 5;
        private static final int VIDEO_W = 640;
        private static final int VIDEO_H = 480;
        private static final int FPS = 30;
        private static final String MIME = "video/avc";

        public final int mBps = BPS;
        public final int mIfi = IFI;
        public final String mOutput = "/sdcard/acdata/fboVideoRecord.mp4";
        public final String mMime = MIME;
        public final int mFps = FPS;

        public VideoParam() {
        }
    }
}
