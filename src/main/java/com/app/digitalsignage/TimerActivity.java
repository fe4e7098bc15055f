/*
 * Settings screen for the daily restart time. A 24-hour TimePicker supplies the time; on update it
 * stores a display string under "RestartTimeShow" and a "RestartTime" string in the same "k:mm:ss"
 * form that RestartService compares against the clock, then leaves the screen. onPause and
 * onResume toggle Constants.IDLE_RESTART, so IdleService will not restart the app while this
 * screen is in front.
 */
package com.app.digitalsignage;

import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TimePicker;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

public class TimerActivity extends AppCompatActivity {
    TimePicker picker;
    Button updateButton;
    Button setButton;
    EditText timeEdit;
    String time = null;
    SharedPreferences preferences;
    SharedPreferences.Editor editor;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_timer);
        preferences = PreferenceManager.getDefaultSharedPreferences(this);
        editor = preferences.edit();
        // Locks the screen to the sensor variant of the saved orientation, with portrait when
        // nothing is saved.
        if (preferences.getString("orientation", "portrait").equals("portrait"))
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
        else
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        picker = findViewById(R.id.timePicker);
        picker.setIs24HourView(true);

        updateButton = findViewById(R.id.updateButton);
        updateButton.setOnClickListener(new View.OnClickListener() {
            // Fields on the listener keep the values read on the last click.
            int hour;
            int minute;
            @Override
            public void onClick(View v) {

                // getHour and getMinute exist from API 23; older versions use the getCurrent
                // variants.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    hour = picker.getHour();
                    minute = picker.getMinute();
                }
               else {
                    hour = picker.getCurrentHour();
                    minute = picker.getCurrentMinute();
                }
               // The display text is built before hour 0 is changed, so 0:30 shows as "0:30" while
               // "24:30:00" is stored.
               String text = hour + ":" + minute;
               // RestartService formats midnight as 24, so hour 0 has to be stored as 24 for the
               // strings to match.
               if(hour == 0)
                   hour = 24;
               String timerHour = hour + ":" + minute + ":00";
                // Pads single-digit minutes to the "mm" form: 7:05 stores "7:05:00" and shows
                // "7:05", not "7:5:00".
                if (String.valueOf(minute).length() < 2) {
                    timerHour = hour + ":0" + minute + ":00";
                    text = hour + ":0" + minute;
                }
                editor.putString("RestartTimeShow", text);
                editor.putString("RestartTime", timerHour);
                // apply writes the preferences asynchronously; RestartService reads the new value
                // on its next tick.
                editor.apply();
                Toast.makeText(TimerActivity.this, "Restart time updated", Toast.LENGTH_SHORT).show();
                // Closes the screen after saving, which also runs onPause and switches idle
                // restart back on.
                onBackPressed();
            }
        });
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // Enable the back button
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Set the title
        getSupportActionBar().setTitle("Daily restart time");

        // Set a listener for the back button click event
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Handle back button click here
                onBackPressed();
            }
        });
    }

    @Override
    protected void onPause() {
        // Idle restart is switched on whenever this screen leaves the foreground.
        Constants.IDLE_RESTART = true;
        super.onPause();
    }

    @Override
    protected void onResume() {
        // Keeps IdleService from restarting the app while the user is picking a time.
        Constants.IDLE_RESTART = false;
        super.onResume();
    }
}
