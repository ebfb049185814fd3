package com.dortetor.chatavatars;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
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
        share.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(videoFile)));
        startActivity(Intent.createChooser(share, "Share your performance"));
        finish();
    }
}
