/*
 * The main quick-settings tile. It mirrors SkyfomVpnService's static flags and last remark each
 * time it starts listening. A tap either sends ACTION_STOP to the service or opens MainActivity in
 * a new task and collapses the shade. Adding or removing it writes the qs_tile_present flag.
 */
package com.branovik.branovik

import android.content.Intent
import android.service.quicksettings.Tile
import android.service.quicksettings.TileService

import util.Flags

/* Плитка шторки: показывает тоннель и сервер, нажатие останавливает его или открывает приложение. */
class SkyfomTileService : TileService() {

    override fun onTileAdded() = Flags.writeFlag(this, "qs_tile_present", true)

    override fun onTileRemoved() = Flags.writeFlag(this, "qs_tile_present", false)

    override fun onStartListening() {
        val tile = qsTile ?: return
        // Connecting counts as active too, so the tile lights up as soon as a start begins.
        tile.state = if (SkyfomVpnService.isRunning || SkyfomVpnService.isConnecting) Tile.STATE_ACTIVE else Tile.STATE_INACTIVE
        // The label is whatever remark the service last stored, shown even while inactive.
        tile.label = SkyfomVpnService.lastRemark
        tile.updateTile()
    }

    override fun onClick() {
        if (SkyfomVpnService.isRunning || SkyfomVpnService.isConnecting) {
            startService(Intent(this, SkyfomVpnService::class.java).setAction(SkyfomVpnService.ACTION_STOP))
            // Returns so that a stop tap does not also open the app.
            return
        }
        // The Intent overload of startActivityAndCollapse is deprecated on newer API levels, so
        // its warning is suppressed.
        @Suppress("DEPRECATION")
        startActivityAndCollapse(Intent(this, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    }
}
