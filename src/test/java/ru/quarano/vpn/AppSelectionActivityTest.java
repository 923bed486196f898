/*
 * Robolectric tests of AppSelectionActivity reached through the main screen's button. A launchable
 * package "com.example.mail" is installed, the screen's list is awaited, and save is checked: it
 * stores the choice in RoutingSettings and finishes only when an installed app is checked and the
 * tunnel is off, and otherwise shows a toast.
 */
package ru.quarano.vpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.widget.CheckBox;

import java.util.Set;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AppSelectionActivityTest {
    final Application app = RuntimeEnvironment.getApplication();

    @Before public void installMail() {
        // These static flags outlive a test, so each test starts with the tunnel off.
        TunnelService.active = TunnelService.busy = false;
        PackageInfo mail = new PackageInfo();
        mail.packageName = "com.example.mail";
        shadowOf(app.getPackageManager()).installPackage(mail);
        // A MAIN/LAUNCHER filter on an activity of the package makes a launcher query return it.
        ComponentName launcher = new ComponentName("com.example.mail", "com.example.mail.Main");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(launcher);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(launcher, filter);
    }

    /** Opens the screen from the main screen's button and waits for the app list. */
    AppSelectionActivity open() throws Exception {
        // commit writes at once, so MainActivity reads the flag in onCreate and builds the main
        // screen with the button.
        app.getSharedPreferences("MainActivity", 0).edit().putBoolean("privacy_v1_shown", true).commit();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        MainActivityTest.find(main.root, "Приложения для VPN").performClick();
        // Robolectric records the intent instead of starting the screen, and the test then starts
        // it itself.
        Intent intent = shadowOf(main).getNextStartedActivity();
        AppSelectionActivity activity = Robolectric.buildActivity(AppSelectionActivity.class, intent).setup().get();
        // Waits up to 250 × 20 ms = 5 s, idling the main looper so work posted to it runs until
        // ready is set.
        for (int i = 0; i < 250 && !activity.ready; i++) { Thread.sleep(20); shadowOf(Looper.getMainLooper()).idle(); }
        // Turns on choosing apps, the mode that save checks.
        activity.mode.setChecked(true);
        return activity;
    }

    @Test public void savesTheChosenAppsForTheNextConnect() throws Exception {
        AppSelectionActivity activity = open();
        ((CheckBox) activity.list.getChildAt(0)).setChecked(true);
        activity.save();
        // A successful save closes the screen.
        assertTrue(activity.isFinishing());
        assertTrue(RoutingSettings.selective(app));
        assertEquals(Set.of("com.example.mail"), RoutingSettings.selected(app));
    }

    @Test public void refusesWhileActiveOrWithNoInstalledAppChosen() throws Exception {
        AppSelectionActivity activity = open();
        // With no app checked, save refuses.
        activity.save();
        assertEquals("Выберите хотя бы одно установленное приложение.", ShadowToast.getTextOfLatestToast());
        ((CheckBox) activity.list.getChildAt(0)).setChecked(true);
        // Set after an app is checked, so this refusal comes from the active tunnel alone.
        TunnelService.active = true;
        activity.save();
        assertEquals("Сначала отключите VPN, затем сохраните выбор.", ShadowToast.getTextOfLatestToast());
        // Neither refused save closed the screen or turned on selective routing.
        assertFalse(activity.isFinishing() || RoutingSettings.selective(app));
    }
}
