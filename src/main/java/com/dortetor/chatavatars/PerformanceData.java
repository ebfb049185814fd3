/*
 * Holds the state of one performance kept in its own folder, and persists it as a data.properties
 * file inside that folder. The constructor gives every field a default and derives the media file
 * paths from the folder, while setLocation also creates the folder and resets the audio path. save
 * writes each field as a string property, and load reads them back through the same setters, so
 * anything a setter derives is recomputed on load. setCombinedUtterance splits bracketed emotion
 * tags out of the text, giving the plain transcription and an encoded list of emotion phrases.
 */
package com.dortetor.chatavatars;

import edu.bellalia.ict.sbmobile.SBLog;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;

public class PerformanceData {

    protected String _location;
    protected String _character;
    protected String _audioFile;
    protected String _combinedUtterance;
    protected String _transcription;
    protected float _intensity;
    protected String _emotion;
    /**
     * Encoded as emotion=start:end entries joined by '|', where start is the index of the first
     * word in the phrase and end is the word count when the phrase closed; set only by
     * setCombinedUtterance, load or the setter.
     */
    protected String _emotionalPhrases;
    protected String _thought;
    protected String _voiceQuality;
    protected String _timestamp;
    protected String _id;
    protected boolean _audioTransfer;
    protected boolean _videoTransfer;
    protected int _numChecks;
    protected String _videoFile;
    protected String _xmlFile;
    protected String _wavFile;
    protected String _backgroundColor;
    protected String _backgroundImage;
    protected int _backgroundImageRotation;
    protected boolean _needsUpdate;
    /**
     * Earlier ids of this performance in insertion order; saved as one '|'-joined property, so an
     * id containing '|' would come back split in two.
     */
    protected Vector<String> _oldIds;

    /**
     * Every String field must be non-null before save, because Properties.setProperty rejects null
     * values; setCombinedUtterance("") is what gives _emotionalPhrases its initial empty value, as
     * no other default here sets it.
     */
    PerformanceData(String folder) {
        SBLog.d("SBM", "Created new performance folder " + folder);
        this.setLocation(folder);
        this.setId("");
        this.setCharacter("");
        this.setCombinedUtterance("");
        this.setTranscription("");
        this.setIntensity(0);
        this.setEmotion("");
        this.setThought("");
        this.setVoiceQuality("funny");
        this.setTimestamp("");
        this.setAudioTransfer(false);
        this.setVideoTransfer(false);
        this.setNumChecks(0);
        this.setBackgroundColor("#5c88be");
        this.setBackgroundImage("");
        this.setBackgroundImageRotation(0);
        this.setNeedsUpdate(false);
        // The media paths are built from the folder argument; load may later replace them with the
        // stored values.
        this.setVideoFile(folder + "/utterance.mp4");
        this.setXMLFile(folder + "/utterance.xml");
        this.setWavFile(folder + "/utterance.wav");
        this._oldIds = new Vector<String>();
    }

    void setLocation(String location) {
        _location = location;

        // Be sure to create a preformance folder if one isn't there
        File folderBaseFile = new File(_location);
        if(!folderBaseFile.exists()) {
            boolean successful = folderBaseFile.mkdir();
            if (!successful) {
                SBLog.e("SBM", "Cannot create performance folder " + folderBaseFile);
            }
        }

        // Every location change resets the audio path to utterance.pcm in the new folder,
        // replacing any value set earlier through setAudioFile.
        this.setAudioFile(location + "/utterance.pcm");
    }

    String getLocation() {
      return _location;
    }

    void setId(String id) {
      _id = id;
    }

    String getId() {
        return _id;
    }

    boolean getNeedsUpdate() {
      return _needsUpdate;
    }

    void setNeedsUpdate(boolean needsUpdate) {
      _needsUpdate = needsUpdate;
    }

    /**
     * Returns true once the properties have been written and the stream closed; an IOException is
     * logged and gives false.
     */
    boolean save() {
        SBLog.e("SBM", "Saving performance data to " + this.getLocation() + "/data.properties");
        boolean saved = false;
        try {
            Properties properties = new Properties();
            properties.setProperty("character", this.getCharacter());
            properties.setProperty("audioFile", this.getAudioFile());
            properties.setProperty("combinedUtterance", this.getCombinedUtterance());
            properties.setProperty("transcription", this.getTranscription());
            properties.setProperty("intensity", Float.toString(this.getIntensity()));
            properties.setProperty("emotion", this.getEmotion());
            properties.setProperty("emotionalPhrases", this.getEmotionalPhrases());
            properties.setProperty("thought", this.getThought());
            properties.setProperty("voiceQuality", this.getVoiceQuality());
            properties.setProperty("timestamp", this.getTimestamp());
            properties.setProperty("id", this.getId());
            properties.setProperty("location", this.getLocation());
            properties.setProperty("audioTransfer", this.getAudioTransfer() ? "yes" : "no");
            properties.setProperty("videoTransfer", this.getVideoTransfer() ? "yes" : "no");
            properties.setProperty("numChecks", Integer.toString(this.getNumChecks()));
            properties.setProperty("videoFile", this.getVideoFile());
            properties.setProperty("xmlFile", this.getXMLFile());
            properties.setProperty("wavFile", this.getWavFile());
            properties.setProperty("backgroundColor", this.getBackgroundColor());
            // These two keys are read back in load under the identical spelling, so changing
            // either side alone would stop the values from round-tripping.
            properties.setProperty("backgrouondImage", this.getBackgroundImage());
            properties.setProperty("backgrouondImageRotation", Integer.toString(this.getBackgroundImageRotation()));
            Vector<String> oldIds = this.getOldIds();
            // Joins the old ids with '|', so ["a","b"] becomes "a|b" and an empty list becomes "",
            // which load turns back into no ids.
            StringBuilder sb = new StringBuilder();
            for (int s = 0; s < oldIds.size(); s++) {
                if (s > 0) {
                    sb.append("|");
                }
                sb.append(oldIds.get(s));
            }
            String oldIdString = sb.toString();
            properties.setProperty("oldIds", oldIdString);
            File file = new File(this.getLocation() + "/data.properties");
            // FileOutputStream truncates any existing data.properties, so each save replaces the
            // previous snapshot.
            FileOutputStream fileOut = new FileOutputStream(file);
            properties.store(fileOut, "performancedata");
            fileOut.close();
            saved = true;
        }
        catch (IOException ioe) {
            SBLog.e("SBM", "Could not save performance data to file " + this.getLocation() + "/data.properties");
        }
        return saved;
    }

    /**
     * Reads data.properties from the current location and returns false without touching any field
     * when the file is absent; an IOException can only arise before the first setter runs, so a
     * false return always leaves the fields unchanged.
     */
    boolean load() {
        boolean loaded = false;
        File propFile = new File(this.getLocation() + "/data.properties");
        if (propFile.exists()) {
            try {
                FileInputStream inputStream = new FileInputStream(propFile);
                Properties properties = new Properties();
                properties.load(inputStream);
                inputStream.close();
                this.setCharacter(properties.getProperty("character"));
                this.setAudioFile(properties.getProperty("audioFile"));
                // setCombinedUtterance reparses the text, but the transcription and emotion
                // phrases it derives are then overwritten by the stored values on the following
                // lines.
                this.setCombinedUtterance(properties.getProperty("combinedUtterance"));
                this.setTranscription(properties.getProperty("transcription"));
                this.setIntensity(Float.parseFloat(properties.getProperty("intensity")));
                this.setEmotion(properties.getProperty("emotion"));
                this.setEmotionalPhrases(properties.getProperty("emotionalPhrases"));
                this.setThought(properties.getProperty("thought"));
                this.setVoiceQuality(properties.getProperty("voiceQuality"));
                this.setTimestamp(properties.getProperty("timestamp"));
                this.setId(properties.getProperty("id"));
                // This runs after setAudioFile above, so the audio path ends up as the stored
                // location plus /utterance.pcm rather than the stored audioFile value; it also
                // creates the stored folder if it is missing.
                this.setLocation(properties.getProperty("location"));
                // Anything other than exactly "yes", including a missing key, loads as false.
                this.setAudioTransfer("yes".equals(properties.getProperty("audioTransfer")));
                this.setVideoTransfer("yes".equals(properties.getProperty("videoTransfer")));
                this.setNumChecks(Integer.parseInt(properties.getProperty("numChecks")));
                this.setVideoFile(properties.getProperty("videoFile"));
                this.setXMLFile(properties.getProperty("xmlFile"));
                this.setWavFile(properties.getProperty("wavFile"));
                this.setBackgroundColor(properties.getProperty("backgroundColor"));
                this.setBackgroundImage(properties.getProperty("backgrouondImage"));
                String bgImageRot = properties.getProperty("backgrouondImageRotation");
                // Files written without the rotation key load with a rotation of 0.
                if (bgImageRot == null) {
                    this.setBackgroundImageRotation(0);
                }
                else {
                    this.setBackgroundImageRotation(Integer.parseInt(bgImageRot));
                }
                String oldIds = properties.getProperty("oldIds");
                StringTokenizer stringTokenizer = new StringTokenizer(oldIds, "|");
                // addOldId appends, so ids read here follow any already in the list instead of
                // replacing them.
                while (stringTokenizer.hasMoreElements()) {
                    this.addOldId(stringTokenizer.nextElement().toString());
                }
                loaded = true;
            }
            catch (IOException ioe) {
                SBLog.e("SBM", "Could not load performance data from file " + this.getLocation() + "/data.properties");
            }
        }
        return loaded;
    }

    void setCharacter(String character) {
        _character = character;
    }

    String getCharacter() {
        return _character;
    }

    void setAudioFile(String audioFile) {
        _audioFile = audioFile;
    }

    String getAudioFile() {
        return _audioFile;
    }

    void setTranscription(String transcription) {
        _transcription = transcription;
    }

    void setCombinedUtterance(String utt) {
        _combinedUtterance = utt;

        // Scan out emotional phrases from the utterance
        String[] tokens = utt.trim().replaceAll(" +", " ").split(" ");

        int wordCount = 0;
        String curMarkupEmotion = "";
        int curMarkupWord = 0;
        StringBuilder utteranceBuilder = new StringBuilder();
        StringBuilder markupBuilder = new StringBuilder();
        for (int t = 0; t < tokens.length; t++) {
            String cleanToken = tokens[t];
            if (cleanToken.startsWith("[") && cleanToken.endsWith("]")) {
                // Record curMarkupEmotion onto emotions string
                if (curMarkupEmotion != "") {
                    markupBuilder.append(curMarkupEmotion);
                    markupBuilder.append("=");
                    // An equal count means no word came after the tag, so the start is moved back
                    // by one to cover the preceding word.
                    if (curMarkupWord < wordCount) {
                        markupBuilder.append(String.valueOf(curMarkupWord));
                    }
                    else {
                        markupBuilder.append(String.valueOf(curMarkupWord - 1));
                    }
                    markupBuilder.append(":");
                    markupBuilder.append(String.valueOf(wordCount));
                    markupBuilder.append("|");
                }
                // The name between the brackets becomes the open phrase, which starts at the index
                // the next word will take.
                curMarkupEmotion = cleanToken.substring(1, cleanToken.length() - 1);
                curMarkupWord = wordCount;
            }
            else {
                // A space goes between words, not before the first one.
                if (wordCount > 0) {
                    utteranceBuilder.append(" ");
                }
                utteranceBuilder.append(cleanToken);
                ++wordCount;
            }
        }

        // Record last markup into emotions string
        if (curMarkupEmotion != "") {
            markupBuilder.append(curMarkupEmotion);
            markupBuilder.append("=");
            if (curMarkupWord < wordCount) {
                markupBuilder.append(String.valueOf(curMarkupWord));
            }
            else {
                markupBuilder.append(String.valueOf(curMarkupWord - 1));
            }
            markupBuilder.append(":");
            markupBuilder.append(String.valueOf(wordCount));
        }

        String finalUtterance = utteranceBuilder.toString();
        String finalMarkup = markupBuilder.toString();
        // Both derived values are replaced on every call, so an earlier setTranscription does not
        // survive a new utterance.
        this.setTranscription(finalUtterance);
        this.setEmotionalPhrases(finalMarkup);
        SBLog.d("SBM", "Emotional phrases = " + finalMarkup);

    }

    String getCombinedUtterance() { return _combinedUtterance; }

    String getTranscription() {
        return _transcription;
    }

    void setIntensity(float intensity) {
        _intensity = intensity;
    }

    float getIntensity() {
        return _intensity;
    }

    void setEmotion(String emotion) {
        _emotion = emotion;
    }

    String getEmotion() {
        return _emotion;
    }

    void setEmotionalPhrases(String emotionalPhrases) {
        _emotionalPhrases = emotionalPhrases;
    }

    String getEmotionalPhrases() {
      return _emotionalPhrases;
    }

    void setThought(String thought) {
        _thought = thought;
    }

    String getThought() {
        return _thought;
    }

    void setVoiceQuality(String voiceQuality) {
        _voiceQuality = voiceQuality;
    }

    String getVoiceQuality() {
        return _voiceQuality;
    }

    void setTimestamp(String timestamp) {
        _timestamp = timestamp;
    }

    String getTimestamp() {
        return _timestamp;
    }

    void setAudioTransfer(boolean val) {
        _audioTransfer = val;
    }

    boolean getAudioTransfer() {
        return _audioTransfer;
    }

    void setVideoTransfer(boolean val) {
        _videoTransfer = val;
    }

    boolean getVideoTransfer() {
        return _videoTransfer;
    }

    void setNumChecks(int val) {
        _numChecks = val;
    }

    int getNumChecks() {
        return _numChecks;
    }

    void setVideoFile(String videoFile) {
      _videoFile = videoFile;
    }

    String getVideoFile() {
        return _videoFile;
    }

    void setXMLFile(String xmlFile) {
        _xmlFile = xmlFile;
        SBLog.d("SBM", "Saved XML to " + xmlFile);
    }

    String getXMLFile() {
        return _xmlFile;
    }

    void setWavFile(String wavFile) {
        _wavFile = wavFile;
    }

    String getWavFile() {
        return _wavFile;
    }

    /**
     * A null color, which load passes when the key is absent, becomes "#000000" and not the
     * constructor's default.
     */
    void setBackgroundColor(String color) {
        if (color != null) {
          _backgroundColor = color;
        }
        else {
          _backgroundColor = "#000000";
        }
    }

    String getBackgroundColor() {
      return _backgroundColor;
    }

    /**
     * Null maps to "" so that save never hands a null value to Properties.
     */
    void setBackgroundImage(String image) {
        if (image != null) {
          _backgroundImage = image;
        }
        else {
          _backgroundImage = "";
        }
    }

    String getBackgroundImage() {
      return _backgroundImage;
    }

    void setBackgroundImageRotation(int rotation) {
      _backgroundImageRotation = rotation;
    }

    int getBackgroundImageRotation() {
      return _backgroundImageRotation;
    }

    /**
     * Duplicates are not filtered; each call adds one entry.
     */
    void addOldId(String oldId) {
        _oldIds.add(oldId);
    }

    /**
     * Returns the live list, so changes the caller makes show up in the next save.
     */
    Vector<String> getOldIds() {
        return _oldIds;
    }
}
