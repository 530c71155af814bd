/*
 * Starts ACRA crash reporting as the application is created, before its components run.
 */
package com.drasalix.assistant;

import android.app.Application;

import org.acra.ACRA;
import org.acra.annotation.ReportsCrashes;

@ReportsCrashes
public class AssistantApplication extends Application {

	@Override
	public void onCreate() {
		super.onCreate();
		ACRA.init(this);
	}
}
