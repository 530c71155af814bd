/*
 * Entry with no screen of its own: starts the background service, opens usage-access settings when
 * that access is missing, then finishes at once.
 */
package com.drasalix.assistant;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class MainActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		startService(new Intent(this, BGService.class));
		if (!SystemInfo.hasUsageStatsAccess(this)) {
			BGService.openUsageAccessSettings(this);
		}
		finish();
	}
}
