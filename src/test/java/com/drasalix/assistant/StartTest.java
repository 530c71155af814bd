/*
 * Launches MainActivity as the launcher would and checks that it starts BGService. It then runs
 * that service and reads the texts of the posted notification's expanded view. Each test fixes
 * memory, battery or usage access before the launch, since the service reads the device state as
 * it is at that moment.
 */
package com.drasalix.assistant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AppOpsManager;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.os.BatteryManager;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;

public class StartTest extends AppTestBase {

	private View startApp() {
		Robolectric.buildActivity(MainActivity.class).setup();
		Intent service = shadowOf(app).getNextStartedService();
		// The started service must be BGService before it is built from that same intent.
		assertEquals(BGService.class.getName(), service.getComponent().getClassName());
		Robolectric.buildService(BGService.class, service).create().startCommand(0, 1);
		Notification n = postedNotification();
		assertNotNull(n);
		return n.bigContentView.apply(app, null);
	}

	private static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	@Test
	public void startPostsTheDeviceStatusFromTheDevice() {
		setMemory(4L << 30, 1L << 30);
		app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
				.putExtra(BatteryManager.EXTRA_LEVEL, 40).putExtra(BatteryManager.EXTRA_SCALE, 200));

		View root = startApp();

		// Level 40 on scale 200 gives 20%, so the shown value is level over scale.
		assertEquals("20%", text(root, R.id.tvBatLevel));
		assertTrue(text(root, R.id.tvUptime).endsWith(app.getString(R.string.minute_unit)));
		// With 4 GiB total and 1 GiB given to setMemory, the two memory fields show 1 and the 3
		// GiB left.
		assertEquals("1", text(root, R.id.tvAvailMem));
		assertEquals("3", text(root, R.id.tvAvailMemL2));
		// Access is granted: the start opens no settings.
		assertEquals(null, shadowOf(app).getNextStartedActivity());
	}

	@Test
	public void wifiTrafficShowsWhenTheMobileQueryFails() throws Exception {
		setMemory(4L << 30, 1L << 30);
		// A battery intent with no extras is enough here, because only the traffic fields are
		// checked.
		app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED));
		serveNetworkStats();

		View root = startApp();

		// The date range still shows with its separator, while the mobile field falls back to a
		// dash.
		assertTrue(text(root, R.id.tvAppTrafficDate).contains(" - "));
		assertEquals("-", text(root, R.id.tvAppTrafficMobile));
	}

	@Test
	public void startOpensUsageAccessSettingsOnlyWithoutAccess() {
		setMemory(4L << 30, 1L << 30);
		shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE)).setMode(
				AppOpsManager.OPSTR_GET_USAGE_STATS, app.getApplicationInfo().uid, app.getPackageName(),
				AppOpsManager.MODE_IGNORED);

		Robolectric.buildActivity(MainActivity.class).setup();

		// The service still starts without usage access, and only after it does the settings
		// activity open.
		assertEquals(BGService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
		assertEquals(Settings.ACTION_USAGE_ACCESS_SETTINGS, shadowOf(app).getNextStartedActivity().getAction());
	}
}
