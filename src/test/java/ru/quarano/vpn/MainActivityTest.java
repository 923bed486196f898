/*
 * Drives MainActivity end to end under Robolectric. Each test opens the activity with the privacy
 * flag already set, then presses buttons found by the end of their text. It checks the stored
 * profile vault, the saved selection, the intents sent to services, the diagnostics text and the
 * update panel. TunnelService and UpdateManager keep static fields, so reset clears them before
 * each test. Update tests also wait for UpdateManager.checking to clear, so that a background
 * check does not run into the next test.
 */
package ru.quarano.vpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import java.time.Duration;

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
public class MainActivityTest {
    /**
     * Two variants on one host, pasted together. The test below expects them in one group titled
     * Frankfurt, listed as a ws/tls VLESS row and a tcp/tls Trojan row.
     */
    static final String TWO_LINKS = "vless://11111111-2222-3333-4444-555555555555@de.example:443?security=tls&type=ws#Frankfurt%20WebSocket\n"
            + "trojan://secret@de.example:443#Frankfurt%20TCP";
    final Application app = RuntimeEnvironment.getApplication();

    /**
     * Static fields keep their values from one test to the next. If a test left active set, the
     * next tap on the orbit would send a stop instead of a start.
     */
    @Before public void reset() {
        TunnelService.active = TunnelService.busy = false;
        UpdateManager.available = null;
    }

    /**
     * Writes the consent flag into the "MainActivity" preferences file, which is the file the
     * later getPreferences assertion reads. It is written before the activity is built, so false
     * shows the privacy notice and true opens straight on the main screen.
     */
    MainActivity open(boolean accepted) {
        app.getSharedPreferences("MainActivity", 0).edit().putBoolean("privacy_v1_shown", accepted).commit();
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /**
     * Depth-first search that returns the first Button whose text ends with the given text.
     * Matching on the end still finds rows that carry a leading mark such as "●". When nothing
     * matches it returns null, and the caller's performClick then throws.
     */
    static Button find(View view, String text) {
        if (view instanceof Button && ((Button) view).getText().toString().endsWith(text)) return (Button) view;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                Button found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        return null;
    }

    /**
     * Follows the path a user takes: fill the paste field, then press the add-profiles button on
     * the root view.
     */
    void paste(MainActivity activity, String text) {
        activity.paste.setText(text);
        find(activity.root, "Добавить профили").performClick();
    }

    /**
     * Before consent there is no orbit control, and no update check has stored last_check.
     * Accepting the notice must save the flag, build the screen and start that check.
     */
    @Test public void privacyNoticeGatesTheScreen() {
        MainActivity activity = open(false);
        assertNull(activity.orbit);
        assertFalse(app.getSharedPreferences("updates", 0).contains("last_check"));
        find(activity.root, "Принять и продолжить").performClick();
        assertTrue(activity.getPreferences(0).getBoolean("privacy_v1_shown", false));
        assertTrue(activity.orbit != null && app.getSharedPreferences("updates", 0).contains("last_check"));
    }

    @Test public void pastedLinksAreSavedAndListedAndBadInputIsRefused() throws Exception {
        MainActivity activity = open(true);
        paste(activity, TWO_LINKS);
        JSONArray vault = new JSONArray(Vault.load(activity));
        assertEquals(1, vault.length());
        assertEquals(2, vault.getJSONObject(0).getJSONArray("profiles").length());
        assertEquals("Frankfurt", ((TextView) activity.groups.getChildAt(0)).getText().toString());
        assertTrue(find(activity.groups, "VLESS · ws · tls") != null && find(activity.groups, "TROJAN · tcp · tls") != null);
        // A link with no port is refused with a toast. The vault string must then equal the
        // earlier one exactly, so a refused paste stores nothing.
        paste(activity, "vless://nobody@de.example#no-port");
        assertEquals("Неверный адрес/порт сервера.", ShadowToast.getTextOfLatestToast());
        assertEquals(vault.toString(), Vault.load(activity));
    }

    /**
     * The selection is stored as one index counted across all groups. Frankfurt holds variants 0
     * and 1, so the Amsterdam variant pasted third is index 2.
     */
    @Test public void choosingAVariantStoresItsFlatIndex() {
        MainActivity activity = open(true);
        paste(activity, TWO_LINKS);
        paste(activity, "ss://YWVzLTI1Ni1nY206cGFzcw@nl.example:8388#Amsterdam");
        find(activity.groups, "SHADOWSOCKS · tcp · none").performClick();
        assertEquals(2, activity.getPreferences(0).getInt("selection", 0));
        assertTrue(find(activity.groups, "SHADOWSOCKS · tcp · none").getText().toString().startsWith("●"));
    }

    /**
     * Selects the Trojan row, which is profile 1 of group 0, and makes VpnService.prepare return a
     * consent intent. The service must start only after RESULT_OK, with that profile's JSON in the
     * "profile" extra. Once active is true, the same tap must send a "stop" action instead.
     */
    @Test public void tapConnectsTheSelectionAfterConsentAndStopsWhileActive() throws Exception {
        MainActivity activity = open(true);
        paste(activity, TWO_LINKS);
        find(activity.groups, "TROJAN · tcp · tls").performClick();
        ShadowVpnService.setPrepareResult(new Intent("consent"));
        activity.orbit.performClick();
        Intent consent = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals("consent", consent.getAction());
        shadowOf(activity).receiveResult(consent, Activity.RESULT_OK, null);
        Intent start = shadowOf(app).getNextStartedService();
        assertEquals(TunnelService.class.getName(), start.getComponent().getClassName());
        String chosen = new JSONArray(Vault.load(activity)).getJSONObject(0).getJSONArray("profiles").getJSONObject(1).toString();
        assertEquals(chosen, start.getStringExtra("profile"));
        TunnelService.active = true;
        activity.orbit.performClick();
        assertEquals("stop", shadowOf(app).getNextStartedService().getAction());
    }

    /**
     * Calling ConnectionDiagnostics.running before the activity exists leaves a session marked as
     * running. A fresh activity then reports it with the code PROCESS_RESTART.
     */
    @Test public void diagnosticsShowTheLastReasonAndARestartedProcess() {
        ConnectionDiagnostics.running(app);
        MainActivity activity = open(true);
        find(activity.root, "Диагностика").performClick();
        assertTrue(activity.diagnostics.getText().toString().contains("Код: PROCESS_RESTART"));
    }

    /**
     * The show_updates extra makes the update panel visible, and a plain launch keeps it hidden.
     * The check runs off the main thread, so the loop idles the main looper every 20 ms, up to 500
     * times, until the status shows the failure prefix.
     */
    @Test public void updateNoticeOpensUpdatesWhereAManualCheckShowsTheFailure() throws Exception {
        app.getSharedPreferences("MainActivity", 0).edit().putBoolean("privacy_v1_shown", true).commit();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class,
                new Intent(app, MainActivity.class).putExtra("show_updates", true)).setup().get();
        assertEquals(View.VISIBLE, activity.updates.getVisibility());
        assertEquals(View.GONE, open(true).updates.getVisibility());
        while (UpdateManager.checking) Thread.sleep(20);
        find(activity.updates, "Проверить обновления").performClick();
        for (int i = 0; i < 500 && !activity.updateStatus.getText().toString().startsWith("Не удалось"); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals("Не удалось проверить обновления. Попробуйте позже.", activity.updateStatus.getText().toString());
        assertEquals(View.GONE, activity.download.getVisibility());
        assertEquals(View.GONE, activity.install.getVisibility());
        // Moves last_check seven hours into the past. After half a second of looper time the
        // stored value must be newer, which shows that a periodic recheck fired. The final wait
        // keeps that check from running into the next test.
        long last = System.currentTimeMillis() - 7 * 60 * 60 * 1000L;
        app.getSharedPreferences("updates", 0).edit().putLong("last_check", last).commit();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertTrue(app.getSharedPreferences("updates", 0).getLong("last_check", 0) > last);
        while (UpdateManager.checking) Thread.sleep(20);
    }

    /**
     * Sets a release verified against a freshly generated key and lets the screen show the
     * download button. Robolectric only records started services, so the test runs
     * UpdateDownloadService by hand from the recorded intent. It then waits up to ten seconds for
     * downloading to clear and expects the failure text on the screen.
     */
    @Test public void aRefusedDownloadShowsWhyOnTheScreen() throws Exception {
        UpdateTest signed = new UpdateTest();
        MainActivity activity = open(true);
        while (UpdateManager.checking) Thread.sleep(20);
        UpdateManager.available = UpdateMetadata.verify(signed.feed(UpdateTest.ANDROID, UpdateTest.ANDROID), signed.publicKey);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        activity.download.performClick();
        Robolectric.buildService(UpdateDownloadService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
        for (int i = 0; i < 500 && UpdateManager.downloading; i++) Thread.sleep(20);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals("Не удалось скачать или проверить обновление. Попробуйте ещё раз.", activity.updateStatus.getText().toString());
    }
}
