/*
 * Checks what the first start of MainActivity stores and asks for, and how it handles the
 * write-settings permission and a start outside a new task. It also checks what the open button
 * does with a typed screen id or with an empty field. The write-settings app-op is set through the
 * AppOpsManager shadow before a start. started() is called after setup so that only the launches
 * of the step under test are read.
 */
package com.app.digitalsignage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AppOpsManager;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.ConnectivityManager;
import android.os.Process;
import android.provider.Settings;
import android.widget.EditText;
import android.widget.TextView;

import androidx.browser.customtabs.CustomTabsIntent;
import androidx.browser.trusted.ScreenOrientation;
import androidx.browser.trusted.TrustedWebActivityIntentBuilder;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

/** The player's start and opening a screen. */
public class StartTest extends PlayerTest {

    @Test
    public void startShowsMainScreenStoresDefaultsAndAsksForSettings() {
        // With write settings refused, the start is expected to open the system's write-settings
        // screen as well as the battery-optimization request.
        writeSettings(AppOpsManager.MODE_ERRORED);
        MainActivity main = startMain().get();

        // The first start stores these defaults, with RestartTime in the 1-to-24-hour form the
        // restart service compares.
        assertEquals("Daily restart at 01:00 AM",
                ((TextView) main.findViewById(R.id.daily_restart_textView)).getText().toString());
        assertNotNull(main.findViewById(R.id.edittexturl));
        assertFalse(prefs.getBoolean("firsttime", true));
        assertEquals("yes", prefs.getString("RestartOnExit", null));
        assertEquals("yes", prefs.getString("RestartAt0", null));
        assertEquals("1:00:00", prefs.getString("RestartTime", null));
        assertEquals("portrait", prefs.getString("orientation", null));
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT, main.getRequestedOrientation());

        List<Intent> asked = started();
        assertTrue(asked.stream().anyMatch(i -> Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS.equals(i.getAction())));
        assertTrue(asked.stream().anyMatch(i -> Settings.ACTION_MANAGE_WRITE_SETTINGS.equals(i.getAction())));
        assertFalse(main.isFinishing());
    }

    @Test
    public void startWithWriteSettingsAllowedKeepsTheScreenOn() throws Exception {
        writeSettings(AppOpsManager.MODE_ALLOWED);
        startMain();

        // With write settings allowed, the screen-off timeout is set to Integer.MAX_VALUE and no
        // settings screen is opened.
        assertEquals(Integer.MAX_VALUE, Settings.System.getInt(app.getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT));
        assertFalse(started().stream().anyMatch(i -> Settings.ACTION_MANAGE_WRITE_SETTINGS.equals(i.getAction())));
    }

    private void writeSettings(int mode) {
        shadowOf(app.getSystemService(AppOpsManager.class))
                .setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), mode);
    }

    @Test
    public void startOutsideANewTaskRelaunchesItselfInOne() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class,
                launcherIntent().setFlags(0)).setup().get();

        assertTrue(main.isFinishing());
        assertTrue(started().stream().anyMatch(i -> MainActivity.class.getName().equals(i.getComponent().getClassName())
                && (i.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0));
    }

    @Test
    public void openingAScreenIdLaunchesItsPageInChrome() {
        MainActivity main = startMain().get();
        started();
        // No active network, so the launch still goes ahead and shows the "Opening offline" toast.
        shadowOf((ConnectivityManager) app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);

        ((EditText) main.findViewById(R.id.edittexturl)).setText(" abc ");
        main.findViewById(R.id.buttonURl).performClick();

        assertEquals("abc", prefs.getString("url", null));
        assertEquals("Opening offline", ShadowToast.getTextOfLatestToast());
        Intent twa = launchedTwa();
        assertEquals("https://app.vendor-one.example/screen/abc", twa.getData().toString());
        assertEquals(ScreenOrientation.PORTRAIT, twa.getIntExtra(TrustedWebActivityIntentBuilder.EXTRA_SCREEN_ORIENTATION, -1));
        // The launch lists an extra trusted origin and carries a Custom Tabs session.
        // RestartService is the first service started.
        assertTrue(twa.getStringArrayListExtra(TrustedWebActivityIntentBuilder.EXTRA_ADDITIONAL_TRUSTED_ORIGINS)
                .contains("https://content.customer-a.example"));
        assertTrue(twa.hasExtra(CustomTabsIntent.EXTRA_SESSION));
        assertEquals(RestartService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void openingWithAnEmptyFieldLaunchesNothing() {
        MainActivity main = startMain().get();
        started();

        // With the field left empty, the click shows a toast and launches, stores and starts
        // nothing.
        main.findViewById(R.id.buttonURl).performClick();

        assertEquals("No URl entered", ShadowToast.getTextOfLatestToast());
        assertNull(launchedTwa());
        assertFalse(prefs.contains("url"));
        assertNull(shadowOf(app).getNextStartedService());
    }
}
