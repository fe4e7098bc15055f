/*
 * Checks every five seconds, on the main thread, whether the app has left the foreground, and
 * restarts the app process through ProcessPhoenix when it has. The test looks at the two most
 * recent tasks from ActivityManager and counts the app as backgrounded only when neither has this
 * package or Chrome on top. The runnable reposts itself at the end of each run, so a single start
 * produces a repeating check, and START_STICKY asks the system to recreate the service after it is
 * killed.
 */
package com.app.digitalsignage;

import android.app.ActivityManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;

import com.jakewharton.processphoenix.ProcessPhoenix;

import java.util.List;

public class DetectBackgroundService extends Service {

    Handler handler;
    Runnable runnable;

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        handler = new Handler();
        // The repost at the end runs even right after a restart has been triggered, keeping the
        // five-second cadence.
        runnable = () -> {
            Log.d("----OnStartCommand:: ", "---");
            if (isApplicationBroughtToBackground()) {
                ProcessPhoenix.triggerRebirth(getApplicationContext());
            }
            handler.postDelayed(runnable, 5000);
        };
        handler.postDelayed(runnable, 5000);
        return START_STICKY;
    }

    /**
     * Returns true only when the top task is neither this app nor Chrome, and the second task, if
     * there is one, is neither as well.
     */
    private boolean isApplicationBroughtToBackground() {
        Log.d("----Application:: ", "---");
        ActivityManager am = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningTaskInfo> tasks = am.getRunningTasks(2);
        // && binds tighter than ||, so the last clause is size < 2 or both second-task checks.
        // Example: a launcher on top with no second task gives true; a launcher on top with this
        // app second gives false.
        if (!tasks.isEmpty() &&
                (!tasks.get(0).topActivity.getPackageName().equals("com.app.digitalsignage")
                        && !tasks.get(0).topActivity.getPackageName().equals("com.android.chrome")) &&
                (tasks.size() < 2 || !tasks.get(1).topActivity.getPackageName().equals("com.app.digitalsignage")
                        && !tasks.get(1).topActivity.getPackageName().equals("com.android.chrome")))
            return true;
        else
            return false;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        stopSelf();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
