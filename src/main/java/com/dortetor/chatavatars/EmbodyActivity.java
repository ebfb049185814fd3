package com.dortetor.chatavatars;

import android.Manifest;
import android.content.pm.PackageManager;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import edu.bellalia.ict.sbmobile.SBLog;
import edu.bellalia.ict.sbmobile.SBMobileLib;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Base of the chat screen: holds the performance being made, records the user's voice, asks the
 * server for performances and plays them as video or through the engine.
 */
public abstract class EmbodyActivity extends AppCompatActivity implements AsyncResponse {

    static final int SAMPLE_RATE = 16000;
    static final int PERMISSIONS_REQUEST = 1;

    protected static EmbodyActivity _activity = null;

    PerformanceData performanceData;
    ChatAvatarSurfaceView vhView;
    MyVideoView videoView;
    boolean isVideoConfiguration;
    String token;
    int counter;
    String lastTranscription = "";
    Handler updateHandler;
    MyRunnable sbupdateRunnable;
    // The microphone while a recording runs, null otherwise.
    AudioRecord recorder = null;
    Thread recordingThread = null;

    abstract void setPerformanceDataToUI(PerformanceData pdata, boolean showUtterance);

    abstract void getPerformanceDataFromUI(PerformanceData pdata);

    public PerformanceData getPerformanceData() {
        return performanceData;
    }

    public MyRunnable getUpdateRunnable() {
        return sbupdateRunnable;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        String[] permissions = {Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA,
                Manifest.permission.WRITE_EXTERNAL_STORAGE};
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this, permissions, PERMISSIONS_REQUEST);
                break;
            }
        }
    }

    /**
     * Saved performances are the digit-named folders of the data folder; the next one is numbered
     * one past the highest.
     */
    String getNextFolder(String dataFolder) {
        File folder = new File(dataFolder);
        folder.mkdirs();
        int next = 1;
        String[] names = folder.list();
        if (names != null) {
            for (String name : names) {
                if (name.matches("[0-9]+") && new File(folder, name).isDirectory()) {
                    next = Math.max(next, Integer.parseInt(name) + 1);
                }
            }
        }
        return dataFolder + File.separator + next;
    }

    /**
     * Local mode shows the engine's view; video mode shows the video view.
     */
    void setAppMode(boolean localMode) {
        vhView.setVisibility(localMode ? View.VISIBLE : View.GONE);
        videoView.setVisibility(localMode ? View.GONE : View.VISIBLE);
    }

    /**
     * Runs off the main thread from ActivityTask. The performance being made takes the loaded
     * character, so one chosen or created since the screen was made reaches the request.
     */
    @Override
    public void processCmd(String cmd) {
        if (cmd.equals("loadCharacter")) {
            String character = UserModel.getUserModel().getUserPreferences().getCharacter();
            performanceData.setCharacter(character);
            SBLog.d("SBM", "Loading character " + character);
            SBMobileLib.executeSB("loadCharacter('" + character + "', '/sdcard/avatarchat/mesh/" + character + "')");
        }
    }

    /**
     * Records the microphone into the performance's utterance.pcm until onStopRecordAudio. A
     * performance already made keeps its folder; the new recording gets the next one.
     */
    void onStartRecordAudio() {
        if (recorder != null) {
            return;
        }
        if (!performanceData.getId().equals("")) {
            PerformanceData pdata = new PerformanceData(getNextFolder(UserModel.getUserModel().getDataFolder()));
            pdata.setCharacter(performanceData.getCharacter());
            pdata.setVoiceQuality(performanceData.getVoiceQuality());
            performanceData = pdata;
        }

        int bufferSize = Math.max(AudioRecord.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT), 4096);
        final AudioRecord audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE,
                AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, bufferSize);
        final String pcmFile = performanceData.getAudioFile();
        final byte[] buffer = new byte[bufferSize];
        recorder = audioRecord;
        audioRecord.startRecording();
        showProgressBar("Recording your voice", true);

        recordingThread = new Thread(new Runnable() {
            public void run() {
                try (FileOutputStream out = new FileOutputStream(pcmFile)) {
                    while (audioRecord.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING) {
                        int read = audioRecord.read(buffer, 0, buffer.length);
                        if (read > 0) {
                            out.write(buffer, 0, read);
                        }
                    }
                } catch (IOException e) {
                    SBLog.e("SBM", "Could not write " + pcmFile);
                }
            }
        });
        recordingThread.start();
    }

    /**
     * Ends the recording, writes utterance.wav, has the server transcribe it, puts the words in the
     * word box and generates the performance.
     */
    void onStopRecordAudio(View v) {
        AudioRecord audioRecord = recorder;
        recorder = null;
        audioRecord.stop();
        try {
            recordingThread.join();
        } catch (InterruptedException e) {
            SBLog.e("SBM", "Interrupted while stopping the recording.");
        }
        audioRecord.release();
        hideProgressBar();

        try {
            writeWav(performanceData.getAudioFile(), performanceData.getWavFile());
            JSONObject json = new JSONObject(httpRequest(UserModel.getUserModel().getServer()
                    + "/webservices/transcribe.php", readFile(performanceData.getWavFile())));
            String transcription = json.getString("transcription");
            SBLog.d("SBM", "Transcription = " + transcription);
            performanceData.setCombinedUtterance(transcription);
            performanceData.setAudioTransfer(true);
            setPerformanceDataToUI(performanceData, true);
            generatePerformance(v);
        } catch (IOException | JSONException e) {
            SBLog.e("SBM", "Could not transcribe the recording: " + e.getMessage());
        }
    }

    /**
     * Asks the server for a performance of the words in the word box, or replays the saved one when
     * nothing changed since it was made.
     */
    void generatePerformance(View v) {
        PerformanceData pdata = performanceData;
        getPerformanceDataFromUI(pdata);
        if (pdata.getTranscription().trim().equals("")) {
            return;
        }

        if (!pdata.getNeedsUpdate() && !pdata.getId().equals("")
                && pdata.getCombinedUtterance().equals(lastTranscription)) {
            SBLog.d("SBM", "Replaying performance " + pdata.getId());
            if (UserModel.getUserModel().getUserPreferences().getLocalMode()) {
                playLocalBML(pdata.getAudioTransfer());
            } else {
                playVideo(pdata.getVideoFile());
            }
            return;
        }

        String server = UserModel.getUserModel().getServer();
        try {
            String query = server + "/webservices/chatrequest.php"
                    + "?utterance=" + URLEncoder.encode(pdata.getTranscription().trim(), "UTF-8")
                    + "&emotionalphrases=" + URLEncoder.encode(pdata.getEmotionalPhrases(), "UTF-8")
                    + "&emotion=" + URLEncoder.encode(pdata.getEmotion() == null ? "" : pdata.getEmotion(), "UTF-8")
                    + "&intensity=" + pdata.getIntensity()
                    + "&voice=" + URLEncoder.encode(pdata.getVoiceQuality(), "UTF-8")
                    + "&character=" + URLEncoder.encode(pdata.getCharacter(), "UTF-8");
            byte[] audio = pdata.getAudioTransfer() ? readFile(pdata.getWavFile()) : null;
            JSONObject json = new JSONObject(httpRequest(query, audio));
            if (!pdata.getId().equals("")) {
                pdata.addOldId(pdata.getId());
            }
            pdata.setId(json.getString("requestid"));
            pdata.setTimestamp(Long.toString(System.currentTimeMillis()));
            pdata.setNumChecks(0);
            pdata.save();
            lastTranscription = pdata.getCombinedUtterance();
            new CheckStatusTask(this, server).execute(pdata.getId());
        } catch (IOException | JSONException e) {
            SBLog.e("SBM", "Could not request the performance: " + e.getMessage());
        }
    }

    void playVideo(String url) {
        setAppMode(false);
        videoView.setVideoURI(Uri.parse(url));
        videoView.start();
        performanceData.save();
    }

    /**
     * Fetches the performance's BML into its utterance.xml and plays it in the engine.
     */
    void playBML(String url, boolean audioTransfer) {
        try (FileOutputStream out = new FileOutputStream(performanceData.getXMLFile())) {
            out.write(httpRequest(url, null).getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            SBLog.e("SBM", "Could not fetch the BML from " + url);
            return;
        }
        performanceData.save();
        playLocalBML(audioTransfer);
    }

    void playLocalBML(boolean audioTransfer) {
        setAppMode(true);
        String cmd = "playBML('" + performanceData.getXMLFile() + "'";
        if (audioTransfer) {
            cmd += ", '" + performanceData.getWavFile() + "'";
        }
        SBMobileLib.executeSB(cmd + ")");
    }

    void showProgressBar(String message, boolean spinner) {
        LinearLayout layout = (LinearLayout) findViewById(R.id.layoutRecordingProgress);
        layout.setVisibility(View.VISIBLE);
        findViewById(R.id.recordingProgressBar).setVisibility(spinner ? View.VISIBLE : View.GONE);
        ((TextView) findViewById(R.id.recordingProgressText)).setText(message);
    }

    void hideProgressBar() {
        runOnUiThread(new Runnable() {
            public void run() {
                findViewById(R.id.layoutRecordingProgress).setVisibility(View.GONE);
            }
        });
    }

    /**
     * A GET, or a POST of body when there is one; returns the reply as text.
     */
    static String httpRequest(String url, byte[] body) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(15000);
        connection.setReadTimeout(10000);
        if (body != null) {
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "audio/wav");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body);
            }
        }
        try (InputStream in = connection.getInputStream()) {
            return new String(readAll(in), StandardCharsets.UTF_8);
        } finally {
            connection.disconnect();
        }
    }

    static byte[] readFile(String file) throws IOException {
        try (InputStream in = new FileInputStream(file)) {
            return readAll(in);
        }
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int read;
        while ((read = in.read(buffer)) != -1) {
            out.write(buffer, 0, read);
        }
        return out.toByteArray();
    }

    /**
     * Puts a 16-bit mono WAV header in front of the recorded PCM.
     */
    static void writeWav(String pcmFile, String wavFile) throws IOException {
        byte[] pcm = readFile(pcmFile);
        ByteBuffer header = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN);
        header.put("RIFF".getBytes(StandardCharsets.US_ASCII)).putInt(36 + pcm.length)
                .put("WAVEfmt ".getBytes(StandardCharsets.US_ASCII)).putInt(16)
                .putShort((short) 1).putShort((short) 1).putInt(SAMPLE_RATE).putInt(SAMPLE_RATE * 2)
                .putShort((short) 2).putShort((short) 16)
                .put("data".getBytes(StandardCharsets.US_ASCII)).putInt(pcm.length);
        try (FileOutputStream out = new FileOutputStream(wavFile)) {
            out.write(header.array());
            out.write(pcm);
        }
    }
}
