/*
 * Application class that loads MultiDex while the base context is attached. On Android O and later
 * it also registers two notification channels at startup: a default one and a silent one used for
 * playback.
 */
package com.galdabex.meplayer;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;
import android.support.multidex.MultiDex;
import android.support.multidex.MultiDexApplication;

public class MePlayerApp extends MultiDexApplication {

    @Override
    public void onCreate() {
        super.onCreate();

        /* Create a NotificationChannel with default channel id */
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel myNotificationChannel = new NotificationChannel(getString(R.string.default_notification_channel_id),
                    "Notifications", NotificationManager.IMPORTANCE_DEFAULT);

            NotificationManager myNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            myNotificationManager.createNotificationChannel(myNotificationChannel);

            /* Create a NotificationChannel for service */
            myNotificationChannel = new NotificationChannel(getString(R.string.play_channel_id),
                    getString(R.string.play_channel_name), NotificationManager.IMPORTANCE_DEFAULT);
            // disable sound
            myNotificationChannel.setSound(null, null);
            myNotificationManager.createNotificationChannel(myNotificationChannel);
        }
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Installing here loads the secondary dex files before onCreate or any other app code
        // runs.
        MultiDex.install(this);
    }

}
