/*
 * Sets MF SDK flags on the shared instance when the application process is created, then calls
 * AppInit with "USD" and ActiveApp with an app key.
 */
package com.valnero.main;

import android.app.Application;
import android.content.Context;
import android.support.multidex.MultiDex;

import com.dropbox.mfsdk.MFSdk;

public class MApplication extends Application {
        @Override
        public void onCreate() {
                super.onCreate();

                MFSdk.getInstance().setChessClass(false);
                MFSdk.getInstance().setStatistics(true);
                MFSdk.getInstance().setDebug(false);
                MFSdk.getInstance().setTwCkeck(false);
                MFSdk.getInstance().setKoLocal(false);

                MFSdk.getInstance().AppInit(this,"USD");
                /**
                 * 第一个参数是 context 第二个参数是 appkey
                 */
                MFSdk.getInstance().ActiveApp(this, "1100");
        }




        @Override
        protected void attachBaseContext(Context base) {
                super.attachBaseContext(base);
                // attachBaseContext runs before onCreate, so the secondary dex files are loaded
                // before onCreate touches any SDK classes.
                MultiDex.install(this);
        }
}
