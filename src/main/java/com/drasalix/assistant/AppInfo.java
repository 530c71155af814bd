package com.drasalix.assistant;

public class AppInfo {
	public String title;
	public int rank;
}
