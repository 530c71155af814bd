/*
 * A per-application singleton that resolves resource ids at run time from a name and a type,
 * always within the app's own package.
 */
package com.sdk.common;

import android.content.Context;

/**
 * Finds the app's resources by type and name, 0 when there is none.
 */
public class ResourceLookup {
	private static ResourceLookup instance;
	private final Context context;

	private ResourceLookup(Context context) {
		this.context = context.getApplicationContext();
	}

	public static synchronized ResourceLookup getInstance(Context context) {
		// A context from another application rebuilds the instance, so lookups run against the
		// caller's application.
		if (instance == null || instance.context != context.getApplicationContext()) {
			instance = new ResourceLookup(context);
		}
		return instance;
	}

	public int getAnim(String name) {
		return getIdentifier(name, "anim");
	}

	public int getDrawable(String name) {
		return getIdentifier(name, "drawable");
	}

	public int getId(String name) {
		return getIdentifier(name, "id");
	}

	public int getLayout(String name) {
		return getIdentifier(name, "layout");
	}

	public int getString(String name) {
		return getIdentifier(name, "string");
	}

	private int getIdentifier(String name, String type) {
		// The lookup is by name at run time, so a misspelled name gives 0 instead of failing at
		// compile time.
		return context.getResources().getIdentifier(name, type, context.getPackageName());
	}
}
