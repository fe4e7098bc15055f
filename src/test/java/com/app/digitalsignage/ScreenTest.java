/*
 * Drives MainActivity's buttons, options and settings dialog, along with the delayed first launch
 * and the idle relaunch of the saved screen. It also covers cache clearing, the ScreenSaver dream
 * and the close broadcast. Assertions are made on stored preferences, view state and the Trusted
 * Web Activity intents read through launchedTwa. A saved or typed screen id is expected to be
 * turned into a full page address before launch. One test sets Constants.ON_START back to true
 * between two starts in the same test.
 */
package com.app.digitalsignage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.browser.trusted.ScreenOrientation;
import androidx.browser.trusted.TrustedWebActivityIntentBuilder;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.File;
import java.util.concurrent.TimeUnit;

/** What the main screen, its settings and the screensaver do. */
public class ScreenTest extends PlayerTest {

    private static int orientationOf(Intent twa) {
        // -1 marks an intent that has no orientation extra.
        return twa.getIntExtra(TrustedWebActivityIntentBuilder.EXTRA_SCREEN_ORIENTATION, -1);
    }

    @Test
    public void savedScreenIsLaunchedThreeSecondsAfterTheFirstResume() {
        startMain();
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        // With no saved url, nothing launches even after three seconds.
        assertNull(launchedTwa());

        Constants.ON_START = true;
        prefs.edit().putString("url", "abc").commit();
        startMain();
        // Two seconds show no launch and the third brings it, so the delay falls between two and
        // three seconds of looper time.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        assertNull(launchedTwa());
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals("https://app.vendor-one.example/screen/abc", launchedTwa().getData().toString());
    }

    @Test
    public void rotateFlipsTheOrientationOfTheNextLaunch() {
        MainActivity main = startMain().get();
        // From the default portrait, one click stores landscape and requests the sensor-landscape
        // orientation for the activity.
        main.findViewById(R.id.button_rotate).performClick();

        assertEquals("landscape", prefs.getString("orientation", null));
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, main.getRequestedOrientation());
        ((EditText) main.findViewById(R.id.edittexturl)).setText("https://app.vendor-one.example/screen/abc");
        main.findViewById(R.id.buttonURl).performClick();
        assertEquals(ScreenOrientation.LANDSCAPE, orientationOf(launchedTwa()));
    }

    private static void assertOption(CheckBox box, boolean checked) {
        assertEquals(checked, box.isChecked());
        // The checkbox's background drawable follows its state, so both the checked flag and the
        // drawable's resource are compared.
        assertEquals(checked ? R.drawable.ic_checkbox_selected : R.drawable.ic_checkbox,
                shadowOf(box.getBackground()).getCreatedFromResId());
    }

    @Test
    public void optionsAreStoredAndShownAgain() {
        MainActivity main = startMain().get();
        // All three boxes start checked, which is the default, and one click unchecks each one.
        for (int id : new int[] {R.id.checkbox, R.id.restartcheckbox, R.id.restartcheckbox2}) {
            assertOption(main.findViewById(id), true);
            main.findViewById(id).performClick();
            assertOption(main.findViewById(id), false);
        }
        // The three boxes store the boolean "checked" and the strings RestartOnExit and
        // RestartAt0.
        assertFalse(prefs.getBoolean("checked", true));
        assertEquals("no", prefs.getString("RestartOnExit", null));
        assertEquals("no", prefs.getString("RestartAt0", null));

        // A fresh activity shows the stored values again, and clicking the third box once more
        // stores "yes".
        main = startMain().get();
        assertOption(main.findViewById(R.id.checkbox), false);
        assertOption(main.findViewById(R.id.restartcheckbox), false);
        main.findViewById(R.id.restartcheckbox2).performClick();
        assertOption(main.findViewById(R.id.restartcheckbox2), true);
        assertEquals("yes", prefs.getString("RestartAt0", null));
    }

    private static void assertSection(Dialog dialog, int shown) {
        for (int id : new int[] {R.id.general_info_layout, R.id.cache_layout, R.id.restart_time_layout, R.id.screensaver_layout}) {
            // Exactly one of the four sections is visible at a time.
            assertEquals(id == shown ? View.VISIBLE : View.GONE, dialog.findViewById(id).getVisibility());
        }
    }

    private Dialog openSettings(MainActivity main) {
        main.findViewById(R.id.button_settings).performClick();
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void settingsTabsEachShowTheirOwnSection() {
        Dialog dialog = openSettings(startMain().get());
        assertTrue(dialog.isShowing());
        assertSection(dialog, R.id.general_info_layout);
        assertEquals("APK Version: v1.9.7", ((TextView) dialog.findViewById(R.id.textview_apk_version)).getText().toString());

        // Each pair is a tab's view id followed by the section it shows. The last pair returns to
        // general info, so switching back is checked too.
        int[][] tabs = {{R.id.textview_cache_control, R.id.cache_layout},
                {R.id.textview_change_daily_restart_time, R.id.restart_time_layout},
                {R.id.textview_change_screensaver, R.id.screensaver_layout},
                {R.id.textview_general_info, R.id.general_info_layout}};
        for (int[] tab : tabs) {
            dialog.findViewById(tab[0]).performClick();
            assertSection(dialog, tab[1]);
        }

        // The switch turns on the presentation relaunch that
        // presentationIsLaunchedAgainAfterTheIdleTimeUnlessTouched relies on.
        dialog.findViewById(R.id.switchcompat).performClick();
        assertTrue(prefs.getBoolean("RestartPresentation", false));
        dialog.findViewById(R.id.button_close).performClick();
        assertFalse(dialog.isShowing());
    }

    private void installChrome() {
        PackageInfo chrome = new PackageInfo();
        chrome.packageName = "com.android.chrome";
        chrome.versionName = "120.0.6099.43";
        chrome.applicationInfo = new ApplicationInfo();
        chrome.applicationInfo.packageName = chrome.packageName;
        // Puts Chrome's data directory beside the app's own, so the package context created below
        // has a cache directory the test can write to.
        chrome.applicationInfo.dataDir = new File(app.getDataDir().getParentFile(), chrome.packageName).getPath();
        shadowOf(app.getPackageManager()).installPackage(chrome);
    }

    @Test
    public void clearCacheDeletesChromesAndTheAppsCache() throws Exception {
        MainActivity main = startMain().get();
        File appCache = new File(app.getCacheDir(), "page.html");
        assertTrue(appCache.createNewFile());
        File appData = new File(app.getFilesDir(), "page.html");
        assertTrue(appData.createNewFile());

        // Without Chrome installed, the button still shows the toast but the app's cache file
        // stays.
        openSettings(main).findViewById(R.id.button_clear_cache).performClick();
        assertEquals("Cache cleared", ShadowToast.getTextOfLatestToast());
        assertTrue(appCache.exists());

        installChrome();
        File chromeData = new File(app.createPackageContext("com.android.chrome", Context.CONTEXT_IGNORE_SECURITY).getCacheDir(), "page.css");
        assertTrue(chromeData.getParentFile().mkdirs() || chromeData.getParentFile().isDirectory());
        assertTrue(chromeData.createNewFile());
        // Reset so the next toast check cannot pass on the earlier toast.
        ShadowToast.reset();
        // Once Chrome is installed, one click deletes both Chrome's cache and the app's cache.
        // Files under the app's files directory survive.
        openSettings(main).findViewById(R.id.button_clear_cache).performClick();
        assertEquals("Cache cleared", ShadowToast.getTextOfLatestToast());
        assertFalse(appCache.exists());
        assertFalse(chromeData.exists());
        assertTrue(appData.exists());
    }

    @Test
    public void presentationIsLaunchedAgainAfterTheIdleTimeUnlessTouched() throws Exception {
        MainActivity main = startMain().get();
        started();
        prefs.edit().putBoolean("RestartPresentation", true).putInt("RestartPresentationTime", 2)
                .putString("url", "abc").commit();

        // Fifteen touches 200 ms apart, about three seconds of real time, keep resetting the idle
        // wait, so nothing is launched.
        for (int i = 0; i < 15; i++) {
            main.onUserInteraction();
            Thread.sleep(200);
        }
        assertNull(launchedTwa());

        Intent twa = null;
        // After that come up to eight seconds of real time without touches. The launch carries the
        // saved screen and sets IS_SCREEN_SAVING.
        for (int i = 0; i < 80 && twa == null; i++) {
            Thread.sleep(100);
            twa = launchedTwa();
        }
        assertEquals("https://app.vendor-one.example/screen/abc", twa.getData().toString());
        assertTrue(Constants.IS_SCREEN_SAVING);
    }

    @Test
    public void screensaverShowsTheSavedScreenAndStartsTheAppWhenItStops() throws Exception {
        prefs.edit().putString("url", "abc").putString("orientation", "landscape").commit();
        // Only create() is run. The window that a dream normally receives is built by hand below.
        ScreenSaver dream = Robolectric.buildService(ScreenSaver.class).create().get();
        // The system's part: a dream gets its window from the DreamActivity it starts.
        Window window = ReflectionHelpers.callConstructor(Class.forName("com.android.internal.policy.PhoneWindow").asSubclass(Window.class),
                ClassParameter.from(Context.class, dream));
        WindowManager windowManager = dream.getSystemService(WindowManager.class);
        // The window gets a window manager, is handed to the dream's onWindowCreated, and has its
        // decor view added, so the dream's getWindow() and its views work.
        window.setWindowManager(windowManager, null, null);
        ReflectionHelpers.callInstanceMethod(dream, "onWindowCreated", ClassParameter.from(Window.class, window));
        windowManager.addView(window.getDecorView(), window.getAttributes());

        dream.onDreamingStarted();
        ViewGroup content = dream.getWindow().findViewById(android.R.id.content);
        // The dream fills its content with a FrameLayout. It launches the saved screen at an
        // address different from the one MainActivity builds for the same id, using the stored
        // landscape orientation.
        assertTrue(content.getChildAt(0) instanceof FrameLayout);
        Intent twa = launchedTwa();
        assertEquals("https://app.player-portal.example/screen/abc/", twa.getData().toString());
        assertEquals(ScreenOrientation.LANDSCAPE, orientationOf(twa));

        dream.onDreamingStopped();
        // Read straight from the shadow rather than through started(), so only the next activity
        // is taken.
        Intent app = shadowOf(this.app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), app.getComponent().getClassName());
        assertTrue(app.getBooleanExtra("WAS_SCREEN_SAVING", false));
    }

    @Test
    public void closeBroadcastFinishesItsActivity() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The receiver is expected to reset RESTART_URL to "false" and to finish the activity it
        // receives as its context.
        Constants.RESTART_URL = "true";

        // The extra's key equals the value RESTART_URL holds at this point.
        new CloseTrustedWebActivityBroadCast().onReceive(activity, new Intent().putExtra("true", "true"));

        assertEquals("false", Constants.RESTART_URL);
        assertTrue(activity.isFinishing());
    }
}
