/*
 * Display strings for an app's code, cache and data sizes.
 */
package com.drasalix.assistant;

public class Labels {
	public String appSize;
	public String cacheSize;
	public String dataSize;
}
