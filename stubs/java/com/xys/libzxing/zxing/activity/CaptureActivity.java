/*
 * Stand-in for the QR scanner library's CaptureActivity. A camera is a device, so this stand-in
 * takes the camera's view from a picture file, AMylock/scan.png in external storage, decodes the
 * QR code in it with zxing core and returns RESULT_OK with the text as extra "result", or
 * RESULT_CANCELED when it finds none.
 */
package com.xys.libzxing.zxing.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Environment;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.common.HybridBinarizer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

public class CaptureActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        File picture = new File(Environment.getExternalStorageDirectory(), "AMylock/scan.png");
        String text = null;
        try (FileInputStream in = new FileInputStream(picture)) {
            Bitmap bitmap = BitmapFactory.decodeStream(in);
            text = bitmap == null ? null : decode(bitmap);
        } catch (IOException e) {
            // no picture: the camera sees nothing
        }
        if (text == null) {
            setResult(RESULT_CANCELED);
        } else {
            setResult(RESULT_OK, new Intent().putExtra("result", text));
        }
        finish();
    }

    public static String decode(Bitmap bitmap) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        try {
            return new MultiFormatReader().decode(new BinaryBitmap(new HybridBinarizer(
                    new RGBLuminanceSource(width, height, pixels)))).getText();
        } catch (ReaderException e) {
            return null;
        }
    }
}
