/*
 * Quick settings tile that mirrors BGService.isRunning: it redraws its state when shown and after
 * each click, which sends message 2 to the service's handler while running, or else enables
 * monitoring.
 */
package com.drasalix.assistant;

import android.annotation.SuppressLint;
import android.service.quicksettings.Tile;
import android.service.quicksettings.TileService;

@SuppressLint("NewApi")
public class AppTileService4Android7 extends TileService {

	@Override
	public void onStartListening() {
		super.onStartListening();
		updateTile();
	}

	@Override
	public void onClick() {
		super.onClick();
		if (BGService.isRunning) {
			BGService.uiHandler.sendEmptyMessage(2);
		} else {
			BGService.setMonitoringEnabled(true, this);
		}
		updateTile();
	}

	private void updateTile() {
		Tile tile = getQsTile();
		if (tile != null) {
			tile.setState(BGService.isRunning ? Tile.STATE_ACTIVE : Tile.STATE_INACTIVE);
			tile.updateTile();
		}
	}
}
