/*
 * Restarts the app process after an idle time set in preferences, while idle restart is enabled.
 * onStartCommand starts a Timer that, one second in and every two seconds after, checks
 * Constants.IDLE_RESTART and, when the "IdleRestart" preference holds a non-zero number of
 * seconds, posts RestartApp on the main-thread handler with that delay. RestartApp checks the
 * flags again when it fires, so turning IDLE_RESTART off or setting TEMPLATES_PLAYING stops a
 * pending restart from acting. Every tick posts another delayed callback, and earlier ones stay
 * queued.
 */
package com.app.digitalsignage;

import android.app.Activity;
import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.util.Log;

import com.jakewharton.processphoenix.ProcessPhoenix;

import java.util.Timer;
import java.util.TimerTask;

public class IdleService extends Service {

    public Activity activity;
    SharedPreferences preferences;

    Handler handler;
    Runnable runnable;

    private String TAG = "ServerService Response:: ";

    private Timer idleTimer;
    private TimerTask idleTask;

    public IdleService() {
    }

    public IdleService(Activity context) {
        activity = context;
        Log.d("ServerService:: ", "Started");
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        preferences = PreferenceManager.getDefaultSharedPreferences(this);
        // preferences has to be set before startTimer, because every tick of the task reads it.
        startTimer();
        Log.d("ServerService:: ", "On Start Command");
        handler = new Handler();
        runnable = () -> {
            RestartApp();
        };
        return START_STICKY;
    }

    /**
     * Acts only when idle restart is on and no templates are marked as playing; both flags are
     * read at the moment the delayed callback runs, not when it was posted.
     */
    public void RestartApp() {
        // Restart app on idle time out
        if (Constants.IDLE_RESTART && !Constants.TEMPLATES_PLAYING) {
            ProcessPhoenix.triggerRebirth(getApplicationContext());
        }
    }

    public void startTimer() {
        //set a new Timer
        idleTimer = new Timer();

        //initialize the TimerTask's job
        initializeTimerTask();
        idleTimer.scheduleAtFixedRate(idleTask, 1000, 2000);
    }

    public void initializeTimerTask() {

        idleTask = new TimerTask() {
            public void run() {
                if (Constants.IDLE_RESTART) {
                    int idleTime = preferences.getInt("IdleRestart", 0);
                    if (idleTime != 0) {
                        // Example: IdleRestart 300 posts RestartApp 300000 ms ahead; a stored 0
                        // means idle restart is off, and nothing is posted.
                        handler.postDelayed(runnable, (idleTime * 1000));
                    }
                }
            }
        };
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        stopTimerTask();

        Log.i("EXIT", "onDestroy!");
        stopSelf();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Cancelling the task and the Timer stops further ticks, and nulling idleTimer makes a second
     * call do nothing. Callbacks already posted to the handler are not removed here.
     */
    public void stopTimerTask() {
        if (idleTimer != null) {
            idleTask.cancel();
            idleTimer.cancel();
            idleTimer = null;
        }
    }
}
