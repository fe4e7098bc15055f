/*
 * Handles an uncaught exception by writing its stack trace to a log under the activity's external
 * files directory and then restarting the app process through ProcessPhoenix. The restart sits in
 * a finally block, so it runs whether or not writing succeeded.
 */
package com.app.digitalsignage;

import android.app.Activity;
import android.util.Log;

import com.jakewharton.processphoenix.ProcessPhoenix;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

public class MyExceptionHandler implements Thread.UncaughtExceptionHandler {

    private Activity mActivity;

    public MyExceptionHandler(Activity activity) {
        mActivity = activity;
    }

    @Override
    public void uncaughtException(Thread t, final Throwable e) {
        final String s = Log.getStackTraceString(e);
        writeFile(s);
    }

    public void writeFile(String logs) {
        String fileName = "customlogs.txt";
        String filePath = mActivity.getExternalFilesDir("CustomCrashes/" + fileName).getPath();

        File logFile = new File(filePath);
        // Removing whatever is at the path first means each crash replaces the previous log
        // instead of adding to it, despite the append mode below.
        if (logFile.exists()) {
            logFile.delete();
        }
        try {
            BufferedWriter buf = new BufferedWriter(new FileWriter(logFile, true));
            buf.append(logs);
            buf.newLine();
            buf.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        finally {
            // Runs after both a successful write and an IOException, so a failed log never blocks
            // the restart.
            ProcessPhoenix.triggerRebirth(mActivity.getApplicationContext());
        }
    }
}
