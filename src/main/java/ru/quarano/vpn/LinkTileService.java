/*
 * Shows TunnelService's static active, busy and state fields on a Quick Settings tile and turns a
 * tap into either a "stop" request to TunnelService or the launch of TileConnectActivity. The tile
 * keeps no state of its own: refresh makes the system call onStartListening, which reads those
 * fields as they are at that moment.
 */
package ru.quarano.vpn;

import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.service.quicksettings.Tile;
import android.service.quicksettings.TileService;

/** The Quick Settings tile: shows the tunnel's state, and a tap connects or disconnects. */
public final class LinkTileService extends TileService {
    /** Asks the system to update the tile; TunnelService calls this at every change of state. */
    static void refresh(Context context) {
        TileService.requestListeningState(context, new ComponentName(context, LinkTileService.class));
    }

    @Override public void onStartListening() {
        Tile tile = getQsTile();
        // getQsTile can return null while the tile is not bound, and then there is nothing to
        // draw.
        if (tile == null) return;
        // A tunnel that is still starting counts as on, so its tile is lit and a tap stops it.
        tile.setState(TunnelService.active || TunnelService.busy ? Tile.STATE_ACTIVE : Tile.STATE_INACTIVE);
        tile.setLabel("Link");
        // Tile.setSubtitle exists only from API 29.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) tile.setSubtitle(TunnelService.state);
        tile.updateTile();
    }

    @Override public void onClick() {
        if (TunnelService.active || TunnelService.busy) {
            startService(new Intent(this, TunnelService.class).setAction("stop"));
            return;
        }
        // A service has no task of its own, so the activity needs FLAG_ACTIVITY_NEW_TASK.
        Intent connect = new Intent(this, TileConnectActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // From API 34 startActivityAndCollapse takes a PendingIntent; older versions take the
        // Intent itself.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            startActivityAndCollapse(PendingIntent.getActivity(this, 0, connect, PendingIntent.FLAG_IMMUTABLE));
        } else {
            startActivityAndCollapse(connect);
        }
    }
}
