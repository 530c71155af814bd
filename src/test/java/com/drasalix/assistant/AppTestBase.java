/*
 * Base of the Robolectric tests: before each test it clears or nulls the mutable statics of the
 * service, the system info class and the settings, then sets known start values; after each test
 * it sets exit, stops monitoring and waits for the thread. Helpers write service statics by
 * reflection, set memory figures, fetch the posted notification and supply a stats service.
 */
package com.drasalix.assistant;

import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.usage.NetworkStatsManager;
import android.content.Context;
import android.net.INetworkStatsService;
import android.net.INetworkStatsSession;
import android.net.NetworkStats;
import android.net.NetworkTemplate;
import android.telephony.TelephonyManager;
import android.support.v4.util.LruCache;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Map;

/**
 * Robolectric keeps the app's static fields from one test to the next, while each test has a new
 * application: every test starts from the app's first state and stops the monitor thread after.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

	protected Application app;

	@Before
	public void resetStatics() throws Exception {
		app = RuntimeEnvironment.getApplication();
		// Only non-final statics are touched: maps are cleared and LruCaches emptied in place,
		// fields typed from android packages, settings, service or Thread are set to null, and
		// other types such as primitives keep their value unless reassigned below.
		for (Class<?> c : new Class<?>[] {BGService.class, SystemInfo.class, AppSettings.class}) {
			for (Field f : c.getDeclaredFields()) {
				if (!Modifier.isStatic(f.getModifiers()) || Modifier.isFinal(f.getModifiers())) {
					continue;
				}
				f.setAccessible(true);
				Object value = f.get(null);
				if (value instanceof Map) {
					((Map<?, ?>) value).clear();
				} else if (value instanceof LruCache) {
					((LruCache<?, ?>) value).evictAll();
				} else if (f.getName().equals("uiHandler")) {
					// uiHandler is left as it is, though its android type would otherwise have it
					// set to null.
					continue;
				} else if (f.getType().getName().startsWith("android.") || f.getType() == AppSettings.class
						|| f.getType() == BGService.class || f.getType() == Thread.class) {
					f.set(null, null);
				}
			}
		}
		set("batteryFraction", 0d);
		set("currentPackageName", "");
		set("lastNotifiedPackage", "");
		set("deltaTotalBytes", -1L);
		set("lastTotalBytes", -1L);
		// Each test starts with monitoring flagged as running, small icons, and usage access not
		// yet granted.
		BGService.isRunning = true;
		BGService.useLargeIconMode = false;
		BGService.usageAccessGranted = false;
		AppSettings.exit = false;
		// The settings singleton was nulled above, so this builds one on this test's application
		// and loads its preferences into the static fields.
		AppSettings.getInstance(app).refresh();
		MoreDialogActivity.isShown = false;
	}

	@After
	public void stopMonitor() throws Exception {
		// The thread is read first, since turning monitoring off is expected to clear the field;
		// the join is limited to 5 seconds so a stuck thread cannot hang the run.
		Thread thread = BGService.backgroundThread;
		AppSettings.exit = true;
		BGService.setMonitoringEnabledQuiet(false, app);
		if (thread != null) {
			thread.join(5000);
		}
	}

	protected static void set(String name, Object value) throws Exception {
		Field f = BGService.class.getDeclaredField(name);
		f.setAccessible(true);
		f.set(null, value);
	}

	protected void setMemory(long total, long avail) {
		ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
		memory.totalMem = total;
		memory.availMem = avail;
		// ActivityManager.getMemoryInfo then returns these figures, such as 4 GiB total with 1 GiB
		// free.
		shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setMemoryInfo(memory);
	}

	protected Notification postedNotification() {
		// 1234 is the id the service posts its notification under; the result is null when nothing
		// is posted there.
		return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(1234);
	}

	/**
	 * A system stats service with no traffic to report, which Robolectric lacks. The phone state isn't
	 * granted, so the mobile queries fail.
	 */
	protected void serveNetworkStats() throws Exception {
		shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setReadPhoneStatePermission(false);
		final INetworkStatsSession session = new INetworkStatsSession.Default() {
			@Override
			public NetworkStats getSummaryForAllUid(NetworkTemplate template, long start, long end, boolean tags) {
				// Each summary query gets a NetworkStats with no entries, so every total reads as
				// zero.
				return new NetworkStats(end, 0);
			}
		};
		set("networkStatsManager", new NetworkStatsManager(app, new INetworkStatsService.Default() {
			@Override
			public INetworkStatsSession openSessionForUsageStats(int flags, String callingPackage) {
				return session;
			}
		}));
	}
}
