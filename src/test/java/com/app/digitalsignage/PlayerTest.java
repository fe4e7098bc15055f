/*
 * Gives the player's Robolectric tests a shared base. Each test gets the application and its
 * default shared preferences. After each test, the default uncaught-exception handler and the
 * static fields of Constants are put back, so no test sees another's values. startMain builds
 * MainActivity from the intent the launcher sends and runs it to resumed. started drains
 * Robolectric's queue of started activities, so launchedTwa and reborn consume what they read;
 * tests call started() on its own to clear launches made before the step they check.
 */
package com.app.digitalsignage;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.jakewharton.processphoenix.PhoenixActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

/** What the player's tests share: the app, its prefs, its start as the launcher does it, and what it started. */
@RunWith(RobolectricTestRunner.class)
public abstract class PlayerTest {

    Application app;
    SharedPreferences prefs;
    private Thread.UncaughtExceptionHandler defaultHandler;

    @Before
    public void setUpPlayer() {
        app = RuntimeEnvironment.getApplication();
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
        // Kept so resetPlayer can restore it after the app or a test installs its own crash
        // handler.
        defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
    }

    @After
    public void resetPlayer() {
        // Restores every global that the app or a test changes. Without it, a value such as
        // ON_START left false by one test would change how MainActivity starts in the next.
        Thread.setDefaultUncaughtExceptionHandler(defaultHandler);
        Constants.RESTART_URL = "false";
        Constants.URL = null;
        Constants.CONTEXT = null;
        Constants.GET_RESPONSE = false;
        Constants.AVAILABLE_VERSION = " ";
        Constants.IDLE_RESTART = false;
        Constants.TEMPLATES_PLAYING = false;
        Constants.IS_SCREEN_SAVING = false;
        Constants.ON_START = true;
    }

    static Intent launcherIntent() {
        // FLAG_ACTIVITY_NEW_TASK matters here: StartTest shows that a start without it makes
        // MainActivity finish and relaunch itself.
        return new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName("com.app.digitalsignage", MainActivity.class.getName())
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    }

    ActivityController<MainActivity> startMain() {
        // setup() drives the activity through create, start, postCreate, resume and visible.
        return Robolectric.buildActivity(MainActivity.class, launcherIntent()).setup();
    }

    /** Every activity started since the last call, oldest first. */
    List<Intent> started() {
        List<Intent> intents = new ArrayList<>();
        // Each getNextStartedActivity call pops one intent, so building the list also empties the
        // queue.
        for (Intent i; (i = shadowOf(app).getNextStartedActivity()) != null; ) intents.add(i);
        return intents;
    }

    /** The Trusted Web Activity launched for Chrome among the started activities, or null. */
    Intent launchedTwa() {
        Intent twa = null;
        // The loop keeps the last match, so when there are several launches the newest one is
        // returned.
        for (Intent i : started()) if ("com.android.chrome".equals(i.getPackage())) twa = i;
        return twa;
    }

    /** Whether ProcessPhoenix was asked to restart the app with MainActivity. */
    boolean reborn() {
        for (Intent i : started()) {
            // A ProcessPhoenix restart goes through PhoenixActivity, which carries the intents to
            // start afterwards in the "phoenix_restart_intents" extra. Only the first of those
            // intents is compared with MainActivity.
            if (i.getComponent() == null || !PhoenixActivity.class.getName().equals(i.getComponent().getClassName())) continue;
            ArrayList<Intent> next = i.getParcelableArrayListExtra("phoenix_restart_intents");
            if (next != null && MainActivity.class.getName().equals(next.get(0).getComponent().getClassName())) return true;
        }
        return false;
    }
}
