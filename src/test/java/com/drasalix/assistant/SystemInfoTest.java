/*
 * Checks SystemInfo and AppSettings on a Robolectric device. Settings written through setters must
 * reload by refresh, and a battery broadcast must reach both the notification and a private static
 * field. Package signatures are compared with the platform's, dangerous permissions are filtered
 * from a package's requests, and an RSA signature over a message is verified. The helpers install
 * packages and permissions into the shadow package manager before the code reads them.
 */
package com.drasalix.assistant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PermissionInfo;
import android.content.pm.Signature;
import android.os.BatteryManager;
import android.util.Base64;
import android.widget.TextView;

import org.junit.Test;

import java.lang.reflect.Field;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.ArrayList;

public class SystemInfoTest extends AppTestBase {

	@Test
	public void settingsStoredBySettersComeBackThroughRefresh() {
		AppSettings settings = AppSettings.getInstance(app);
		settings.setHertz100(true);
		settings.setTestedHertz(true);
		settings.setPermissionShowIcon(true);
		// Clearing the static copies first makes the assertion prove that refresh reads the stored
		// values rather than what the setters left.
		AppSettings.hertz100 = AppSettings.testedHertz = AppSettings.permissionShowIcon = false;

		settings.refresh();

		assertTrue(AppSettings.hertz100 && AppSettings.testedHertz && AppSettings.permissionShowIcon);
		// indicator and notificationType are never set here, so true and 1 are what refresh yields
		// for them.
		assertTrue(AppSettings.indicator);
		assertEquals(1, AppSettings.notificationType);
	}

	@Test
	public void batteryIntentReachesTheDeviceStatusNotification() throws Exception {
		app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 30)
				.putExtra(BatteryManager.EXTRA_SCALE, 200).putExtra(BatteryManager.EXTRA_VOLTAGE, 3900));

		BGService.showGeneralNotification(app);

		TextView level = postedNotification().bigContentView.apply(app, null).findViewById(R.id.tvBatLevel);
		// 30 on scale 200 is 15%, and the voltage extra of 3900 is expected back as 3.9.
		assertEquals("15%", level.getText().toString());
		// batteryVoltage is private and static, so reflection reads it with a null instance.
		Field voltage = BGService.class.getDeclaredField("batteryVoltage");
		voltage.setAccessible(true);
		assertEquals(3.9, voltage.getDouble(null), 1e-9);
	}

	@Test
	public void checkSignatureAnswersTrueOnlyForThePlatformsSignature() {
		// The package named android carries the platform signature. A package matches only with
		// the same signature, and one that isn't installed answers false rather than throwing.
		install("android", "0a0b");
		install("com.example.system", "0a0b");
		install("com.example.other", "0c0d");

		assertTrue(SystemInfo.checkSignature(app, "com.example.system"));
		assertFalse(SystemInfo.checkSignature(app, "com.example.other"));
		assertFalse(SystemInfo.checkSignature(app, "com.example.missing"));
	}

	@Test
	public void requestedPermissionsKeepDangerousOnesWithFlagBits() {
		PackageInfo info = new PackageInfo();
		info.packageName = "com.example.scanner";
		info.requestedPermissions = new String[] {"com.example.SCAN", "com.example.LOG"};
		shadowOf(app.getPackageManager()).installPackage(info);
		// PROTECTION_DANGEROUS is 1 and PROTECTION_FLAG_INSTANT is 0x1000, so the level is 0x1001.
		// It must still count as dangerous, which a plain equality with 1 would miss, while the
		// normal LOG permission is dropped.
		addPermission("com.example.SCAN", PermissionInfo.PROTECTION_DANGEROUS | PermissionInfo.PROTECTION_FLAG_INSTANT);
		addPermission("com.example.LOG", PermissionInfo.PROTECTION_NORMAL);

		ArrayList<PermissionInfo> dangerous = SystemInfo.getRequestedPermissions(app.getPackageManager(), info.packageName);

		assertEquals(1, dangerous.size());
		assertEquals("com.example.SCAN", dangerous.get(0).name);
	}

	private void addPermission(String name, int protectionLevel) {
		PermissionInfo permission = new PermissionInfo();
		permission.name = name;
		permission.protectionLevel = protectionLevel;
		shadowOf(app.getPackageManager()).addPermissionInfo(permission);
	}

	private void install(String name, String signature) {
		PackageInfo info = new PackageInfo();
		info.packageName = name;
		info.applicationInfo = new ApplicationInfo();
		info.applicationInfo.packageName = name;
		info.signatures = new Signature[] {new Signature(signature)};
		shadowOf(app.getPackageManager()).installPackage(info);
	}

	@Test
	public void verifySignatureAcceptsOnlyAGoodSignatureOfTheMessage() throws Exception {
		KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
		generator.initialize(1024);
		KeyPair keys = generator.generateKeyPair();
		// Signs the message bytes with SHA1withRSA under a fresh 1024-bit key. Base64.DEFAULT
		// wraps lines, so verifySignature has to accept line breaks in both strings.
		java.security.Signature signer = java.security.Signature.getInstance("SHA1withRSA");
		signer.initSign(keys.getPrivate());
		signer.update("purchase".getBytes());
		String signature = Base64.encodeToString(signer.sign(), Base64.DEFAULT);
		String key = Base64.encodeToString(keys.getPublic().getEncoded(), Base64.DEFAULT);

		assertTrue(SystemInfo.verifySignature(key, "purchase", signature));
		// An altered message, an empty or non-base64 signature and a null message all answer false
		// instead of throwing.
		assertFalse(SystemInfo.verifySignature(key, "purchases", signature));
		assertFalse(SystemInfo.verifySignature(key, "purchase", ""));
		assertFalse(SystemInfo.verifySignature(key, null, signature));
		assertFalse(SystemInfo.verifySignature(key, "purchase", "not base64!"));
		try {
			// A base64 string that doesn't hold an encoded public key is the one input that throws
			// IllegalArgumentException rather than answering false.
			SystemInfo.verifySignature("bm90IGEga2V5", "purchase", signature);
			fail("an undecodable key passed");
		} catch (IllegalArgumentException expected) {
		}
	}
}
