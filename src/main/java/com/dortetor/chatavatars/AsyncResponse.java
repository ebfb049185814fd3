/*
 * Callback for ActivityTask, which runs processCmd in the background and then processFinish on the
 * UI thread.
 */
package com.dortetor.chatavatars;

import org.json.JSONObject;

public interface AsyncResponse {
    /**
     * ActivityTask always passes null for json.
     */
    public void processFinish(String result, String command, JSONObject json);
    public void processCmd(String command);
}
