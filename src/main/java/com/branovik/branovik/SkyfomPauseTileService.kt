/*
 * A quick-settings tile that reads the service's static running flag each time it starts listening
 * and sends ACTION_STOP on tap. Adding or removing it writes a preferences flag, so other code can
 * tell whether it is present.
 */
package com.branovik.branovik

import android.content.Intent
import android.service.quicksettings.Tile
import android.service.quicksettings.TileService

import util.Flags

/* Плитка паузы: активна, пока тоннель поднят; нажатие останавливает его. */
class SkyfomPauseTileService : TileService() {

    override fun onTileAdded() = Flags.writeFlag(this, "qs_pause_tile_present", true)

    override fun onTileRemoved() = Flags.writeFlag(this, "qs_pause_tile_present", false)

    override fun onStartListening() {
        // qsTile can be null outside listening, and then nothing is updated.
        val tile = qsTile ?: return
        tile.state = if (SkyfomVpnService.isRunning) Tile.STATE_ACTIVE else Tile.STATE_INACTIVE
        tile.updateTile()
    }

    override fun onClick() {
        // Only a running tunnel counts here, unlike the main tile; a tap while connecting does
        // nothing.
        if (SkyfomVpnService.isRunning) {
            startService(Intent(this, SkyfomVpnService::class.java).setAction(SkyfomVpnService.ACTION_STOP))
        }
    }
}
