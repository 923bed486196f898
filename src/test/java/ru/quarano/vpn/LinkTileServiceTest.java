/*
 * Robolectric tests of the tile. A tap while off opens TileConnectActivity; the helper runs it and
 * returns the service intent it started, or null. The tests cover which profile is sent for a
 * given "selection", the privacy gate, an empty vault, and the drawn state plus stop while the
 * tunnel is active.
 */
package ru.quarano.vpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.service.quicksettings.Tile;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVpnService;

@RunWith(RobolectricTestRunner.class)
public class LinkTileServiceTest {
    final Application app = RuntimeEnvironment.getApplication();

    @Before public void reset() {
        TunnelService.active = TunnelService.busy = false;
        // A null prepare result makes VpnService.prepare report consent as already given, so no
        // consent screen comes between the tap and the start.
        ShadowVpnService.setPrepareResult(null);
    }

    /** Taps the tile while off and runs the activity it opens. */
    Intent tapAndConnect(boolean accepted, String vault, int selection) throws Exception {
        // The same "MainActivity" preferences the main screen uses, written with commit so they
        // are set before the tap.
        app.getSharedPreferences("MainActivity", 0).edit().putBoolean("privacy_v1_shown", accepted).putInt("selection", selection).commit();
        Vault.save(app, new JSONArray(vault));
        // With both flags false, the tap opens the activity rather than stopping anything.
        Robolectric.buildService(LinkTileService.class).create().get().onClick();
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(TileConnectActivity.class.getName(), opened.getComponent().getClassName());
        Robolectric.buildActivity(TileConnectActivity.class, opened).setup();
        // Null when the activity started no service.
        return shadowOf(app).getNextStartedService();
    }

    @Test public void tapWhileOffConnectsTheSelectionOrTheFirstProfile() throws Exception {
        // Two groups of one profile each, so the flat indices are 0 for One and 1 for Two.
        String vault = "[{\"profiles\":[" + Profiles.parse("trojan://a@one.example:443#One").getJSONObject(0) + "]},{\"profiles\":["
                + Profiles.parse("trojan://b@two.example:443#Two").getJSONObject(0) + "]}]";
        Intent start = tapAndConnect(true, vault, 1);
        // Selection 1 sends the second group's profile exactly as it is stored.
        assertEquals(new JSONArray(vault).getJSONObject(1).getJSONArray("profiles").getJSONObject(0).toString(), start.getStringExtra("profile"));
        // Selection 7 is beyond both profiles, so the first one is sent.
        start = tapAndConnect(true, vault, 7);
        assertEquals(new JSONArray(vault).getJSONObject(0).getJSONArray("profiles").getJSONObject(0).toString(), start.getStringExtra("profile"));
    }

    @Test public void beforeTheNoticeTheTileOpensTheMainScreen() throws Exception {
        // Before the notice is accepted, no service starts and the main screen opens instead.
        assertNull(tapAndConnect(false, "[]", 0));
        assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test public void withoutProfilesTheTileSaysSo() throws Exception {
        assertNull(tapAndConnect(true, "[]", 0));
        assertEquals("Сначала добавьте профиль в Link.", ShadowToast.getTextOfLatestToast());
    }

    @Test public void tileShowsTheStateAndATapWhileActiveStops() {
        // onStartListening reads these static fields directly.
        TunnelService.active = true;
        TunnelService.state = "VPN включён";
        LinkTileService tile = Robolectric.buildService(LinkTileService.class).create().get();
        tile.onStartListening();
        assertEquals(Tile.STATE_ACTIVE, tile.getQsTile().getState());
        assertEquals("VPN включён", tile.getQsTile().getSubtitle());
        tile.onClick();
        // A tap while active sends the "stop" action to TunnelService.
        assertEquals("stop", shadowOf(app).getNextStartedService().getAction());
    }
}
