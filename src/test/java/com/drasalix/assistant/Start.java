/*
 * Runs the app's start once under Robolectric and prints the expanded notification's visible texts
 * instead of asserting them. start grants usage access and fixes memory and battery before
 * MainActivity launches, because the service reads them when it posts. print then walks the
 * inflated view tree depth first.
 */
package com.drasalix.assistant;

import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.BatteryManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The app's start, with Robolectric as the host: launches MainActivity as the launcher does,
 * starts the service it asks for with usage access granted, and prints the notification's texts.
 * Run it with: mvn -B -q test -Dtest=Start
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

	@Test
	public void start() {
		Application app = RuntimeEnvironment.getApplication();
		// With usage access allowed, MainActivity opens no usage-access settings screen, as
		// StartTest checks.
		shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE)).setMode(
				AppOpsManager.OPSTR_GET_USAGE_STATS, app.getApplicationInfo().uid, app.getPackageName(),
				AppOpsManager.MODE_ALLOWED);
		ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
		memory.totalMem = 4L << 30;
		// 3L << 29 is 1.5 GiB available out of the 4 GiB total.
		memory.availMem = 3L << 29;
		shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setMemoryInfo(memory);
		app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
				.putExtra(BatteryManager.EXTRA_LEVEL, 80).putExtra(BatteryManager.EXTRA_SCALE, 100)
				.putExtra(BatteryManager.EXTRA_VOLTAGE, 4000));

		Robolectric.buildActivity(MainActivity.class).setup();
		// Takes the service intent that MainActivity started, so BGService is created with it and
		// startCommand runs with start id 1.
		Intent service = shadowOf(app).getNextStartedService();
		Robolectric.buildService(BGService.class, service).create().startCommand(0, 1);
		try {
			Notification n = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
					.getNotification(1234);
			// Applying the RemoteViews with a null parent inflates a standalone view tree for
			// printing.
			print(n.bigContentView.apply(app, null));
		} finally {
			// Being in finally, this stops the service's monitoring even when fetching or printing
			// the notification fails.
			BGService.setMonitoringEnabled(false, app);
		}
	}

	private static void print(View view) {
		// Only visible TextViews print, under their resource entry name; ViewGroups are walked
		// whatever their own visibility.
		if (view instanceof TextView && view.getVisibility() == View.VISIBLE) {
			System.out.println(view.getResources().getResourceEntryName(view.getId()) + ": "
					+ ((TextView) view).getText());
		} else if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				print(((ViewGroup) view).getChildAt(i));
			}
		}
	}
}
