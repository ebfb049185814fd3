package com.dortetor.chatavatars;

import edu.bellalia.ict.sbmobile.SBLog;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Properties;

/**
 * The user's settings, persisted like PerformanceData as a properties file in the data folder.
 */
public class UserPreferences {

    protected String _folder;
    protected Properties _properties = new Properties();

    UserPreferences(String folder) {
        _folder = folder;
    }

    String getFile() {
        return _folder + "/preferences.properties";
    }

    boolean load() {
        File file = new File(getFile());
        if (!file.exists()) {
            return false;
        }
        try (FileInputStream in = new FileInputStream(file)) {
            _properties.load(in);
            return true;
        } catch (IOException ioe) {
            SBLog.e("SBM", "Could not load preferences from " + getFile());
            return false;
        }
    }

    boolean save() {
        new File(_folder).mkdirs();
        try (FileOutputStream out = new FileOutputStream(getFile())) {
            _properties.store(out, "userpreferences");
            return true;
        } catch (IOException ioe) {
            SBLog.e("SBM", "Could not save preferences to " + getFile());
            return false;
        }
    }

    private String get(String key, String defaultValue) {
        return _properties.getProperty(key, defaultValue);
    }

    private void set(String key, String value) {
        _properties.setProperty(key, value == null ? "" : value);
    }

    // The debug server; "" means the locator is asked for the server.
    String getServer() { return get("server", ""); }
    void setServer(String server) { set("server", server); }

    String getDataVersion() { return get("dataVersion", ""); }
    void setDataVersion(String version) { set("dataVersion", version); }

    boolean getLocalMode() { return Boolean.parseBoolean(get("localMode", "false")); }
    void setLocalMode(boolean localMode) { set("localMode", Boolean.toString(localMode)); }

    // gender|eyes|skin|hair
    String getAvatarPreferences() { return get("avatarPreferences", ""); }
    void setAvatarPreferences(String prefs) { set("avatarPreferences", prefs); }

    void setGender(String gender) { set("gender", gender); }

    String getCharacter() { return get("character", ""); }
    void setCharacter(String character) { set("character", character); }

    String getVoiceQuality() { return get("voiceQuality", "funny"); }
    void setVoiceQuality(String voiceQuality) { set("voiceQuality", voiceQuality); }

    boolean getIsFirstTime() { return Boolean.parseBoolean(get("isFirstTime", "true")); }
    void setIsFirstTime(boolean isFirstTime) { set("isFirstTime", Boolean.toString(isFirstTime)); }

    String getDefaultBackgroundColor() { return get("defaultBackgroundColor", "#5c88be"); }
    void setDefaultBackgroundColor(String color) { set("defaultBackgroundColor", color); }

    String getDefaultBackgroundImage() { return get("defaultBackgroundImage", ""); }
    void setDefaultBackgroundImage(String image) { set("defaultBackgroundImage", image); }

    int getDefaultBackgroundImageRotation() { return Integer.parseInt(get("defaultBackgroundImageRotation", "0")); }
    void setDefaultBackgroundImageRotation(int rotation) { set("defaultBackgroundImageRotation", Integer.toString(rotation)); }
}
