/*
 * Gathers device and app facts for feedback reports from system services, the manifest meta-data
 * and /proc/cpuinfo, all through static methods. The package, telephony, network and file lookups
 * catch their failures and return "" or "Unknown" instead of throwing, so a report can always be
 * assembled.
 */
package com.sdk.common;

import android.Manifest;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;

import java.io.BufferedReader;
import java.io.FileReader;
import java.security.MessageDigest;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Facts about the device and the app, as the feedback SDK reports them.
 */
public class DeviceInfo {
	private DeviceInfo() {
	}

	/** The telephony device id where the app may read it, else the Android id; never null. */
	public static String getDeviceId(Context context) {
		String id = null;
		// The telephony id is read only with READ_PHONE_STATE granted; any exception from it, as
		// an empty or null id below, falls back to the Android id.
		if (context.checkCallingOrSelfPermission(Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
			try {
				TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
				id = tm.getDeviceId();
			} catch (Exception e) {
				id = null;
			}
		}
		if (id == null || id.length() == 0) {
			id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		}
		// A null from both sources becomes "", so the MD5 below always has a string to hash.
		return id == null ? "" : id;
	}

	public static String getDeviceIdMd5(Context context) {
		try {
			// The id is hashed as UTF-8 and each of the 16 digest bytes is written as two
			// lower-case hex digits, 32 characters in all; b & 0xff turns a byte of -1 into 255 so
			// it prints as "ff".
			byte[] digest = MessageDigest.getInstance("MD5").digest(getDeviceId(context).getBytes("UTF-8"));
			StringBuilder hex = new StringBuilder();
			for (byte b : digest) {
				hex.append(String.format(Locale.US, "%02x", b & 0xff));
			}
			return hex.toString();
		} catch (Exception e) {
			return "";
		}
	}

	public static String getAppKey(Context context) {
		return getMetaData(context, "FEEDBACK_APPKEY");
	}

	public static String getChannel(Context context) {
		return getMetaData(context, "FEEDBACK_CHANNEL");
	}

	/**
	 * Reads a manifest meta-data value through toString, so a number declared there comes back as
	 * its decimal text; a missing key, missing meta-data or unknown package gives "".
	 */
	private static String getMetaData(Context context, String key) {
		try {
			ApplicationInfo info = context.getPackageManager().getApplicationInfo(context.getPackageName(),
					PackageManager.GET_META_DATA);
			if (info.metaData != null && info.metaData.get(key) != null) {
				return info.metaData.get(key).toString();
			}
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return "";
	}

	public static String getAppVersionName(Context context) {
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			return "";
		}
	}

	public static String getAppVersionCode(Context context) {
		try {
			return String.valueOf(context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode);
		} catch (PackageManager.NameNotFoundException e) {
			return "";
		}
	}

	/** {country, language} of the device's locale. */
	public static String[] getLocaleInfo(Context context) {
		Locale locale = context.getResources().getConfiguration().locale;
		if (locale == null) {
			locale = Locale.getDefault();
		}
		// Country comes first, then language; a German locale for Austria gives {"AT", "de"}.
		return new String[] {locale.getCountry(), locale.getLanguage()};
	}

	/** The offset of the device's time zone from UTC, in hours. */
	public static int getTimezone(Context context) {
		// The raw offset leaves out daylight saving, and integer division truncates toward zero:
		// +5:30 gives 5 and -3:30 gives -3.
		return TimeZone.getDefault().getRawOffset() / (60 * 60 * 1000);
	}

	public static String getResolution(Context context) {
		DisplayMetrics metrics = context.getResources().getDisplayMetrics();
		return metrics.widthPixels + "*" + metrics.heightPixels;
	}

	/** {access type, subtype} of the active network, "Unknown" when there is none. */
	public static String[] getNetworkAccess(Context context) {
		// Both entries stay "Unknown" when there is no active network or the lookup throws.
		String[] access = {"Unknown", "Unknown"};
		try {
			ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo info = cm.getActiveNetworkInfo();
			if (info != null) {
				access[0] = info.getTypeName();
				access[1] = info.getSubtypeName();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return access;
	}

	public static String getCarrier(Context context) {
		try {
			TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
			return tm.getNetworkOperatorName();
		} catch (Exception e) {
			return "";
		}
	}

	/** The processor line of /proc/cpuinfo, "" when it can't be read. */
	public static String getCpu() {
		try {
			BufferedReader reader = new BufferedReader(new FileReader("/proc/cpuinfo"));
			try {
				String line;
				while ((line = reader.readLine()) != null) {
					// The prefix test ignores case and the first line with a colon wins; its text
					// after the first colon is trimmed and returned.
					if (line.toLowerCase(Locale.US).startsWith("processor") && line.contains(":")) {
						return line.substring(line.indexOf(':') + 1).trim();
					}
				}
			} finally {
				// The reader is closed here even when a match returns early from inside the loop.
				reader.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return "";
	}

	public static String getPackageName(Context context) {
		return context.getPackageName();
	}
}
