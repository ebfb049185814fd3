package com.dortetor.chatavatars;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * The licence agreement shown before the app starts. Accepting is remembered, so later starts go
 * straight on; declining closes the app.
 */
public class SimpleEULA {

    static final String EULA_ACCEPTED = "eula_accepted";

    private final WelcomeActivity _activity;

    public SimpleEULA(WelcomeActivity activity) {
        _activity = activity;
    }

    public void show() {
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(_activity);
        if (prefs.getBoolean(EULA_ACCEPTED, false)) {
            _activity.afterEULAAgreement();
            return;
        }

        new AlertDialog.Builder(_activity)
                .setTitle(R.string.eula_title)
                .setMessage(R.string.eula_text)
                .setCancelable(false)
                .setPositiveButton(R.string.eula_accept, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        prefs.edit().putBoolean(EULA_ACCEPTED, true).apply();
                        dialog.dismiss();
                        _activity.afterEULAAgreement();
                    }
                })
                .setNegativeButton(R.string.eula_decline, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        _activity.finish();
                    }
                })
                .show();
    }
}
