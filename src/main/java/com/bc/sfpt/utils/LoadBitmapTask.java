/*
 * Decodes the image file whose path is the first parameter and returns it turned by the rotation
 * degree that PhoneUtils reads for that file.
 */
package com.bc.sfpt.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

public class LoadBitmapTask extends BaseTask<String, Bitmap> {

    public LoadBitmapTask(Context context) {
        super(context);
    }

    @Override
    protected Bitmap doInBackground(String... params) {
        Bitmap bitmap = BitmapFactory.decodeFile(params[0]);
        int digree = PhoneUtils.readPictureDegree(params[0]);
        if (digree != 0) {
            return BitmapUtils.rotateBitmap(bitmap, digree);
        }
        return bitmap;
    }

}
