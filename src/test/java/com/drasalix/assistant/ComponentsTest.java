/*
 * Drives the components end to end: it installs a camera app asking for one dangerous permission,
 * starts the service with fixed memory and battery figures, then checks the posted notification,
 * its buttons, the more dialog, the screen receiver and the quick settings tile. Handler work runs
 * only when the main looper is idled, so each step idles it, and the monitor thread is awaited
 * with join.
 */
package com.drasalix.assistant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.usage.UsageEvents;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PermissionInfo;
import android.os.BatteryManager;
import android.os.Looper;
import android.provider.Settings;
import android.service.quicksettings.Tile;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowUsageStatsManager;

public class ComponentsTest extends AppTestBase {

	private static final String PKG = "com.example.camera";

	private void installCameraApp() {
		PackageInfo info = new PackageInfo();
		info.packageName = PKG;
		info.versionName = "2.1";
		info.applicationInfo = new ApplicationInfo();
		info.applicationInfo.packageName = PKG;
		info.applicationInfo.nonLocalizedLabel = "Camera App";
		// This single camera permission, dangerous and in the camera group, is what the
		// notification later shows as text or as the camera icon.
		info.requestedPermissions = new String[] {"android.permission.CAMERA"};
		shadowOf(app.getPackageManager()).installPackage(info);
		PermissionInfo permission = new PermissionInfo();
		permission.name = "android.permission.CAMERA";
		permission.group = "android.permission-group.CAMERA";
		permission.protectionLevel = PermissionInfo.PROTECTION_DANGEROUS;
		shadowOf(app.getPackageManager()).addPermissionInfo(permission);
	}

	private void startService() {
		// 4L << 30 is 4294967296 bytes total and 1L << 30 is 1073741824 free, so 75% is in use.
		setMemory(4L << 30, 1L << 30);
		// Sent sticky so that a later registration for battery changes gets level 50 of scale 100
		// at once.
		app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 50)
				.putExtra(BatteryManager.EXTRA_SCALE, 100));
		Robolectric.buildService(BGService.class).create().startCommand(0, 1);
	}

	/** The notification that the monitor's message for the foreground app posts. */
	private View showApp() {
		installCameraApp();
		startService();
		Metric metric = new Metric();
		metric.label = PKG;
		// Message 1 carrying a Metric labelled with the package is what the monitor sends for a
		// foreground app; idling lets the handler post the notification before it is read.
		BGService.uiHandler.obtainMessage(1, metric).sendToTarget();
		shadowOf(Looper.getMainLooper()).idle();
		return postedNotification().bigContentView.apply(app, null);
	}

	private void click(View root, int id) {
		root.findViewById(id).performClick();
		// Idling after the click lets whatever the click sends be handled before the checks.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	@Test
	public void foregroundAppReachesTheNotificationThroughTheMonitor() throws Exception {
		installCameraApp();
		startService();
		UsageStatsManager usage = (UsageStatsManager) app.getSystemService(Context.USAGE_STATS_SERVICE);
		// The test relies on the monitor thread finding this foreground event for PKG, stamped
		// now, in the usage stats.
		shadowOf(usage).addEvent(ShadowUsageStatsManager.EventBuilder.buildEvent().setPackage(PKG)
				.setClass(PKG + ".Main").setTimeStamp(System.currentTimeMillis())
				.setEventType(UsageEvents.Event.MOVE_TO_FOREGROUND).build());

		// Polls up to 50 rounds of 100 ms, about five seconds, idling the looper each round, until
		// the big view uses the final layout.
		for (int i = 0; i < 50 && postedNotification().bigContentView.getLayoutId() != R.layout.custom_notification_final; i++) {
			Thread.sleep(100);
			shadowOf(Looper.getMainLooper()).idle();
		}

		View root = postedNotification().bigContentView.apply(app, null);
		assertEquals("Camera App", text(root, R.id.tvAppName));
		assertEquals("Camera ...", text(root, R.id.tvPermission));
	}

	@Test
	public void appTrafficShowsWhenTheMobileQueryFails() throws Exception {
		// The stats service reports no traffic and phone state is denied, so a date range should
		// still appear while mobile shows "-".
		serveNetworkStats();

		View root = showApp();

		assertTrue(text(root, R.id.tvAppTrafficDate).contains(" - "));
		assertEquals("-", text(root, R.id.tvAppTrafficMobile));
	}

	@Test
	public void withoutUsageAccessThePermissionNotificationShows() {
		// Usage access is ignored for this app, so the service is expected to post the permission
		// request without a custom big view.
		shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE)).setMode(
				AppOpsManager.OPSTR_GET_USAGE_STATS, app.getApplicationInfo().uid, app.getPackageName(),
				AppOpsManager.MODE_IGNORED);

		startService();

		Notification n = postedNotification();
		assertEquals(app.getString(R.string.permission_request), n.extras.getString(Notification.EXTRA_TITLE));
		assertNull(n.bigContentView);
	}

	@Test
	public void actionReceiverActions() throws Exception {
		View root = showApp();

		// The content intent should open the system details screen, its data "package:" followed
		// by PKG.
		postedNotification().contentIntent.send();
		shadowOf(Looper.getMainLooper()).idle();
		Intent details = shadowOf(app).getNextStartedActivity();
		assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, details.getAction());
		assertEquals("package:" + PKG, details.getDataString());

		click(root, R.id.ivMore);
		Intent more = shadowOf(app).getNextStartedActivity();
		assertEquals(MoreDialogActivity.class.getName(), more.getComponent().getClassName());
		assertEquals(PKG, more.getStringExtra("packageName"));

		((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
		// Notifications were cancelled just before, so a posted one after this click shows that
		// the click reposted it.
		click(root, R.id.tvAppTrafficWifi);
		assertNotNull(postedNotification());

		// The click turns permissionShowIcon on; the reposted view hides the text, shows the
		// camera icon and hides the microphone icon, matching PKG's one permission. Clicking the
		// icon row then turns it back to names.
		click(root, R.id.tvPermission);
		View icons = postedNotification().bigContentView.apply(app, null);
		assertTrue(AppSettings.permissionShowIcon);
		assertEquals(View.GONE, icons.findViewById(R.id.tvPermission).getVisibility());
		assertEquals(View.VISIBLE, icons.findViewById(R.id.ivPermissionCamera).getVisibility());
		assertEquals(View.GONE, icons.findViewById(R.id.ivPermissionMic).getVisibility());

		click(icons, R.id.permissionIconRow);
		View names = postedNotification().bigContentView.apply(app, null);
		assertFalse(AppSettings.permissionShowIcon);
		assertEquals(View.VISIBLE, names.findViewById(R.id.tvPermission).getVisibility());
		assertEquals(View.GONE, names.findViewById(R.id.permissionIconRow).getVisibility());
	}

	@Test
	public void moreDialogOffersTheAppsActions() {
		installCameraApp();
		String[] actions = {Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Intent.ACTION_UNINSTALL_PACKAGE,
				Intent.ACTION_VIEW, Intent.ACTION_CHOOSER};
		// Each round builds a new dialog activity and clicks item i; the items go details,
		// uninstall, view in store, share chooser, in the order of actions.
		for (int i = 0; i < actions.length; i++) {
			ActivityController<MoreDialogActivity> controller = Robolectric.buildActivity(MoreDialogActivity.class,
					new Intent(app, MoreDialogActivity.class).putExtra("packageName", PKG)).setup();
			assertTrue(MoreDialogActivity.isShown);
			AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
			assertEquals("Camera App", shadowOf(dialog).getTitle().toString());

			shadowOf(dialog).clickOnItem(i);
			shadowOf(Looper.getMainLooper()).idle();

			assertEquals(actions[i], shadowOf(app).getNextStartedActivity().getAction());
			// An item click dismisses the list dialog and the dismiss listener finishes the
			// activity, yet isShown only turns false after destroy.
			assertTrue(controller.get().isFinishing());
			controller.destroy();
			assertFalse(MoreDialogActivity.isShown);
		}
	}

	@Test
	public void screenOffStopsTheMonitorAndScreenOnStartsIt() throws Exception {
		startService();
		Thread monitor = BGService.backgroundThread;
		assertTrue(monitor.isAlive());

		app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
		shadowOf(Looper.getMainLooper()).idle();
		// Screen off should stop the thread within 5 seconds and clear the field; screen on should
		// then start a new thread, read again from the field.
		monitor.join(5000);
		assertFalse(monitor.isAlive());
		assertNull(BGService.backgroundThread);

		app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(BGService.backgroundThread.isAlive());
	}

	@Test
	public void tileFollowsTheMonitorAndAClickTogglesIt() throws Exception {
		startService();
		AppTileService4Android7 tile = Robolectric.buildService(AppTileService4Android7.class).create().get();
		tile.onStartListening();
		// isRunning is true from the base class, so the tile shows active once it starts
		// listening.
		assertEquals(Tile.STATE_ACTIVE, tile.getQsTile().getState());

		Thread monitor = BGService.backgroundThread;
		// A click while running sends message 2; after idling, the monitor should be stopped and
		// isRunning false.
		tile.onClick();
		shadowOf(Looper.getMainLooper()).idle();
		monitor.join(5000);
		assertFalse(BGService.isRunning);
		assertFalse(monitor.isAlive());
		tile.onStartListening();
		assertEquals(Tile.STATE_INACTIVE, tile.getQsTile().getState());

		// A click while stopped enables monitoring directly, so the checks need no looper idling.
		tile.onClick();
		assertTrue(BGService.isRunning);
		assertTrue(BGService.backgroundThread.isAlive());
		assertEquals(Tile.STATE_ACTIVE, tile.getQsTile().getState());
	}
}
