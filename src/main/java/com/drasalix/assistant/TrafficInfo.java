/*
 * Per-app received and sent byte counts, with a selection flag.
 */
package com.drasalix.assistant;

public class TrafficInfo {
	public boolean selected;
	public long rxBytes;
	public long txBytes;
	public String packageName;
	public int uid;
}
