package com.galdabex.meplayer;

import android.support.v4.app.NotificationCompat;

/**
 * Popup window of the captioned player; PopupPlayServiceNoCaption does the work. The player starts
 * this one as a foreground service, so it shows a notification while the popup is up.
 */
public class PopupPlayService extends PopupPlayServiceNoCaption {
	static final int ID_NOTI_POPUP = 2;

	@Override
	public void onCreate() {
		super.onCreate();
		// The title is read from Comm.title once, at creation, and is not updated afterwards.
		startForeground(ID_NOTI_POPUP, new NotificationCompat.Builder(this, getString(R.string.play_channel_id))
				.setSmallIcon(R.drawable.icon_list)
				.setContentTitle(Comm.title)
				.build());
	}

	@Override
	public void onDestroy() {
		// The notification is removed before super tears the popup down.
		stopForeground(true);
		super.onDestroy();
	}
}
