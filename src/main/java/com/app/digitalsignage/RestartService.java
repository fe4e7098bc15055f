/*
 * Drives automatic restarts of the signage app from two sources: a server flag and a daily clock
 * time. onStartCommand reads the saved "url" preference, derives a per-screen Retrofit base URL
 * from it, and starts two self-reposting main-thread loops: one that every 60 seconds runs
 * shouldRestart on a fresh thread, and one that every second runs restartAtTime. Each restart path
 * first kills Chrome processes. startTimer and initializeTimerTask build an equivalent pair on
 * java.util.Timer threads that also clears Chrome's data when online. That pair depends on
 * preferences and apiService already being set by onStartCommand, and stoptimertask cancels it.
 */
package com.app.digitalsignage;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.util.Log;

import com.jakewharton.processphoenix.ProcessPhoenix;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import retrofit2.Call;
import retrofit2.Response;

public class RestartService extends Service {

    private Activity activity;
    SharedPreferences preferences;

    /**
     * Each handler owns one repeating loop; the runnables repost themselves, so removing them in
     * onDestroy is what ends the loops.
     */
    private Handler shouldRestartHandler;
    private Handler restartHandler;
    private Runnable shouldRestartRunnable;
    private Runnable restartRunnable;

    private ApiService apiService;

    private String TAG = "ServerService Response:: ";

    private Timer timer;
    private TimerTask timerTask;

    private Timer restartTimer;
    private TimerTask restartTimerTask;

    /**
     * Prefix added to a saved url that does not start with "http", turning a bare screen id into a
     * full screen link.
     */
    private String URl = "https://app.player-portal.example/screen/";
    /**
     * Base for the restart-check API; onStartCommand may swap it for the beta or dev host, then
     * appends the screen id.
     */
    private String shouldRestartBaseURL = "https://services.player-portal.example/shouldrestartapi/screen/";


    public RestartService() {
    }

    public RestartService(Activity context) {
        activity = context;
        Log.d("ServerService:: ", "Started");
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    /**
     * True only when there is an active network and it reports connected; a null active network
     * gives false.
     */
    private boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager
                = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    /**
     * The channel is built at high importance, then lowered to none before it is registered, so
     * the registered channel carries no importance. The id is returned so a notification can be
     * posted on it.
     */
    private String createNotificationChannel(NotificationManager notificationManager) {
        String channelId = "my_service_channelid";
        String channelName = "My Foreground Service";
        NotificationChannel channel = new NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_HIGH);
        channel.setImportance(NotificationManager.IMPORTANCE_NONE);
        channel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
        notificationManager.createNotificationChannel(channel);
        return channelId;
    }

    private static final int ID_SERVICE = 101;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Both handlers are created on the thread running onStartCommand, which for a service is
        // the main thread, so both runnables run there.
        shouldRestartHandler = new Handler();
        restartHandler = new Handler();
        shouldRestartRunnable = new Runnable() {
            @Override
            public void run() {
                // shouldRestart makes a blocking HTTP call, which Android does not allow on the
                // main thread, so each tick gets its own thread. The loop reposts itself whether
                // or not that call has finished.
                new Thread(() -> shouldRestart()).start();
                // Schedule the next call after a certain duration
                shouldRestartHandler.postDelayed(this, 60 * 1000); // 60 seconds
            }
        };

        restartRunnable = new Runnable() {
            @Override
            public void run() {
                // Checked every second because restartAtTime matches the clock string of only one
                // exact second.
                restartAtTime();
                // Schedule the next call after a certain duration
                restartHandler.postDelayed(this, 1000); // 1000 milliseconds = 1 second
            }
        };

        preferences = PreferenceManager.getDefaultSharedPreferences(this);
        // "null" is the marker for no saved screen; in that case neither loop starts and the
        // service stays idle.
        String link = preferences.getString("url", "null");
        if (!link.equals("null")) {
            if (!link.startsWith("http"))
                link = URl + link;
            if (!link.endsWith("/"))
                link = link + "/";
            if (link.contains("/screen/")) {
                // Takes the segment after the first "/screen/", e.g. "abc123/" from the link
                // above; the trailing slash is ensured because Retrofit requires a base URL that
                // ends in "/".
                String id = link.split("/screen/")[1];
                Log.d("ID:: ", id);

                if (!id.endsWith("/"))
                    id = id + "/";
                // The beta check runs before the dev check, so a link containing both markers ends
                // up on the dev host.
                if (link.contains("beta."))
                    shouldRestartBaseURL = "https://beta.services.player-portal.example/shouldrestartapi/screen/";
                if (link.contains("dev."))
                    shouldRestartBaseURL = "https://dev.services.player-portal.example/shouldrestartapi/screen/";
                // ApiService's relative path resolves under this base, e.g.
                // .../shouldrestartapi/screen/abc123/should-restart?apkversion=...
                apiService = RetrofitInstance.getRetrofitInstance(shouldRestartBaseURL + id).create(ApiService.class);
                // Start the runnable after one second
                shouldRestartHandler.postDelayed(shouldRestartRunnable, (1000));
            }
            // The clock loop starts for any saved link, even when no "/screen/" id was found and
            // the server check was skipped.
            Log.d("ServerService:: ", "On Start Command");
            // Start the runnable after one second
            restartHandler.postDelayed(restartRunnable, 1000);
        }

        // Not sticky: if the system kills the service, it is not recreated until something starts
        // it again.
        return START_NOT_STICKY;
    }

    /**
     * Its tasks read preferences and apiService, so this must run only after onStartCommand has
     * set them. initializeTimerTask is called before scheduling because both tasks are null until
     * it runs.
     */
    public void startTimer() {
        //set a new Timer
        timer = new Timer();
        restartTimer = new Timer();

        //initialize the TimerTask's job
        initializeTimerTask();
        // The clock task ticks every second for the same exact-second match; the server check runs
        // once a minute, and both start after one second.
        timer.scheduleAtFixedRate(timerTask, 1000, 1000);
        restartTimer.scheduleAtFixedRate(restartTimerTask, 1000, 60 * 1000);
    }

    /**
     * Skips the call while Constants.GET_RESPONSE is false. Sends e.g. "Android TWA app v1.9.7"
     * when AVAILABLE_VERSION is "v1.9.7". Only a body exactly equal to "true" restarts; a null
     * body, which Retrofit gives for non-2xx replies, or any other text changes nothing, and an
     * IOException is only logged, with the next tick trying again.
     */
    private void shouldRestart() {
        if (!Constants.GET_RESPONSE) return;
        Log.d("Request:: ", "Making");
        Call<String> call = apiService.getStatus("Android TWA app " + Constants.AVAILABLE_VERSION);
        try {
            Response<String> response = call.execute();
            if (response != null) {
                if (response.body() == null) {
                    Log.d("ResponseBody:: ", "Null");
                    return;
                }

                String body = response.body();
                Log.d("Response:: ", body);
                if (body != null && body.equals("true")) {
                    closeChrome();
                    // Restart by relaunch: the alarm is set 100 ms ahead before System.exit ends
                    // this process, so AlarmManager, which lives outside the process, starts
                    // MainActivity again. FLAG_CANCEL_CURRENT replaces any earlier pending intent
                    // with the same request code.
                    Intent mStartActivity = new Intent(this, MainActivity.class);
                    int mPendingIntentId = 123456;
                    PendingIntent mPendingIntent = PendingIntent.getActivity(this, mPendingIntentId, mStartActivity, PendingIntent.FLAG_CANCEL_CURRENT);
                    AlarmManager mgr = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
                    mgr.set(AlarmManager.RTC, System.currentTimeMillis() + 100, mPendingIntent);
                    System.exit(0);
                }
            } else {
                Log.d("Response:: ", "Null");
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * The "k" pattern gives hours 1 to 24 without padding, so 1 AM formats as "1:00:00" and
     * midnight as "24:00:00"; the saved RestartTime must use the same form, as TimerActivity
     * writes it. Matching is exact string equality, so a restart fires only if a tick lands in
     * that one second while RestartAt0 is "yes".
     */
    private void restartAtTime() {
        Calendar calendar = Calendar.getInstance();
        SimpleDateFormat mdformat = new SimpleDateFormat("k:mm:ss");

        // Current Local Time
        String time = mdformat.format(calendar.getTime());
        Log.d("Time: ", time);
        String restart = preferences.getString("RestartTime", "1:00:00");
        Log.d("Restart: ", restart);
        String restartWebView = preferences.getString("RestartAt0", "no");
        if (time.equals(restart) && restartWebView.equals("yes")) {
            ActivityManager am = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
            List<ActivityManager.RunningAppProcessInfo> runningAppProcessInfo = am.getRunningAppProcesses();

            // Acts only when a process named exactly like this package is listed, which includes
            // the service's own process; Chrome is killed before the rebirth.
            for (int i = 0; i < runningAppProcessInfo.size(); i++) {
                if (runningAppProcessInfo.get(i).processName.equals("com.app.digitalsignage")) {
                    closeChrome();
                    ProcessPhoenix.triggerRebirth(getApplicationContext());
                }
            }
        }
    }

    /**
     * Builds the two tasks used by startTimer. They run on Timer threads, so the blocking HTTP
     * call is made in place. restartTimerTask mirrors shouldRestart but restarts through
     * ProcessPhoenix instead of an alarm and exit; timerTask mirrors restartAtTime but first
     * clears Chrome's data when a network is available.
     */
    public void initializeTimerTask() {
        restartTimerTask = new TimerTask() {
            public void run() {
                if (!Constants.GET_RESPONSE) return;
                Log.d("Request:: ", "Making");
                Call<String> call = apiService.getStatus("Android TWA app " + Constants.AVAILABLE_VERSION);
                try {
                    Response<String> response = call.execute();
                    if (response != null) {
                        if (response.body() == null) {
                            Log.d("ResponseBody:: ", "Null");
                            return;
                        }

                        String body = response.body();
                        Log.d("Response:: ", body);
                        if (body != null && body.equals("true")) {
                            closeChrome();
                            ProcessPhoenix.triggerRebirth(getApplicationContext());
                        }
                    } else {
                        Log.d("Response:: ", "Null");
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        };

        timerTask = new TimerTask() {
            public void run() {
                Calendar calendar = Calendar.getInstance();
                SimpleDateFormat mdformat = new SimpleDateFormat("k:mm:ss");

                // Current Local Time
                String time = mdformat.format(calendar.getTime());
                Log.d("Time: ", time);
                String restart = preferences.getString("RestartTime", "1:00:00");
                Log.d("Restart: ", restart);
                String restartWebView = preferences.getString("RestartAt0", "no");
                if (time.equals(restart) && restartWebView.equals("yes")) {
                    ActivityManager am = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
                    List<ActivityManager.RunningAppProcessInfo> runningAppProcessInfo = am.getRunningAppProcesses();

                    for (int i = 0; i < runningAppProcessInfo.size(); i++) {
                        if (runningAppProcessInfo.get(i).processName.equals("com.app.digitalsignage")) {
                            // Clearing is skipped offline, and the restart still goes ahead
                            // without it.
                            if (isNetworkAvailable())
                                clearCache(getApplicationContext());
                            closeChrome();
                            ProcessPhoenix.triggerRebirth(getApplicationContext());
                        }
                    }
                }
            }
        };
    }

    /**
     * Ends both handler loops; the Timer tasks are separate and stop only through stoptimertask.
     */
    @Override
    public void onDestroy() {
        Log.i("EXIT", "ondestroy!");
        shouldRestartHandler.removeCallbacks(shouldRestartRunnable);
        restartHandler.removeCallbacks(restartRunnable);
        stopSelf();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Each Timer is cancelled along with its task and then nulled, so a Timer that was never
     * started, or a repeat call, is skipped.
     */
    public void stoptimertask() {
        if (timer != null) {
            timerTask.cancel();
            timer.cancel();
            timer = null;
        }
        if (restartTimer != null) {
            restartTimerTask.cancel();
            restartTimer.cancel();
            restartTimer = null;
        }
    }

    /**
     * Kills each running process whose name equals the Chrome package exactly; names carrying a
     * ":" suffix do not match. Both restart paths here call it before restarting.
     */
    private void closeChrome() {
        String CUSTOM_PACKAGE = "com.android.chrome";
        ActivityManager am = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> runningAppProcessInfo = am.getRunningAppProcesses();

        for (int i = 0; i < runningAppProcessInfo.size(); i++) {
            if (runningAppProcessInfo.get(i).processName.equals(CUSTOM_PACKAGE)) {
                android.os.Process.killProcess(runningAppProcessInfo.get(i).pid);
            }
        }
    }

    /**
     * Deletes every entry in the parent folder of the given cache directory except "lib", then
     * every entry of this app's own cache directory. With Chrome's cache directory as input, the
     * parent is Chrome's data folder, so its cache and other subfolders are removed.
     */
    public void clearApplicationData(File cacheDir) {
        File appDir = new File(cacheDir.getParent());
        if (appDir.exists()) {
            String[] children = appDir.list();
            for (String s : children) {
                if (!s.equals("lib")) {
                    deleteDir(new File(appDir, s));
                    Log.i("CHROME_CACHE:: ", "Deleted Cache " + s);
                }
            }
        }

        appDir = getCacheDir();
        if (appDir.exists()) {
            String[] children = appDir.list();
            for (String s : children) {
                if (!s.equals("lib")) {
                    deleteDir(new File(appDir, s));
                    Log.i("CACHE:: ", "Deleted Cache " + s);
                }
            }
        }
    }

    /**
     * Deletes children depth-first because File.delete fails on a non-empty directory, and returns
     * false at the first child that cannot be removed, leaving the rest in place. A plain file
     * skips the loop and is deleted directly.
     */
    public static boolean deleteDir(File dir) {
        if (dir != null && dir.isDirectory()) {
            String[] children = dir.list();
            for (String s : children) {
                boolean success = deleteDir(new File(dir, s));
                if (!success) {
                    return false;
                }
            }
        }
        return dir.delete();
    }

    /**
     * Reaches Chrome's storage through a package context; any failure, such as Chrome not being
     * installed, is caught and printed so the caller goes on to restart.
     */
    public void clearCache(Context context) {
        try {
            // Access Chrome's cache
            Context otherContext = context.createPackageContext("com.android.chrome", Context.CONTEXT_IGNORE_SECURITY);

            File cacheDir = otherContext.getCacheDir();
            clearApplicationData(cacheDir);

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}
