/*
 * When a broadcast arrives whose string extra, looked up under the key currently held in
 * Constants.RESTART_URL, equals "true", it resets that constant to "false" and finishes the
 * activity it was delivered to.
 */
package com.app.digitalsignage;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class CloseTrustedWebActivityBroadCast extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent.getStringExtra(Constants.RESTART_URL).equals("true")) {
            Constants.RESTART_URL = "false";
            Log.d("BroadCast:: ", "Received");
            // Close TWA here
            Activity activity = (Activity) context;
            // The cast needs the receiver to be registered with an Activity context; any other
            // Context type fails here.
            activity.finish();
        }
    }
}
