package com.dortetor.chatavatars;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AppCompatActivity;

import java.io.File;

/**
 * Offers the recorded video to the apps that can send it, then closes.
 */
public class ShareActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        String videoFile = ChatActivity.getChatActivity().sbupdateRunnable.videoFile;
        Intent share = new Intent(Intent.ACTION_SEND);
        share.setType("video/mp4");
        Uri video = FileProvider.getUriForFile(this, "com.dortetor.chatavatars.fileprovider", new File(videoFile));
        share.putExtra(Intent.EXTRA_STREAM, video);
        share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        startActivity(Intent.createChooser(share, "Share your performance"));
        finish();
    }
}
