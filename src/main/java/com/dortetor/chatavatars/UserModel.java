package com.dortetor.chatavatars;

/**
 * The user's state for this run: the data folder, the preferences kept in it and the server in
 * use.
 */
public class UserModel {

    private static UserModel _userModel = null;

    private String _dataFolder = "";
    private String _server = "";
    private UserPreferences _userPreferences = null;

    public static UserModel getUserModel() {
        if (_userModel == null) {
            _userModel = new UserModel();
        }
        return _userModel;
    }

    /**
     * A new data folder drops the preferences loaded from the old one.
     */
    public void setDataFolder(String dataFolder) {
        if (!dataFolder.equals(_dataFolder)) {
            _userPreferences = null;
        }
        _dataFolder = dataFolder;
    }

    public String getDataFolder() {
        return _dataFolder;
    }

    /**
     * Loaded from the data folder on first use, so the folder is set first.
     */
    public UserPreferences getUserPreferences() {
        if (_userPreferences == null) {
            _userPreferences = new UserPreferences(_dataFolder);
            _userPreferences.load();
        }
        return _userPreferences;
    }

    public void setServer(String server) {
        _server = server;
    }

    public String getServer() {
        return _server;
    }
}
