package com.jalvolix.videoplayer;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.graphics.SurfaceTexture;
import android.graphics.SurfaceTexture.OnFrameAvailableListener;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnBufferingUpdateListener;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.MediaPlayer.OnErrorListener;
import android.media.MediaPlayer.OnPreparedListener;
import android.os.Build;
import android.util.Log;
import android.view.Surface;

import java.io.IOException;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Plays a video into a SurfaceTexture and copies each new frame through native code into a
 * caller-supplied GL texture.
 */
public class VideoPlayer {

	public static final String TAG = VideoPlayer.class.getSimpleName();


	/**
	 * Contains the state of Video playback in which the object is just created
	 * but not opened any movies.
	 */
	public static final int STATE_NONE = 0;

	/**
	 * Contains the state of Video playback in which the object is ready to be
	 * played.
	 */
	public static final int STATE_READY = 1;

	/**
	 * Contains the state of Video playback in which the object is playing
	 * currently.
	 */
	public static final int STATE_PLAYING = 2;

	/**
	 * Contains the state of Video playback in which the object is paused.
	 */
	public static final int STATE_PAUSE = 3;

	/**
	 * Contains the state of Video playback in which the object is already
	 * destroyed.
	 */
	public static final int STATE_DESTROYED = 4;

	public static final int STATE_ERROR = 100;

	static {
		// The native methods at the end of the class need this library, so loading fails at class
		// init if it is missing.
		System.loadLibrary("VideoPlayer");
	}

	private Context context = null;

	private MediaPlayer mediaPlayer = null;
	private String path = "";

	private int videoWidth = 0;
	private int videoHeight = 0;
	private int videoTextureId = 0;
	private int fboId = 0;

	private SurfaceTexture surfaceTexture = null;
	private ReentrantLock surfaceTextureLock = new ReentrantLock();
	private boolean isTexUpdated = false;
	private boolean isTextureDrawable = false;


	private int state = STATE_NONE;

	/**
	 * When picture from a current movie is ready, this function will be called.
	 */
	private OnFrameAvailableListener onFrameAvailableListener = new OnFrameAvailableListener() {
		@Override
		public void onFrameAvailable(SurfaceTexture surfaceTexture) {
			// Runs on a non-GL thread; the flag is handed to update(), which must run on the GL
			// thread.
			surfaceTextureLock.lock();
			isTexUpdated = true;
			surfaceTextureLock.unlock();
		}
	};

	private OnPreparedListener onPreparedListener = new OnPreparedListener() {
		@Override
		public void onPrepared(MediaPlayer mp) {
			// Width and height stay 0 until preparation finishes, so copies before this use a 0x0
			// size.
			videoWidth = mediaPlayer.getVideoWidth();
			videoHeight = mediaPlayer.getVideoHeight();

			// A start asked for while preparing left the state at PLAYING; playback begins now.
			if (getState() == STATE_PLAYING) {
				mp.start();
			} else {
				setState(STATE_READY);
			}

			Log.e(TAG, "Video is prepared:" + path);
		}
	};

	private OnCompletionListener onCompletionListener = new OnCompletionListener() {
		@Override
		public void onCompletion(MediaPlayer mp) {
			// Restarts on completion, so playback loops forever; the state stays PLAYING.
			mp.start();
			Log.i(TAG, "onCompletion" + path);
		}
	};

	private OnErrorListener onErrorListener = new OnErrorListener() {
		@Override
		public boolean onError(MediaPlayer mp, int what, int extra) {
			setState(STATE_ERROR);
			Log.e(TAG, path + ": onError:" + what + " " + extra);
			// Returning true keeps MediaPlayer from calling the completion listener, which would
			// restart a player that is in error.
			return true;
		}
	};

	private OnBufferingUpdateListener onBufferingUpdateListener = new OnBufferingUpdateListener() {

		@Override
		public void onBufferingUpdate(MediaPlayer mp, int percent) {
			Log.i(TAG, path + ": onBufferingUpdate percent:" + percent);
		}
	};

	/**
	 * Constructs video player.
	 * 
	 */
	public VideoPlayer(Context context) {
		Log.i(TAG, "Construct Video Player");
		this.context = context;
	}

	public boolean openVideo(String path) {
		// Only one video per player; call destroy() before opening another.
		if (mediaPlayer != null) {
			Log.w(TAG, "Video Player has a MediaPlayer already :" + path);
			return false;
		}

		mediaPlayer = new MediaPlayer();

        try {
            // Asset paths are tried first, and any IOException falls back to treating the path as
            // a file path or URL.
            AssetFileDescriptor afd = context.getAssets().openFd(path);
            // The AssetFileDescriptor overload exists only from API 24; older versions need the
            // descriptor, offset and length, since assets share one file.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
            {
                mediaPlayer.setDataSource(afd);
            } else
            {
                mediaPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            }
            afd.close();
        }
        catch(IOException e)
        {
            Log.w(TAG, "Not found video from asset :" + path);

            try {
                mediaPlayer.setDataSource(path);
            } catch (IOException e1) {
                e1.printStackTrace();

                setState(STATE_ERROR);
                Log.e(TAG, "Not found video from Url or Sdcard : " + path);
                // Released, so that another video can be opened.
                mediaPlayer.release();
                mediaPlayer = null;

                return false;
            }
        }

        mediaPlayer.setOnPreparedListener(onPreparedListener);
		mediaPlayer.setOnErrorListener(onErrorListener);
		mediaPlayer.setOnCompletionListener(onCompletionListener);
		mediaPlayer.setOnBufferingUpdateListener(onBufferingUpdateListener);

		// Returns before preparation; STATE_READY is set later by onPrepared, or STATE_ERROR by
		// onError.
		mediaPlayer.prepareAsync();

		return true;
	}

	/**
	 * Must be called on the GL thread after openVideo, since it creates GL objects; without an
	 * open player it does nothing.
	 */
	public void setTexture(int destTexId) {
		surfaceTextureLock.lock();

		if (mediaPlayer != null) {
			videoTextureId = initVideoTexture();
			fboId = initFBO(destTexId);

			surfaceTexture = new SurfaceTexture(videoTextureId);
			Surface surface = new Surface(surfaceTexture);
			mediaPlayer.setSurface(surface);

			surfaceTexture.setOnFrameAvailableListener(onFrameAvailableListener);
		}

		surfaceTextureLock.unlock();
	}

	/**
	 * Starts playing a video from the current position.
	 */
	public void start() {
		surfaceTextureLock.lock();

		if (mediaPlayer != null) {
			if (mediaPlayer.isPlaying() == false) {
				// Until onPrepared, only the state is set; onPrepared then starts playing.
				if (getState() == STATE_READY || getState() == STATE_PAUSE) {
					mediaPlayer.start();
				}
				setState(STATE_PLAYING);
			} else {
				Log.i(TAG, "Video is already playing:" + path);
			}
		} else {
			Log.e(TAG, "You should call openVideo() first");
		}

		surfaceTextureLock.unlock();
	}

	public void update() {
		surfaceTextureLock.lock();

		// updateTexImage must run on the thread owning the GL context of videoTextureId, so
		// update() belongs in the render loop.
		if (isTexUpdated)
		{
			// surfaceTexture is null until setTexture runs, but isTexUpdated cannot be set before
			// then.
			surfaceTexture.updateTexImage();
            copyTexture(fboId, videoTextureId, videoWidth, videoHeight);

            isTexUpdated = false;
			// Stays true after the first frame, even after pause or destroy.
			isTextureDrawable = true;
		}

		surfaceTextureLock.unlock();
	}

	/**
	 * Pauses playing a video at the current position.
	 */
	public void pause() {
		surfaceTextureLock.lock();

		if (mediaPlayer != null) {
			if (mediaPlayer.isPlaying() == true) {
				mediaPlayer.pause();
				setState(STATE_PAUSE);
			} else {
				Log.i(TAG, "Video is already paused");
			}
		} else {
			Log.e(TAG, "You have not opened a video");
		}

		surfaceTextureLock.unlock();
	}

	/**
	 * Destroys a currently playing video if any.
	 */
	public void destroy() {
		surfaceTextureLock.lock();

		if (mediaPlayer != null) {
			// After destroy, openVideo may be called again because mediaPlayer is null;
			// surfaceTexture is kept.
			try {
				mediaPlayer.stop();
			} catch (IllegalStateException e) {
				// still preparing, or in error: there is nothing to stop
				Log.w(TAG, "Video was not started: " + path);
			}
			mediaPlayer.release();

			mediaPlayer = null;

			setState(STATE_DESTROYED);
		} else {
			Log.e(TAG, "You have not opened a video");
		}

		surfaceTextureLock.unlock();
	}

	public int getVideoWidth() {
		return videoWidth;
	}

	public int getVideoHeight() {
		return videoHeight;
	}

	public boolean isTextureDrawable() {
		return isTextureDrawable;
	}

	private synchronized void setState(int state) {
		this.state = state;
	}

	public synchronized int getState() {
		return state;
	}

	private native int initFBO(int destTexId);

	private native int initVideoTexture();

	private native void copyTexture(int fbo, int videoTextureId, int videoWidth, int videoHeight);
}
