/*
 * Crops a picture chosen by the caller and hands the result back. The source comes from the "uri"
 * extra, is decoded by a LoadBitmapTask and shown in the crop view at the outputX by outputY
 * target size. The ok button then runs CropWorkerThread, which writes a JPEG to the "output" path,
 * puts the bitmap in the "data" extra when "return_data" is true, or does both. The status field
 * lets the worker start at most once, and the activity finishes after the worker runs whether or
 * not it succeeded.
 */
package com.bc.sfpt.ui;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;
import android.widget.ViewSwitcher;

import com.bc.sfpt.utils.BaseTask;
import com.bc.sfpt.utils.FileUtils;
import com.bc.sfpt.utils.LoadBitmapTask;
import com.bc.sfpt.utils.MStringUtils;
import com.bc.sfpt.widget.CropImageView;
import com.becom.xsyk.R;

import java.io.FileOutputStream;
import java.io.IOException;

public class CropperActivity extends Activity implements View.OnClickListener {
    private CropImageView cropImage;
    private ViewSwitcher switcher;
    private Button ok, cancel;
    /**
     * Set to RUNNING on the first ok tap and never reset, so later taps do nothing.
     */
    private WorkStatus status = WorkStatus.PENDING;
    private CropWorkerThread thread;

    private int outputX;
    private int outputY;
    private int quality;
    private String writePath;
    private boolean returnData;
    /**
     * The launching intent is kept and reused as the result intent, so the caller's own extras
     * come back along with "data".
     */
    private Intent intent;
    /**
     * Used when the caller passes no outputX or outputY extra; quality likewise defaults to 100.
     */
    private final int defaultOutputX = 240;
    private final int defaultOutputY = 240;

    private enum WorkStatus {
        RUNNING, PENDING
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.cropper_activity);
        initView();

        intent = this.getIntent();
        outputX = intent.getIntExtra("outputX", defaultOutputX);
        outputY = intent.getIntExtra("outputY", defaultOutputY);
        quality = intent.getIntExtra("quality", 100);

        Uri uri = intent.getParcelableExtra("uri");

        // Without a uri only a toast is shown; the activity stays open and no image is loaded.
        if (uri == null) {
            Toast.makeText(getApplicationContext(), R.string.uri_read_failed, Toast.LENGTH_SHORT).show();
        } else {
            String path = FileUtils.getAbsolutePathFromUri(this, uri);
            startLoadBitmapTask(path);
        }

        // Either extra may be absent: a null or empty path skips the file write, and return_data
        // defaults to false.
        writePath = intent.getStringExtra("output");
        returnData = intent.getBooleanExtra("return_data", false);
    }

    /**
     * On success the switcher moves to its next child and the bitmap is set with the target size;
     * on failure a toast is shown and the activity closes.
     */
    private void startLoadBitmapTask(String path) {
        LoadBitmapTask task = new LoadBitmapTask(this);
        task.setTaskListener(new BaseTask.TaskListener<Bitmap>() {

            @Override
            public void onSucess(Bitmap result) {
                switcher.showNext();
                cropImage.setDrawable(new BitmapDrawable(null, result), outputX, outputY);
            }

            @Override
            public void onFailed(Exception ex) {
                Toast.makeText(getApplicationContext(), R.string.ex_picture_not_found, Toast.LENGTH_SHORT).show();
                finish();
            }
        });
        task.execute(path);
    }

    private void initView() {
        cropImage = (CropImageView) this.findViewById(R.id.cropper);
        switcher = (ViewSwitcher) this.findViewById(R.id.switcher);
        ok = (Button) findViewById(R.id.ok);
        cancel = (Button) findViewById(R.id.cancel);

        ok.setOnClickListener(this);
        cancel.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {

            case R.id.ok: {
                if (status == WorkStatus.PENDING) {
                    status = WorkStatus.RUNNING;
                    thread = new CropWorkerThread();
                    thread.start();
                }
            }
            break;

            case R.id.cancel: {
                this.finish();
            }
            break;
        }
    }

    class CropWorkerThread extends Thread {
        private boolean resultOK;

        @Override
        public void run() {
            // resultOK becomes true if the JPEG write succeeds or if the bitmap is placed in the
            // intent; with neither, the activity finishes without setting a result.
            if (!MStringUtils.isEmpty(writePath)) {
                try {
                    resultOK = writeImage(cropImage.getCropImage(), writePath, quality);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
            if (returnData) {
                try {
                    intent.putExtra("data", cropImage.getCropImage());
                    resultOK = true;
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }

            if (resultOK) {
                CropperActivity.this.setResult(RESULT_OK, intent);
            }
            finish();
        }

        /**
         * Deletes any existing file, creates a new one and compresses the bitmap as JPEG at the
         * given quality; it returns true only when compress succeeds, and once the stream is
         * opened it is closed in every case.
         */
        private boolean writeImage(Bitmap bitmap, String path, int quality) {
            try {
                FileUtils.deleteFile(path);
                if (FileUtils.createFile(path)) {
                    FileOutputStream fos = new FileOutputStream(path);
                    try {
                        if (bitmap.compress(Bitmap.CompressFormat.JPEG, quality, fos)) {
                            fos.flush();
                            return true;
                        }
                    } finally {
                        fos.close();
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            return false;
        }
    }

}
