/*
 * Stand-in for the QR scanner screen com.google.zxing.CaptureActivity, which no public registry
 * serves: instead of a live camera preview it asks the camera app for a picture and decodes the
 * QR code in it with zxing core. The code's text is returned as the extra "result".
 */
package com.google.zxing;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.widget.Toast;

import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import java.io.File;

public class CaptureActivity extends Activity {
    public static final String PICTURE_NAME = "scan.jpg";
    private static final int TAKE_PICTURE = 1;

    private File picture;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        picture = new File(getCacheDir(), PICTURE_NAME);
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT,
                FileProvider.getUriForFile(this, getPackageName() + ".fileProvider", picture));
        intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        startActivityForResult(intent, TAKE_PICTURE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        String text = resultCode == RESULT_OK ? decode(picture) : null;
        if (text == null) {
            if (resultCode == RESULT_OK) {
                Toast.makeText(this, "未识别到二维码", Toast.LENGTH_SHORT).show();
            }
            setResult(RESULT_CANCELED);
        } else {
            setResult(RESULT_OK, new Intent().putExtra("result", text));
        }
        finish();
    }

    static String decode(File file) {
        Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
        if (bitmap == null) {
            return null;
        }
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        BinaryBitmap image = new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(width, height, pixels)));
        try {
            return new QRCodeReader().decode(image).getText();
        } catch (ReaderException e) {
            return null;
        }
    }
}
