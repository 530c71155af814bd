/*
 * Shows an app's extra actions as a list dialog titled with its label, and finishes when the
 * dialog closes; items 0 to 3 open details, uninstall, open in the store and share. The static
 * isShown and shownTime expose whether, and since when, the dialog is up.
 */
package com.drasalix.assistant;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;

public class MoreDialogActivity extends Activity {

	public static boolean isShown = false;
	public static long shownTime = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		isShown = true;
		shownTime = System.currentTimeMillis();
		final String packageName = getIntent().getStringExtra("packageName");
		AlertDialog dialog = new AlertDialog.Builder(this)
				.setTitle(SystemInfo.getAppLabel(packageName, this))
				.setItems(R.array.more_actions, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (which == 0) {
							BGService.openAppDetails(MoreDialogActivity.this, packageName);
						} else if (which == 1) {
							BGService.uninstallPackage(MoreDialogActivity.this, packageName);
						} else if (which == 2) {
							BGService.openAppInStore(MoreDialogActivity.this, packageName);
						} else if (which == 3) {
							BGService.sharePackage(MoreDialogActivity.this, packageName);
						}
					}
				})
				.create();
		// Finishing on dismiss covers both picking an item and backing out, so the activity does
		// not stay behind the closed dialog.
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				finish();
			}
		});
		dialog.show();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// isShown is cleared on destroy, not on dismiss, so it stays true until the activity is
		// torn down.
		isShown = false;
	}
}
