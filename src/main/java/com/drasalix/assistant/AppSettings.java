/*
 * Keeps the settings in static fields that other code reads directly, backed by the default shared
 * preferences; refresh copies the stored values into the fields, and each setter writes its field
 * first and then saves it asynchronously with apply.
 */
package com.drasalix.assistant;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.Locale;

public class AppSettings {

	/**
	 * These starting values equal the defaults refresh uses, so reads before a refresh see what an
	 * empty store would give.
	 */
	public static boolean indicator = true;
	public static int notificationType = 1;
	public static int notificationPriority = 0;
	public static boolean permissionShowIcon = false;
	public static boolean hertz100 = false;
	public static boolean testedHertz = false;
	public static boolean russian = false;
	public static boolean exit = false;

	private static AppSettings instance;
	private final SharedPreferences prefs;

	private AppSettings(Context context) {
		// The application context is kept so the singleton does not hold the first caller's
		// activity or service.
		prefs = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
	}

	public static synchronized AppSettings getInstance(Context context) {
		if (instance == null) {
			instance = new AppSettings(context);
		}
		return instance;
	}

	public void refresh() {
		indicator = prefs.getBoolean("indicator", true);
		notificationType = prefs.getInt("notificationType", 1);
		notificationPriority = prefs.getInt("notificationPriority", 0);
		permissionShowIcon = prefs.getBoolean("permissionShowIcon", false);
		hertz100 = prefs.getBoolean("hertz100", false);
		testedHertz = prefs.getBoolean("testedHertz", false);
		// russian comes from the current locale on each refresh and is never stored.
		russian = Locale.getDefault().getLanguage().equals("ru");
	}

	public void setHertz100(boolean value) {
		hertz100 = value;
		prefs.edit().putBoolean("hertz100", value).apply();
	}

	public void setTestedHertz(boolean value) {
		testedHertz = value;
		prefs.edit().putBoolean("testedHertz", value).apply();
	}

	public void setPermissionShowIcon(boolean value) {
		permissionShowIcon = value;
		prefs.edit().putBoolean("permissionShowIcon", value).apply();
	}
}
