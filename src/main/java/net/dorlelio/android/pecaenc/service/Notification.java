/*
 * Wraps the platform notification that moves the given service into and out of the foreground.
 * show builds an ongoing notification from three string resources, with an upload icon and a tap
 * action that opens MainActivity, and passes it to Service.startForeground. hide calls
 * stopForeground(true), which also removes the notification.
 */
package net.dorlelio.android.pecaenc.service;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;

import net.dorlelio.android.pecaenc.MainActivity;
import net.dorlelio.android.pecaenc.R;

public class Notification {
	private Service service;
	private android.app.Notification notification;
	
	public Notification(Service svc) {
		this.service = svc;
	}

	@SuppressWarnings("deprecation")
	void show(int notificationID) {
		String ticker = getResourcesString(service, R.string.notification_ticker);
		String title = getResourcesString(service, R.string.notification_title);
		String msg = getResourcesString(service, R.string.notification_msg);
		int icon = android.R.drawable.stat_sys_upload;
		long when = System.currentTimeMillis();
		
		Intent intent = new Intent(service, MainActivity.class);
		if( notification == null ) {
			// Created once and then reused, so the icon, ticker and timestamp from the first show
			// stay; later calls only refresh the title, text and intent.
			notification = new android.app.Notification(icon, ticker, when);
		}
		PendingIntent pintent = PendingIntent.getActivity(service, 0, intent, 0);
		notification.setLatestEventInfo(service, title, msg, pintent);
		// Plain assignment replaces any other flags, leaving the notification marked only as
		// ongoing.
		notification.flags = android.app.Notification.FLAG_ONGOING_EVENT;
		service.startForeground(notificationID, notification);
	}

	void hide() {
		// This calls the platform's stopForeground(boolean), not BackgroundService's no-argument
		// method, so there is no call loop; true removes the notification.
		service.stopForeground(true);
	}
	
	String getResourcesString(Context context, int id) {
		return context.getResources().getString(id);
	}

}
