package com.valnero.notification;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.Log;

import java.io.InputStream;
import java.net.URL;

/**
 * Loads a push message's picture off the main thread and hands it to the listener on the main
 * thread; null when it can't be loaded, so the message still shows.
 */
class PictureLoadingTask extends AsyncTask<String, Void, Bitmap> {
    private PictureLoadingTaskListener _listener = null;

    public PictureLoadingTask(PictureLoadingTaskListener listener_)
    {
        super();
        _listener = listener_;
    }

    @Override
    protected Bitmap doInBackground(String... pictureURI_)
    {
        Bitmap picture = null;
        String failure = "not a picture";
        try
        {
            InputStream input = new URL(pictureURI_[0]).openStream();
            try
            {
                picture = BitmapFactory.decodeStream(input);
            }
            finally
            {
                input.close();
            }
        }
        catch (Exception e)
        {
            failure = e.toString();
        }
        if (picture == null)
        {
            Log.w("DC_NOTIFICATION", String.format("PictureLoadingTask Fail url:%s %s", pictureURI_[0], failure));
        }
        return picture;
    }

    @Override
    protected void onPostExecute(Bitmap picture_)
    {
        _listener.onPictureLoaded(picture_);
    }
}
