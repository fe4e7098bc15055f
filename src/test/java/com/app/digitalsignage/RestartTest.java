/*
 * Checks each way the player restarts and how it stores its restart time. The time pickers of
 * TimerActivity and of MainActivity's dialogs are checked for the two preference strings they
 * write. RestartService, IdleService and DetectBackgroundService are built and started directly,
 * and the main looper is advanced until reborn() sees a restart. The exit dialog, the crash
 * handler and the local restart broadcast are driven from a started MainActivity, with started()
 * called first so reborn() only sees launches from the step under test.
 */
package com.app.digitalsignage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.TimeUnit;

/** The restart time and every way the player restarts. */
public class RestartTest extends PlayerTest {

    private static void setTime(TimePicker picker, int hour, int minute) {
        picker.setHour(hour);
        picker.setMinute(minute);
    }

    /**
     * RestartTime is the form compared against the clock, and RestartTimeShow is the form shown on
     * the label. Both are written along with the toast.
     */
    private void assertRestartTime(String time, String shown) {
        assertEquals(time, prefs.getString("RestartTime", null));
        assertEquals(shown, prefs.getString("RestartTimeShow", null));
        assertEquals("Restart time updated", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void timerActivityStoresTheTimeTheServiceCompares() {
        TimerActivity timer = Robolectric.buildActivity(TimerActivity.class).setup().get();
        setTime(timer.findViewById(R.id.timePicker), 7, 5);
        timer.findViewById(R.id.updateButton).performClick();
        // For example, a pick of 7:05 stores "7:05:00" for comparison and "7:05" for display.
        assertRestartTime("7:05:00", "7:05");

        setTime(timer.findViewById(R.id.timePicker), 0, 30);
        timer.findViewById(R.id.updateButton).performClick();
        // Hour 0 is stored as 24, which is the "k" pattern (hours 1 to 24) that restartsAtTheClock
        // uses to format the clock. The display text keeps the 0.
        assertRestartTime("24:30:00", "0:30");
    }

    @Test
    public void settingsDialogAndTimerDialogStoreTheTimeTheServiceCompares() {
        MainActivity main = startMain().get();
        TextView label = main.findViewById(R.id.daily_restart_textView);

        main.findViewById(R.id.button_settings).performClick();
        Dialog settings = ShadowDialog.getLatestDialog();
        settings.findViewById(R.id.textview_change_daily_restart_time).performClick();
        setTime(settings.findViewById(R.id.timePicker), 7, 5);
        settings.findViewById(R.id.updateButton).performClick();
        assertRestartTime("7:05:00", "7:05");
        assertEquals("Daily restart at 7:05", label.getText().toString());

        // Opens the timer dialog directly rather than through the settings tab. This checks that
        // the second entry point writes the same values, updates the label and closes itself.
        main.timerDialog(main);
        Dialog timer = ShadowDialog.getLatestDialog();
        setTime(timer.findViewById(R.id.timePicker), 0, 9);
        timer.findViewById(R.id.updateButton).performClick();
        assertRestartTime("24:09:00", "0:09");
        assertEquals("Daily restart at 0:09", label.getText().toString());
        assertFalse(timer.isShowing());
    }

    /** Runs the daily restart check of a started RestartService at the time the service reads now. */
    private boolean restartsAtTheClock() {
        prefs.edit().putString("url", "abc").commit();
        ServiceController<RestartService> service = Robolectric.buildService(RestartService.class).create().startCommand(0, 1);
        boolean reborn = false;
        // Up to three tries. Each try rewrites RestartTime to the current second, so a second that
        // passes while the looper runs does not make the comparison miss.
        for (int i = 0; i < 3 && !reborn; i++) {
            // Formatting with "k:mm:ss" gives hours 1 to 24. For example, 00:30:15 becomes
            // "24:30:15", the same form the pickers store.
            prefs.edit().putString("RestartTime", new SimpleDateFormat("k:mm:ss").format(Calendar.getInstance().getTime())).commit();
            // Advancing one second of looper time lets the service's scheduled check run.
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
            reborn = reborn();
        }
        service.destroy();
        return reborn;
    }

    @Test
    public void dailyRestartRebornsTheAppAtItsTimeOnlyWhenSwitchedOn() {
        prefs.edit().putString("RestartAt0", "yes").commit();
        // With RestartAt0 set to "yes", a restart at the matching time is expected. With "no", the
        // same three tries must see none.
        assertTrue(restartsAtTheClock());

        prefs.edit().putString("RestartAt0", "no").commit();
        assertFalse(restartsAtTheClock());
    }

    private List<Intent> openScreen(MainActivity main) {
        ((EditText) main.findViewById(R.id.edittexturl)).setText("abc");
        main.findViewById(R.id.buttonURl).performClick();
        List<Intent> services = new ArrayList<>();
        // Drains every service that the open button started, so startedService can look for one
        // class among them.
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) services.add(i);
        return services;
    }

    private static boolean startedService(List<Intent> services, Class<?> service) {
        return services.stream().anyMatch(i -> service.getName().equals(i.getComponent().getClassName()));
    }

    @Test
    public void idleServiceRebornsTheIdlePlayer() throws Exception {
        ActivityController<MainActivity> main = startMain();
        assertTrue(startedService(openScreen(main.get()), IdleService.class));
        // The idle setting is stored and MainActivity is paused before IdleService is started.
        prefs.edit().putInt("IdleRestart", 1).commit();
        main.pause();

        ServiceController<IdleService> idle = Robolectric.buildService(IdleService.class).create().startCommand(0, 1);
        boolean reborn = false;
        // Each round advances both real time (a 100 ms sleep) and one second of looper time. There
        // are at most 80 rounds, about eight seconds of wall time, and the loop stops at the first
        // restart.
        for (int i = 0; i < 80 && !reborn; i++) {
            Thread.sleep(100);
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
            reborn = reborn();
        }
        idle.destroy();
        assertTrue(reborn);
    }

    private static ActivityManager.RunningTaskInfo task(String packageName) {
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        // Only topActivity is filled in. The package name is what the four cases below differ in.
        task.topActivity = new ComponentName(packageName, packageName + ".Main");
        return task;
    }

    private boolean backgroundWatchReborns(String... tops) {
        List<ActivityManager.RunningTaskInfo> tasks = new ArrayList<>();
        for (String top : tops) tasks.add(task(top));
        // The ActivityManager shadow returns these tasks as the running ones.
        shadowOf(app.getSystemService(ActivityManager.class)).setTasks(tasks);
        ServiceController<DetectBackgroundService> watch = Robolectric.buildService(DetectBackgroundService.class).create().startCommand(0, 1);
        // Five seconds of looper time let the watch run before it is destroyed.
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
        watch.destroy();
        return reborn();
    }

    @Test
    public void backgroundWatchRebornsTheAppWhenOthersAreOnTop() {
        assertTrue(startedService(openScreen(startMain().get()), DetectBackgroundService.class));
        // Clears the screen launch so reborn() only sees restarts made by the watch.
        started();

        // A restart is expected while the list holds only other packages. None is expected once
        // the list holds Chrome or the app's own package, in either position.
        assertTrue(backgroundWatchReborns("com.other.launcher", "com.other.app"));
        assertTrue(backgroundWatchReborns("com.other.launcher"));
        assertFalse(backgroundWatchReborns("com.other.launcher", "com.android.chrome"));
        assertFalse(backgroundWatchReborns("com.app.digitalsignage", "com.other.app"));
    }

    private Dialog exitDialog(MainActivity main) {
        main.onBackPressed();
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void exitClosesOrRestartsAsChosen() {
        // The shadow reports RestartService as running, and both exits below are asserted to stop
        // it.
        ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
        running.service = new ComponentName(app, RestartService.class);
        shadowOf(app.getSystemService(ActivityManager.class)).setServices(List.of(running));
        MainActivity main = startMain().get();
        started();

        Dialog dialog = exitDialog(main);
        assertTrue(dialog.isShowing());
        // "No" only closes the dialog.
        dialog.findViewById(R.id.button_no).performClick();
        assertFalse(dialog.isShowing());

        // With RestartOnExit at the "yes" that the first start stores, exit stops RestartService
        // and restarts the app instead of finishing.
        exitDialog(main).findViewById(R.id.button_exit).performClick();
        assertEquals(RestartService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertTrue(reborn());
        assertFalse(main.isFinishing());

        // With "no", exit still stops the service but finishes the activity without a restart.
        prefs.edit().putString("RestartOnExit", "no").commit();
        exitDialog(main).findViewById(R.id.button_exit).performClick();
        assertEquals(RestartService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertFalse(reborn());
        assertTrue(main.isFinishing());
    }

    @Test
    public void crashHandlerWritesTheStackTraceAndRebornsTheApp() throws Exception {
        startMain();
        started();

        // Calls whatever default handler the started app has installed, on the test thread.
        // Because the exception is created here, its trace holds this test's frames.
        Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), new IllegalStateException("screen crashed"));

        File log = new File(app.getExternalFilesDir(null), "CustomCrashes/customlogs.txt");
        String trace = new String(Files.readAllBytes(log.toPath()));
        assertTrue(trace.contains("java.lang.IllegalStateException: screen crashed"));
        assertTrue(trace.contains("at com.app.digitalsignage.RestartTest"));
        assertTrue(reborn());
    }

    @Test
    public void restartBroadcastRebornsTheAppWhileStarted() {
        ActivityController<MainActivity> main = startMain();
        started();
        // Constants.RESTART_URL is used both as the broadcast action and as the extra's key, with
        // "true" as the value.
        Intent restart = new Intent(Constants.RESTART_URL).putExtra(Constants.RESTART_URL, "true");

        LocalBroadcastManager.getInstance(app).sendBroadcastSync(restart);
        assertTrue(reborn());

        // After pause and stop, the same broadcast causes no restart, so the receiver only acts
        // while the activity is started.
        main.pause().stop();
        LocalBroadcastManager.getInstance(app).sendBroadcastSync(restart);
        assertFalse(reborn());
    }
}
