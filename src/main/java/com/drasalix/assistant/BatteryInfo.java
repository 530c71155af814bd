/*
 * Plain holder for battery readings, each kept as a double.
 */
package com.drasalix.assistant;

public class BatteryInfo {
	public double percent;
	public double temperature;
	public double scale;
	public double level;
	public double voltage;
}
