package com.dortetor.chatavatars;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;

/**
 * Edits the settings a user sets: the server address (the debug server) and local mode; also opens
 * the avatar editor.
 */
public class SettingsActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);

        final UserPreferences up = UserModel.getUserModel().getUserPreferences();
        final EditText serverText = (EditText) findViewById(R.id.settingsServer);
        final CheckBox localModeCheck = (CheckBox) findViewById(R.id.settingsLocalMode);
        serverText.setText(up.getServer());
        localModeCheck.setChecked(up.getLocalMode());

        Button avatarButton = (Button) findViewById(R.id.settingsAvatarButton);
        avatarButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                startActivity(new Intent(SettingsActivity.this, AvatarActivity.class));
            }
        });

        Button saveButton = (Button) findViewById(R.id.settingsSaveButton);
        saveButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                String server = serverText.getText().toString().trim();
                up.setServer(server);
                up.setLocalMode(localModeCheck.isChecked());
                up.save();
                if (!server.equals("")) {
                    UserModel.getUserModel().setServer(server);
                }
                finish();
            }
        });
    }
}
