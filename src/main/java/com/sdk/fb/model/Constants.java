/*
 * Fixed SDK type, OS and version strings that the device info reports.
 */
package com.sdk.fb.model;

public class Constants {
	public static final String SDK_TYPE = "Android";
	public static final String OS = "Android";
	public static final String SDK_VERSION = "4.3.1.20130620";

	private Constants() {
	}
}
