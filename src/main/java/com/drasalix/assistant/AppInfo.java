/*
 * A package name paired with its numeric uid.
 */
package com.drasalix.assistant;

public class AppInfo {
	public String packageName;
	public int uid;
}
