package com.galdabex.meplayer;

import android.app.Notification;
import android.app.Service;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import java.io.IOException;

/**
 * Plays the sound of Comm.mp3Path from Comm.lastVideoPos in Comm.mp, with a notification, and
 * stops itself at the end. A player that starts takes over Comm.mp and stops this service.
 */
public class Mp3Service extends Service {

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Notification noti = new NotificationCompat.Builder(this, getString(R.string.play_channel_id))
				.setSmallIcon(R.drawable.icon_list)
				.setContentTitle(Comm.title)
				.setContentText(getString(R.string.play_sound))
				.build();
		// The notification goes up before the file is opened, so it is shown even when preparing
		// fails and the service stops at once.
		startForeground(Comm.ID_NOTI_PLAYMP3, noti);

		try {
			Comm.mp = new MediaPlayer();
			Comm.mp.setDataSource(Comm.mp3Path);
			Comm.mp.prepare();
			// Seeking is done after prepare, and resumes the sound at the position the video
			// reached.
			Comm.mp.seekTo(Comm.lastVideoPos);
			Comm.mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
				@Override
				public void onCompletion(MediaPlayer mp) {
					// Stopping leads to onDestroy, which releases Comm.mp.
					stopSelf();
				}
			});
			Comm.mp.start();
		} catch (IOException e) {
			// On a file that cannot be read the service stops, and onDestroy releases the
			// half-built player.
			Log.d("ME", "Mp3Service: " + e.getMessage());
			stopSelf();
		}
		// The service is not restarted after the system kills it.
		return START_NOT_STICKY;
	}

	@Override
	public void onDestroy() {
		if (Comm.mp != null) {
			Comm.mp.release();
			Comm.mp = null;
		}
		stopForeground(true);
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
