/*
 * Dispatches the notification's actions by intent action name, each carrying the target app in the
 * "packageName" extra: details, the more dialog, a refresh of the current app, or flipping how
 * permissions are shown.
 */
package com.drasalix.assistant;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class ActionReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		String packageName = intent.getStringExtra("packageName");
		if ("ACTION_INFO".equals(action)) {
			BGService.openAppDetails(context, packageName);
		} else if ("ACTION_MORE".equals(action)) {
			Intent moreIntent = new Intent(context, MoreDialogActivity.class);
			moreIntent.putExtra("packageName", packageName);
			// The receiver's context is not an activity, so starting an activity from it needs a
			// new task.
			moreIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(moreIntent);
		} else if ("ACTION_CLEAR_NET_CACHE".equals(action)) {
			BGService.refreshCurrentApp(context);
		} else if ("ACTION_TOGGLE_PERMISSION".equals(action)) {
			// The new value negates the static field, then persists it before the notification is
			// redrawn with it.
			AppSettings.getInstance(context).setPermissionShowIcon(!AppSettings.permissionShowIcon);
			BGService.refreshNotification(context);
		}
	}
}
