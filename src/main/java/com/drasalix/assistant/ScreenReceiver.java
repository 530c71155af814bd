/*
 * Turns monitoring on when the screen comes on, and off through the quiet variant when it goes
 * off.
 */
package com.drasalix.assistant;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class ScreenReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		if (Intent.ACTION_SCREEN_ON.equals(intent.getAction())) {
			BGService.setMonitoringEnabled(true, context);
		} else if (Intent.ACTION_SCREEN_OFF.equals(intent.getAction())) {
			BGService.setMonitoringEnabledQuiet(false, context);
		}
	}
}
