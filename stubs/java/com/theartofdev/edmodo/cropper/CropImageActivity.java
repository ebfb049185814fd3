package com.theartofdev.edmodo.cropper;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Stand-in for the image cropper library's screen (no registry serves it): it asks the user for an
 * image, crops its centre to the requested aspect ratio, writes the result to a PNG file and
 * returns that file's Uri.
 */
public class CropImageActivity extends Activity {

    static final int PICK_IMAGE = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The library's screen lets the user move the crop; this one takes the centre without
        // asking.
        Intent pick = new Intent(Intent.ACTION_GET_CONTENT);
        pick.setType("image/*");
        startActivityForResult(pick, PICK_IMAGE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode != RESULT_OK || data == null || data.getData() == null) {
            setResult(RESULT_CANCELED);
            finish();
            return;
        }
        Intent result = new Intent();
        try {
            Bitmap image;
            try (InputStream in = getContentResolver().openInputStream(data.getData())) {
                image = BitmapFactory.decodeStream(in);
            }
            if (image == null) {
                throw new IOException("Not an image: " + data.getData());
            }
            Bitmap cropped = cropCentre(image, getIntent().getIntExtra(CropImage.EXTRA_ASPECT_X, 0),
                    getIntent().getIntExtra(CropImage.EXTRA_ASPECT_Y, 0));
            File file = new File(getCacheDir(), "cropped_" + System.currentTimeMillis() + ".png");
            try (FileOutputStream out = new FileOutputStream(file)) {
                // PNG at quality 100, where the library defaults to JPEG.
                cropped.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            result.setData(Uri.fromFile(file));
            setResult(RESULT_OK, result);
        } catch (IOException e) {
            result.putExtra(CropImage.EXTRA_ERROR, e);
            setResult(CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE, result);
        }
        finish();
    }

    /**
     * The largest centred part of the image with the ratio aspectX:aspectY; a missing ratio keeps
     * the whole image.
     */
    static Bitmap cropCentre(Bitmap image, int aspectX, int aspectY) {
        if (aspectX <= 0 || aspectY <= 0) {
            return image;
        }
        int width = image.getWidth();
        int height = image.getHeight();
        if ((long) width * aspectY > (long) height * aspectX) {
            width = (int) ((long) height * aspectX / aspectY);
        } else {
            height = (int) ((long) width * aspectY / aspectX);
        }
        return Bitmap.createBitmap(image, (image.getWidth() - width) / 2, (image.getHeight() - height) / 2, width, height);
    }
}
