/*
 * Callback that receives the bitmap once a picture has loaded.
 */
package com.valnero.notification;

import android.graphics.Bitmap;

interface PictureLoadingTaskListener {
    void onPictureLoaded(Bitmap picture);
}
