// Stand-in for the system UI that hosts Quick Settings tiles, which Robolectric lacks for
// TileService.startActivityAndCollapse(PendingIntent): it starts what the PendingIntent holds.
package stubs;

import android.app.PendingIntent;
import android.service.quicksettings.TileService;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowTileService;

@Implements(TileService.class)
public class TileHost extends ShadowTileService {
    @Implementation protected void startActivityAndCollapse(PendingIntent intent) throws PendingIntent.CanceledException {
        intent.send();
    }
}
