/*
 * A labelled number; the tests send one labelled with a package name.
 */
package com.drasalix.assistant;

public class Metric {
	public String label;
	public double value;
}
