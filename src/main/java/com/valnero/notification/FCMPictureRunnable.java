/*
 * When posted (FCMMessageService posts it to the main looper), starts a PictureLoadingTask for the
 * picture URI that reports to the listener; does nothing if either is null.
 */
package com.valnero.notification;

public class FCMPictureRunnable implements Runnable
{
    private PictureLoadingListener _listener	    = null;
    private String _pictureURI				        = null;

    public FCMPictureRunnable(PictureLoadingListener listener_, String bigPictureURI_)
    {
        this._listener 	    = listener_;
        this._pictureURI    = bigPictureURI_;
    }

    @Override
    public void run()
    {
        if(this._listener != null && this._pictureURI != null)
        {
            PictureLoadingTask loadingTask 	= new PictureLoadingTask(_listener);
            loadingTask.execute(_pictureURI);
        }
    }
}
