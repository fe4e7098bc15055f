/*
 * Runs the signage player's setup screen, where an operator enters a content URL, sets restart
 * options and rotates the display. It then opens that URL full screen as a Trusted Web Activity
 * through TwaLauncher. Settings are kept in the default SharedPreferences, and run-time flags go
 * into static fields of Constants that the started services read. Before each launch the activity
 * kills the process named by CUSTOM_PACKAGE, wipes caches and starts RestartService, IdleService
 * and DetectBackgroundService if they are not already running. A one-shot inactivity Timer
 * relaunches the saved URL after RestartPresentationTime seconds without user input. A Retrofit
 * version check and DownloadManager downloads provide in-place APK updates, and a local broadcast
 * can restart the whole process through ProcessPhoenix.
 */
package com.app.digitalsignage;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.DownloadManager;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.PowerManager;
import android.os.StrictMode;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;
import androidx.browser.trusted.ScreenOrientation;
import androidx.browser.trusted.TrustedWebActivityIntentBuilder;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.androidbrowserhelper.trusted.LauncherActivityMetadata;
import com.google.androidbrowserhelper.trusted.TwaLauncher;
import com.jakewharton.processphoenix.ProcessPhoenix;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Pattern;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class MainActivity extends AppCompatActivity {

    /**
     * Request code attached to the runtime-permission batch that getPermissions sends.
     */
    private static final int STORAGE_PERMISSION_CODE = 9999;
    /**
     * Bundle key checked in onCreate: when a restored state carries it as true, the activity
     * finishes instead of rebuilding the setup screen.
     */
    private static final String BROWSER_WAS_LAUNCHED_KEY = "android.support.customtabs.trusted.BROWSER_WAS_LAUNCHED_KEY";
    /**
     * Value of the launcher metadata fallbackStrategyType that makes getFallbackStrategy pick the
     * WebView fallback; the comparison ignores case.
     */
    private static final String FALLBACK_TYPE_WEBVIEW = "webview";
    private static boolean customStart = false;
    /**
     * Static, so it outlives a recreated activity instance; set when a new restart time is saved
     * and cleared by onResume after the label is refreshed.
     */
    private static boolean isTimeUpdated = false;
    private static boolean isOpened = true;
    private static boolean AutoStart = false;
    /**
     * Replaced by every launchTwa call; onResume and onDestroy call destroy on the current
     * instance when it is non-null.
     */
    public TwaLauncher mTwaLauncher;
    private Button rotateButton;
    private Button goButton;
    private Button updateRestartTimeBtn;
    private EditText urlText;
    /**
     * Prefix used when a stored or typed address does not start with "http": start and the Go
     * button append the value to it, so "abc" is launched as URl + "abc".
     */
    private String URl = "https://app.vendor-one.example/screen/";
    /**
     * Package name whose running process closeChrome kills, whose cache clearCache wipes through a
     * package context, and whose major version checkVersion inspects.
     */
    private String CUSTOM_PACKAGE = "com.android.chrome";

    private Button settingButton;
    /**
     * Screen-off timeout read by changeSetting just before it is overwritten, so the previous
     * system value stays available; the same value is copied into Constants.TIMEOUT.
     */
    private int default_TIMEOUT;

    private RestartService mService;
    private IdleService idleService;
    private Intent mServiceIntent;
    private Intent idleIntent;
    /**
     * Built once in onCreate by makeList and passed to every TWA builder as additional trusted
     * origins.
     */
    List<String> origins;

    private LauncherActivityMetadata mMetadata;
    private Button chromeBtn, updateBtn;
    private LinearLayout updateLayout, chromeLayout;
    private TextView restartTimeTV;
    private Button clearCacheButton;
    private ProgressDialog progressDialog;
    private DetectBackgroundService backgroundService;
    private Intent backgroundIntent;
    SharedPreferences preferences;
    /**
     * Single editor shared by all preference writes in this activity; each write path ends with
     * apply (some also commit) so the values persist.
     */
    SharedPreferences.Editor editor;

    /**
     * Created by startTimer. A cancelled java.util.Timer cannot take new tasks, so
     * resetInactivityTimer replaces it instead of rescheduling it.
     */
    private Timer inactivityTimer;
    /**
     * Relaunches the saved address when "url" exists, is not the "null" default and nothing has
     * started yet; the isStarted guard stops a second launch when onResume's delayed call and the
     * inactivity task both fire. Constants.ON_START is cleared first so onResume does not schedule
     * it again.
     */
    private void start() {
        Constants.ON_START = false;
        if (preferences.contains("url") && !isStarted) {
            String link = preferences.getString("url", "null");
            if (!link.equals("null")) {
                isStarted = true;
                if (link.startsWith("http")) {
                    launchTwa(link);
                } else {
                    launchTwa(URl + link);
                }
            }
        }

    }

    /**
     * Asks the update endpoint for the available version string with Retrofit's asynchronous
     * enqueue and compares it with the installed versionName. The comparison is plain string
     * equality, so any difference (for example "v1.9.8" against "v1.9.7") reveals the update
     * banner, not only a higher version. onResume calls this on every resume.
     */
    private void checkAppVersion() {

        UpdateService retrofitInterface = RetrofitInstance.getRetrofitInstance("https://app.vendor-one.example/.apk/").create(UpdateService.class);

                Call<String> call = retrofitInterface.getVersion();
                call.enqueue(new Callback<String>() {
                    @Override
                    public void onResponse(Call<String> call, Response<String> response) {
                        String versionName = response.body();
                        // Literal kept as the current version only when the package lookup below
                        // throws.
                        String currentVersion = "v1.9.7";
                        try {
                            currentVersion = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
                        } catch (PackageManager.NameNotFoundException e) {
                            e.printStackTrace();
                        }

                        Log.d("currentVersion:: ",currentVersion);
                        Log.d("availableVersion:: ",String.valueOf(versionName));

                        // Stored before the success check, so a failed HTTP response can leave a
                        // null here, because Retrofit returns no body for error codes.
                        Constants.AVAILABLE_VERSION = versionName;

                        // Both conditions are needed: an error response has a null body, which
                        // would otherwise never equal the current version and would show the
                        // banner.
                        if (response.isSuccessful() && !currentVersion.equals(versionName)) {

                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    updateLayout.setVisibility(View.VISIBLE);
                                }
                            });

                        }
                    }

                    @Override
                    public void onFailure(Call<String> call, Throwable t) {
                        // Only logs when the throwable carries a message; in every failure case
                        // the banner stays as it was.
                        if(t.getMessage() != null){
                            Log.d("VersionError:: ",t.getMessage());
                        }
                    }
                });
    }

    /**
     * Downloads the player APK with DownloadManager into this app's external downloads directory,
     * shows a modal progress dialog, and hands the finished file to the system installer through a
     * completion receiver. It is reached from updateBtn after the banner is hidden.
     */
    private void updateApp() {
        customStart = false;

        Toast.makeText(this, "New update available", Toast.LENGTH_SHORT).show();

        progressDialog = new ProgressDialog(this);
        String destination = getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS) + "/";
        String fileName = "PlayerApp.apk";
        destination += fileName;
        final File file = new File(destination);
        // Removes any earlier copy so the new download lands under the same fixed file name.
        if (file.exists()) {
            file.delete();
        }
        final Uri uri = Uri.parse("file://" + destination);
        String url = "https://app.vendor-one.example/.apk/"+"Player-App.apk";
        final DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));

        request.setDescription("Downloading latest version of the app");
        request.setTitle("Signage Player");
            request.setDestinationUri(uri);

        // get download service and enqueue file
        final DownloadManager manager = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
        // The returned id is needed later: on pre-N devices the receiver asks DownloadManager for
        // the MIME type of this download.
        final long downloadId = manager.enqueue(request);
        progressDialog.setTitle("Getting latest version of the app");
        progressDialog.setMessage("Downloading...");
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.show();

        // set BroadcastReceiver to install app when .apk is downloaded
        BroadcastReceiver onComplete = new BroadcastReceiver() {
            // Runs when a download-complete broadcast arrives: it closes the progress dialog,
            // starts the installer, unregisters itself so it runs once, and finishes the activity.
            public void onReceive(Context ctxt, Intent intent) {

                if (progressDialog.isShowing()) {
                    progressDialog.dismiss();
                    progressDialog.cancel();
                }

                Intent install = new Intent(Intent.ACTION_VIEW);
                install.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                install.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                    install.setDataAndType(uri, manager.getMimeTypeForDownloadedFile(downloadId));
                } else {
                    install.putExtra(Intent.EXTRA_NOT_UNKNOWN_SOURCE, true);
                    Uri apkURI = FileProvider.getUriForFile (ctxt, ctxt.getPackageName(), file);
                    install.setData(apkURI);
                }

                // The installer starts before finish so the install screen comes up as this
                // activity closes.
                startActivity(install);
                unregisterReceiver(this);
                finish();
            }
        };
        // register receiver for when .apk download is compete
        registerReceiver(onComplete, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
    }

    /**
     * Per-instance launch guard: set by start and launchTwa, read by start and the inactivity
     * task, and reset to false at the end of every onResume so the setup screen can launch again.
     */
    private boolean isStarted = false;

    /**
     * Hides the status and navigation bars: on Android R and later through WindowInsetsController,
     * on older versions through the fullscreen window flag plus the hide-navigation system UI
     * flag.
     */
    private void hideSystemUI() {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.R) {
            WindowInsetsController insetsController = getWindow().getInsetsController();
            insetsController.hide(WindowInsets.Type.statusBars());
            insetsController.hide(WindowInsets.Type.navigationBars());
        } else {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN);
            View decorView = getWindow().getDecorView();
            decorView.setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_HIDE_NAVIGATION); // Hide navigation bar
        }
    }

    @SuppressLint("ResourceType")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // Installed first so that exceptions thrown during the rest of setup already reach
        // MyExceptionHandler.
        Thread.setDefaultUncaughtExceptionHandler(new MyExceptionHandler(this));

        // permitAll turns off StrictMode thread checks, so disk and network work done on the main
        // thread is not flagged.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);

        hideSystemUI();

        // Kills the browser process and wipes its cache and this app's cache before any launch, so
        // the first TWA starts without leftover browser state.
        closeChrome();

        clearCache(this);

        mService = new RestartService( this );
        mServiceIntent = new Intent( this, mService.getClass() );

        // Preferences must be loaded here, before the first-run block and the view setup below
        // read and write them.
        preferences = PreferenceManager.getDefaultSharedPreferences(this);
        editor = preferences.edit();

        idleService = new IdleService(this);
        idleIntent = new Intent(this, idleService.getClass());
        backgroundService = new DetectBackgroundService();
        backgroundIntent = new Intent(this, backgroundService.getClass());

        //SET DEFAULT RESTART TIME 1 A M
        //Check if first time run and set value
        if (preferences.getBoolean("firsttime", true)) {
            // First run only: enables the "checked" box, restart on exit and restart at 0, shows
            // 01:00 AM while storing "1:00:00", and turns the screensaver relaunch off with a
            // 5-second delay. Writing "firsttime" as false keeps user changes on later runs.
            editor.putBoolean("firsttime", false);
            editor.putBoolean("checked", true);
            editor.putString("RestartOnExit", "yes");
            editor.putString("RestartAt0", "yes");
            editor.putString("RestartTimeShow", "01:00 AM");
            editor.putString("RestartTime", "1:00:00");
            editor.putInt("RestartPresentationTime", 5);
            editor.putBoolean("RestartPresentation", false);
            editor.apply();
        }

        Intent intent = new Intent();
        String pkgName = getPackageName();
        PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
        // isIgnoringBatteryOptimizations exists only from API 23; when the app is not exempt, the
        // system exemption prompt for this package opens.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!pm.isIgnoringBatteryOptimizations(pkgName)) {
                intent.setAction(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
                intent.setData(Uri.parse("package:" + pkgName));
                startActivity(intent);
            }
        }

        updateLayout = findViewById(R.id.updateLayout);
        updateBtn = findViewById(R.id.updateButton);
        updateBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                updateLayout.setVisibility(View.GONE);
                updateApp();
            }
        });

        chromeLayout = findViewById(R.id.chromeUpdateLayout);
        chromeBtn = findViewById(R.id.chromeUpdateButton);
        chromeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                chromeLayout.setVisibility(View.GONE);
                downloadChrome();
            }
        });

        // The default matches the first-run value, so the label reads the same before and after
        // the seed above.
        String RestartTime = preferences.getString("RestartTimeShow", "01:00 AM");
        restartTimeTV = findViewById(R.id.daily_restart_textView);
        restartTimeTV.setText("Daily restart at " + RestartTime);

        // Must come before any launch logic: when this call relaunches the activity in a new task,
        // this instance finishes without doing more.
        if (restartInNewTask()) {
            finish();
            return;
        }

        // A restored state flagged with BROWSER_WAS_LAUNCHED_KEY ends this instance at once.
        boolean wasLaunched = savedInstanceState != null
                && savedInstanceState.getBoolean(BROWSER_WAS_LAUNCHED_KEY);
        if (wasLaunched) {
            finish();
            return;
        }

        // Every exception thrown in this block is caught and ignored, so the rest of onCreate
        // (orientation, origins, button wiring) still runs.
        try {
            int hasBootPermission = ContextCompat.checkSelfPermission(this, Manifest.permission.RECEIVE_BOOT_COMPLETED);
            if (hasBootPermission != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.RECEIVE_BOOT_COMPLETED}, 101325);
            }

            checkPermissions();
            // A browser that is missing or below the required major version hides nothing but
            // shows the browser-update banner and marks isOpened false.
            if (!checkVersion(CUSTOM_PACKAGE)) {
                isOpened = false;
                chromeLayout.setVisibility(View.VISIBLE);
            }

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

                // Changing SCREEN_OFF_TIMEOUT needs the write-settings grant from API 23 on;
                // without it the system settings page for this package opens, and changeSetting
                // runs only when the grant already exists or the device is older.
                if (!Settings.System.canWrite(getApplicationContext())) {
                    Intent intentP = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS,
                                    Uri.parse("package:" + this.getPackageName()));
                    intentP.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivityForResult(intentP, 200);
                } else {
                    changeSetting();
                }

            } else {
                changeSetting();
            }

        } catch (Exception e) {
        }

        // Shared reference to this activity for code that reads Constants.
        Constants.CONTEXT = MainActivity.this;

        // Locks the current orientation and stores it under "orientation", which launchTwa reads
        // later; this relies on editor being set above.
        getDefaultOrientation();
        origins = makeList();

        rotateButton = findViewById(R.id.button_rotate);
        goButton = findViewById(R.id.buttonURl);
        urlText = findViewById(R.id.edittexturl);

        // "null" is the default, so the field is pre-filled only when an address was saved before.
        String url = preferences.getString("url", "null");
        if (!url.equals("null")){
            urlText.setText(url);
        }

        goButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Trimmed input: an empty value only shows a toast. Otherwise the value is saved
                // and launched even when offline, with a toast saying so, and a non-http value is
                // prefixed with URl.
                String myUrl = urlText.getText().toString().trim();

                if (myUrl.isEmpty()) {
                    Toast.makeText(MainActivity.this, "No URl entered", Toast.LENGTH_SHORT).show();
                }else {

                    if (!isNetworkAvailable()){
                        Toast.makeText(MainActivity.this, "Opening offline", Toast.LENGTH_SHORT).show();
                    }
                    editor.putString("url",myUrl);
                    editor.commit();
                    editor.apply();
                if (myUrl.startsWith("http")) {
                    launchTwa(myUrl);
                } else {
                    launchTwa(URl + myUrl);
                }
               }

            }
        });

        rotateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setOrientation();
            }
        });

        // The box and its background drawable both mirror the "checked" preference, and every
        // toggle writes it back at once.
        final CheckBox checkBox = findViewById(R.id.checkbox);
        if (preferences.getBoolean("checked", false)) {
            checkBox.setChecked(true);
            checkBox.setBackground(getResources().getDrawable(R.drawable.ic_checkbox_selected));
        } else {
            checkBox.setChecked(false);
            checkBox.setBackground(getResources().getDrawable(R.drawable.ic_checkbox));
        }
        checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                if (checkBox.isChecked()) {
                    checkBox.setBackground(getResources().getDrawable(R.drawable.ic_checkbox_selected));
                    editor.putBoolean("checked", true);
                } else {
                    checkBox.setBackground(getResources().getDrawable(R.drawable.ic_checkbox));
                    editor.putBoolean("checked", false);
                }
                editor.apply();
            }
        });

        // Mirrors "RestartOnExit" as "yes"/"no"; onBackPressed reads it to choose between a
        // process restart and a plain finish.
        final CheckBox restartCheckbox = findViewById(R.id.restartcheckbox);
        if (preferences.getString("RestartOnExit", "no").equals("yes")) {
            restartCheckbox.setBackground(getResources().getDrawable(R.drawable.ic_checkbox_selected));
            restartCheckbox.setChecked(true);
        } else {
            restartCheckbox.setChecked(false);
            restartCheckbox.setBackground(getResources().getDrawable(R.drawable.ic_checkbox));
        }
        restartCheckbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                if (restartCheckbox.isChecked()) {
                    editor.putString("RestartOnExit", "yes");
                    restartCheckbox.setBackground(getResources().getDrawable(R.drawable.ic_checkbox_selected));
                } else {
                    editor.putString("RestartOnExit", "no");
                    restartCheckbox.setBackground(getResources().getDrawable(R.drawable.ic_checkbox));
                }
                editor.apply();
            }
        });

        // Mirrors "RestartAt0" as "yes"/"no" strings in the same way.
        final CheckBox restartCheckbox2 = findViewById(R.id.restartcheckbox2);
        if (preferences.getString("RestartAt0", "no").equals("yes")) {
            restartCheckbox2.setBackground(getResources().getDrawable(R.drawable.ic_checkbox_selected));
            restartCheckbox2.setChecked(true);
        } else {
            restartCheckbox2.setChecked(false);
            restartCheckbox2.setBackground(getResources().getDrawable(R.drawable.ic_checkbox));
        }
        restartCheckbox2.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                if (restartCheckbox2.isChecked()) {
                    restartCheckbox2.setBackground(getResources().getDrawable(R.drawable.ic_checkbox_selected));
                    editor.putString("RestartAt0", "yes");
                } else {
                    editor.putString("RestartAt0", "no");
                    restartCheckbox2.setBackground(getResources().getDrawable(R.drawable.ic_checkbox));
                }
                editor.apply();
            }
        });

        settingButton = findViewById(R.id.button_settings);

        // Builds a new tabbed settings dialog on every click, with four panels (general info,
        // cache, restart time, screensaver) of which one is visible at a time. Each control inside
        // calls resetInactivityTimer, so the screensaver relaunch does not fire while the operator
        // is using the dialog.
        settingButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Create a dialog builder
                AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(v.getContext());

                // Set the view for the dialog
                View dialogView = getLayoutInflater().inflate(R.layout.setting_dialog, null);
                dialogBuilder.setView(dialogView);

                // Returning false leaves the touch unconsumed so child views still get it; the
                // listener only restarts the inactivity countdown.
                dialogView.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {

                        Log.d("CustomDialog", "Touch event captured");
                        resetInactivityTimer();
                        return false;
                    }
                });

                // Make the dialog cancelable
                dialogBuilder.setCancelable(true);

                // The general panel opens first and the other three start hidden.
                LinearLayout general_info_layout = dialogView.findViewById(R.id.general_info_layout);
                general_info_layout.setVisibility(View.VISIBLE);

                LinearLayout cache_layout = dialogView.findViewById(R.id.cache_layout);
                cache_layout.setVisibility(View.GONE);

                LinearLayout restart_time_layout = dialogView.findViewById(R.id.restart_time_layout);
                restart_time_layout.setVisibility(View.GONE);

                LinearLayout screensaver_layout = dialogView.findViewById(R.id.screensaver_layout);
                screensaver_layout.setVisibility(View.GONE);

                // Get buttons from the layout
                ImageButton closeBtn = dialogView.findViewById(R.id.button_close);
                Button clearCacheBtn = dialogView.findViewById(R.id.button_clear_cache);
                TimePicker timePicker = dialogView.findViewById(R.id.timePicker);
                timePicker.setIs24HourView(false);

                timePicker.setOnTimeChangedListener(new TimePicker.OnTimeChangedListener() {
                    @Override
                    public void onTimeChanged(TimePicker view, int hourOfDay, int minute) {
                        resetInactivityTimer();
                    }
                });

                Button updatebtn = dialogView.findViewById(R.id.updateButton);
                SwitchCompat switchcompat = dialogView.findViewById(R.id.switchcompat);


                // Starts from the saved "RestartPresentation" flag; each toggle writes it at once,
                // and the inactivity task reads it when its delay runs out.
                switchcompat.setChecked(preferences.getBoolean("RestartPresentation",false));

                switchcompat.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        resetInactivityTimer();
                        editor.putBoolean("RestartPresentation",isChecked);
                        editor.commit();
                        editor.apply();

                    }
                });

                TextView apkVersionTextView = dialogView.findViewById(R.id.textview_apk_version);
                apkVersionTextView.setText("APK Version: " + Constants.CURRENT_VERSION);

                TextView generalTextView = dialogView.findViewById(R.id.textview_general_info);
                TextView cacheTextView = dialogView.findViewById(R.id.textview_cache_control);
                TextView restartTextView = dialogView.findViewById(R.id.textview_change_daily_restart_time);
                TextView presentationTextView = dialogView.findViewById(R.id.textview_change_screensaver);

                // The three non-selected tabs start with no background and gray text; the tab
                // handlers below switch them to the dark color.
                cacheTextView.setBackgroundResource(0);
                cacheTextView.setTextColor(getResources().getColor(android.R.color.darker_gray));
                restartTextView.setBackgroundResource(0);
                restartTextView.setTextColor(getResources().getColor(android.R.color.darker_gray));
                presentationTextView.setBackgroundResource(0);
                presentationTextView.setTextColor(getResources().getColor(android.R.color.darker_gray));


                // Created before the button listeners that cancel it; the transparent decor lets
                // the inflated layout's own background show.
                final AlertDialog dialog = dialogBuilder.create();
                dialog.getWindow().getDecorView().setBackgroundResource(android.R.color.transparent);

                // Each tab handler gives its own tab the button_background with white text, clears
                // the other three, and shows only its matching panel.
                generalTextView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        resetInactivityTimer();

                        generalTextView.setBackgroundResource(R.drawable.button_background);
                        cacheTextView.setBackgroundResource(0);
                        cacheTextView.setTextColor(getResources().getColor(R.color.colorDark));
                        generalTextView.setTextColor(getResources().getColor(android.R.color.white));
                        restartTextView.setBackgroundResource(0);
                        restartTextView.setTextColor(getResources().getColor(R.color.colorDark));
                        presentationTextView.setBackgroundResource(0);
                        presentationTextView.setTextColor(getResources().getColor(R.color.colorDark));
                        // Open the corresponding tab in the dialog
                        general_info_layout.setVisibility(View.VISIBLE);
                        cache_layout.setVisibility(View.GONE);
                        restart_time_layout.setVisibility(View.GONE);
                        screensaver_layout.setVisibility(View.GONE);
                    }
                });

                // Set click listeners for the tab buttons
                cacheTextView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        resetInactivityTimer();

                        cacheTextView.setBackgroundResource(R.drawable.button_background);
                        cacheTextView.setTextColor(getResources().getColor(android.R.color.white));
                        generalTextView.setBackgroundResource(0);
                        generalTextView.setTextColor(getResources().getColor(R.color.colorDark));
                        restartTextView.setBackgroundResource(0);
                        restartTextView.setTextColor(getResources().getColor(R.color.colorDark));
                        presentationTextView.setBackgroundResource(0);
                        presentationTextView.setTextColor(getResources().getColor(R.color.colorDark));
                        // Open the corresponding tab in the dialog
                        cache_layout.setVisibility(View.VISIBLE);
                        general_info_layout.setVisibility(View.GONE);
                        restart_time_layout.setVisibility(View.GONE);
                        screensaver_layout.setVisibility(View.GONE);
                    }
                });

                restartTextView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        resetInactivityTimer();

                        restartTextView.setBackgroundResource(R.drawable.button_background);
                        cacheTextView.setBackgroundResource(0);
                        generalTextView.setBackgroundResource(0);
                        restartTextView.setTextColor(getResources().getColor(android.R.color.white));
                        generalTextView.setTextColor(getResources().getColor(R.color.colorDark));
                        cacheTextView.setTextColor(getResources().getColor(R.color.colorDark));
                        presentationTextView.setBackgroundResource(0);
                        presentationTextView.setTextColor(getResources().getColor(R.color.colorDark));
                        // Open the corresponding tab in the dialog
                        restart_time_layout.setVisibility(View.VISIBLE);
                        cache_layout.setVisibility(View.GONE);
                        general_info_layout.setVisibility(View.GONE);
                        screensaver_layout.setVisibility(View.GONE);
                    }
                });

                presentationTextView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        resetInactivityTimer();

                        presentationTextView.setBackgroundResource(R.drawable.button_background);
                        cacheTextView.setBackgroundResource(0);
                        generalTextView.setBackgroundResource(0);
                        presentationTextView.setTextColor(getResources().getColor(android.R.color.white));
                        generalTextView.setTextColor(getResources().getColor(R.color.colorDark));
                        cacheTextView.setTextColor(getResources().getColor(R.color.colorDark));
                        restartTextView.setBackgroundResource(0);
                        restartTextView.setTextColor(getResources().getColor(R.color.colorDark));
                        // Open the corresponding tab in the dialog
                        restart_time_layout.setVisibility(View.GONE);
                        cache_layout.setVisibility(View.GONE);
                        general_info_layout.setVisibility(View.GONE);
                        screensaver_layout.setVisibility(View.VISIBLE);
                    }
                });


                // Set click listeners for the buttons
                clearCacheBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        resetInactivityTimer();
                        try {
                            // clearCache catches its own exceptions, so the "Cache cleared" toast
                            // appears whether or not anything was deleted.
                            clearCache(getApplicationContext());

                        } catch (Exception e) {
                            Log.d("Cache Exception:: ", e.getMessage());
                            e.printStackTrace();
                        }
                        Toast.makeText(v.getContext(), "Cache cleared", Toast.LENGTH_SHORT).show();
                    }
                });

                updatebtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        resetInactivityTimer();

                        int hour, min;

                        // getHour and getMinute were added in API 23; older devices use the older
                        // getCurrentHour and getCurrentMinute.
                        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
                            hour = timePicker.getHour();
                            min = timePicker.getMinute();
                        } else {
                            hour = timePicker.getCurrentHour();
                            min = timePicker.getCurrentMinute();
                        }

                        // The hour is not padded and the minute is: 9:30 is shown as "9:30" and
                        // stored as "9:30:00", 13:07 becomes "13:07" and "13:07:00", and midnight
                        // 0:05 is shown as "0:05" but stored as "24:05:00" because of the next
                        // line.
                        String time = hour + ":" + String.format("%02d", min);
                        if (hour == 0) hour=24;

                        String timeH = hour + ":" + String.format("%02d", min) + ":" + "00";
                        editor.putString("RestartTimeShow", time);
                        editor.putString("RestartTime", timeH);
                        editor.apply();

                        Toast.makeText(v.getContext(), "Restart time updated", Toast.LENGTH_SHORT).show();
                        Log.d("TIME:: ", hour + ":" + min);

                        restartTimeTV.setText("Daily restart at " + time);
                        // Also updates the label directly; the flag makes onResume refresh it
                        // again from the saved text.
                        isTimeUpdated = true;
                        dialog.cancel();
                    }
                });

                closeBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        resetInactivityTimer();

                        dialog.cancel();
                    }
                });

                // Show the dialog
                dialog.show();

            }
        });
    }

    /**
     * Standalone restart-time dialog that converts and stores the time exactly as the settings
     * dialog's update button does (for example 0:05 is stored as "24:05:00"). Unlike that button
     * it does not touch the inactivity timer, and it uses the given context for the builder and
     * the toast.
     */
    public void timerDialog(Context context) {

        // Create a dialog builder
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(context);

        // Set the view for the dialog
        View dialogView = getLayoutInflater().inflate(R.layout.timer_dialog, null);
        dialogBuilder.setView(dialogView);

        // Make the dialog cancelable
        dialogBuilder.setCancelable(true);

        // Get buttons from the layout
        ImageButton closeBtn = dialogView.findViewById(R.id.button_close);
        TimePicker timePicker = dialogView.findViewById(R.id.timePicker);
        timePicker.setIs24HourView(false);

        final AlertDialog dialog = dialogBuilder.create();
        dialog.getWindow().getDecorView().setBackgroundResource(android.R.color.transparent);

        Button updatebtn = dialogView.findViewById(R.id.updateButton);

        updatebtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int hour, min;

                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
                    hour = timePicker.getHour();
                    min = timePicker.getMinute();
                } else {
                    hour = timePicker.getCurrentHour();
                    min = timePicker.getCurrentMinute();
                }

                String time = hour + ":" + String.format("%02d", min);
                if (hour==0) hour=24;

                String timeH = hour + ":" + String.format("%02d", min) + ":" + "00";
                editor.putString("RestartTimeShow", time);
                editor.putString("RestartTime", timeH);
                editor.apply();

                Toast.makeText(context, "Restart time updated", Toast.LENGTH_SHORT).show();
                Log.d("TIME:: ", hour + ":" + min);

                restartTimeTV.setText("Daily restart at " + time);
                isTimeUpdated = true;
                dialog.cancel();
            }
        });
        // Set click listeners for the buttons
        closeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.cancel();
            }
        });

        // Show the dialog
        dialog.show();

    }

    /**
     * Deletes every entry of the parent of d except "lib", then every entry of this app's own
     * cache directory except "lib". clearCache passes the browser's cache directory, so the parent
     * is that package's data directory.
     */
    public void clearApplicationData(File d) {

        File f = new File(d.getParent());
        if (f.exists()) {
            String[] children = f.list();
            for (String child : children) {
                if (!child.equals("lib")) {
                    deleteDir(new File(f, child));
                    Log.i("CHROME_CACHE:: ", "Deleted Cache " + child);
                }
            }

        }
        File ff = getCacheDir();
        if (ff.exists()) {
            String[] children2 = ff.list();
            for (String s : children2) {
                if (!s.equals("lib")) {
                    deleteDir(new File(ff, s));
                    Log.i("CACHE:: ", "Deleted Cache " + s);
                }
            }
        }
    }

    /**
     * Deletes depth first: a directory's children go before the directory itself, and the first
     * child that fails makes the call return false at once, leaving the rest in place. A plain
     * file skips the loop and is deleted directly.
     */
    public static boolean deleteDir(File dir) {
        if (dir != null && dir.isDirectory()) {
            String[] children = dir.list();
            for (int i = 0; i < children.length; i++) {
                boolean success = deleteDir(new File(dir, children[i]));
                if (!success) {
                    return false;
                }
            }
        }

        // The directory is now empty so delete it
        return dir.delete();
    }

    /**
     * Scans the running process list and calls killProcess on each entry whose process name equals
     * CUSTOM_PACKAGE; it does not check whether the kill succeeded.
     */
    private void closeChrome() {
        ActivityManager am = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> runningAppProcessInfo = am.getRunningAppProcesses();
        for (int i = 0; i < runningAppProcessInfo.size(); i++) {

            if (runningAppProcessInfo.get(i).processName.equals(CUSTOM_PACKAGE)) {
                android.os.Process.killProcess(runningAppProcessInfo.get(i).pid);
            }
        }
    }

    /**
     * Saves the current screen-off timeout, then sets it to Integer.MAX_VALUE so the display stays
     * on. If the read throws, the saved values keep their old contents and the write still runs.
     * The write needs the write-settings grant checked in onCreate.
     */
    private void changeSetting() {
        try {
            Constants.TIMEOUT = default_TIMEOUT = Settings.System.getInt(getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT);
        } catch (Settings.SettingNotFoundException e) {
            e.printStackTrace();
        }
        Settings.System.putInt(getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT, Integer.MAX_VALUE);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Releases the launcher, stops RestartService when it is running, wipes caches again and
        // cancels the pending inactivity task so it cannot fire after the activity is gone.
        if (mTwaLauncher != null) {
            mTwaLauncher.destroy();
        }
        if (isMyServiceRunning(MainActivity.this,RestartService.class)) {
            stopService(mServiceIntent);
        }
        clearCache(this);
        if (inactivityTimer != null) {
            inactivityTimer.cancel();
        }
    }

    /**
     * Builds a package context for the browser with CONTEXT_IGNORE_SECURITY and passes its cache
     * directory to clearApplicationData. Any exception is printed and swallowed; if it happens
     * before that call, this app's own cache is left as it is too.
     */
    public void clearCache(Context context) {
        try {
            Context mcontext = context.createPackageContext("com.android.chrome", Context.CONTEXT_IGNORE_SECURITY);

            File dir = mcontext.getCacheDir();
            clearApplicationData(dir);

        }  catch (Exception e) {
            e.printStackTrace();
    }
    }

    /**
     * Matches by fully qualified class name against every entry from getRunningServices, returning
     * true on the first match and false when none matches.
     */
    public boolean isMyServiceRunning(Activity activity, Class<?> serviceClass) {

        ActivityManager manager = (ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE);

        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {

            if ( serviceClass.getName().equals(service.service.getClassName())) {

                return true;

            }

        }

        return false;
    }

    /**
     * The single launch path used by start, the Go button and the inactivity task. It resets
     * browser state, records the address in Constants.URL, makes sure the three services run, and
     * opens the address as a TWA with the trusted origins and the stored orientation. Afterwards
     * it sets the Constants flags that mark templates as playing and idle restart as off.
     */
    public void launchTwa(String url) {
        closeChrome();
        clearCache(MainActivity.this);
        Log.i("Launcher: ", "Called");
        Log.i("URL: ", url);

        Constants.URL = url;

        // Only the stored copy gets a trailing slash; a link ending in "abc" is kept as "abc/" in
        // Constants.URL, while the launch below still uses the unchanged url.
        if (!url.endsWith("/")){
            Constants.URL = url+"/";
        }

        // Each service is started only when isMyServiceRunning finds none, so a running service is
        // not sent another start command.
        if (!isMyServiceRunning(MainActivity.this,RestartService.class)) {
            startService(mServiceIntent);
        }
        if (!isMyServiceRunning(MainActivity.this,IdleService.class)) {
            startService(idleIntent);
        }
        if (!isMyServiceRunning(MainActivity.this,DetectBackgroundService.class)) {
            startService(backgroundIntent);
        }
        final Uri launchUrl = Uri.parse(url);
        // Must run before getFallbackStrategy below, which reads mMetadata.
        mMetadata = LauncherActivityMetadata.parse(this);

        TrustedWebActivityIntentBuilder builder = new TrustedWebActivityIntentBuilder(launchUrl)
                .setAdditionalTrustedOrigins(origins);

        // Set screen orientation
        String myOrientation = preferences.getString("orientation", "landscape");

        // Any stored value other than "landscape" gives portrait; a missing value counts as
        // landscape.
        if (myOrientation.equals("landscape")) {
            builder.setScreenOrientation(ScreenOrientation.LANDSCAPE);
        } else {
            builder.setScreenOrientation(ScreenOrientation.PORTRAIT);
        }

        mTwaLauncher = new TwaLauncher(this);
        mTwaLauncher.launch(builder,
                null,
                null,
                getFallbackStrategy()

        );
        // Set after the launch call, so the isStarted guard in start and the inactivity task
        // blocks another launch until onResume resets it.
        isStarted = true;
        Constants.GET_RESPONSE = true;

        customStart = false;
        Constants.IDLE_RESTART = false;
        Constants.TEMPLATES_PLAYING = true;
    }

    /**
     * Returns false only when the launching intent has FLAG_ACTIVITY_NEW_TASK and lacks
     * FLAG_ACTIVITY_NEW_DOCUMENT. In every other case it starts a copy of the intent with NEW_TASK
     * added and returns true, and onCreate then finishes this instance.
     */
    private boolean restartInNewTask() {
        boolean isLauncherTaskRoot = (getIntent().getFlags()
                & Intent.FLAG_ACTIVITY_NEW_TASK) != 0;
        boolean isLauncherNewDocument = (getIntent().getFlags()
                & Intent.FLAG_ACTIVITY_NEW_DOCUMENT) != 0;

        if (isLauncherTaskRoot && !isLauncherNewDocument) {
            return false;
        } else {
            // Relaunch this activity as the root of a new task
            Intent intent = new Intent(getIntent());
            intent.setFlags(intent.getFlags() | Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
            return true;
        }
    }

    /**
     * Case-insensitive match on the metadata type: "webview" or "WebView" selects the WebView
     * fallback, and every other value, null included, selects the Custom Tabs fallback.
     */
    protected TwaLauncher.FallbackStrategy getFallbackStrategy() {
        if (FALLBACK_TYPE_WEBVIEW.equalsIgnoreCase(mMetadata.fallbackStrategyType)) {
            return TwaLauncher.WEBVIEW_FALLBACK_STRATEGY;
        } else {
            return TwaLauncher.CCT_FALLBACK_STRATEGY;
        }
    }

    /**
     * Leaving the setup screen, usually because the TWA is now in front, sets the idle-restart
     * flag and clears the playing flag for the services that read Constants.
     */
    @Override
    protected void onPause() {
        super.onPause();
        Constants.IDLE_RESTART = true;
        Constants.TEMPLATES_PLAYING = false;
    }

    /**
     * Runs each time the setup screen comes back. It resets flags, rechecks the app version,
     * destroys the old launcher and refreshes the restart label. It creates the inactivity timer
     * once, and when Constants.ON_START is set it schedules start after 3000 ms.
     */
    @Override
    protected void onResume() {
        super.onResume();

        Constants.TEMPLATES_PLAYING = false;
        Constants.IDLE_RESTART = false;

        checkAppVersion();

        Constants.GET_RESPONSE = false;
        Log.d("onResume:: ", "onResume:: ");

        if (mTwaLauncher != null) {
            mTwaLauncher.destroy();
        }

        if (isTimeUpdated) {
            isTimeUpdated = false;
            String time = preferences.getString("RestartTimeShow", "01:00");
            restartTimeTV.setText("Daily restart at " + time);
        }

        // The timer is created only on the first resume; later resumes reuse it, and touches
        // restart it.
        if(inactivityTimer==null){
            startTimer();
        }

        if (Constants.ON_START) {
            Constants.ON_START = false;
            Log.d("OnResume:: ", "CALLED");
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    start();
                }
            }, 3000);

        }
        // Runs right away, before the 3000 ms delayed start, so that start sees isStarted as false
        // and relaunches.
        isStarted = false;
    }

    /**
     * Schedules one run after RestartPresentationTime seconds (5 gives 5000 ms) on the Timer's own
     * thread. It launches only when nothing is started, the screensaver option is on and a
     * non-empty "url" is saved, and it sets Constants.IS_SCREEN_SAVING first.
     */
    private void startTimer(){
        Log.d("METHOD_CALL:: ", "startTimer" );
        inactivityTimer = new Timer();
        inactivityTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                if (!isStarted && preferences.getBoolean("RestartPresentation",false) && !TextUtils.isEmpty(preferences.getString("url",""))) {
                    Constants.IS_SCREEN_SAVING = true;
                    start();
                }
            }
        }, preferences.getInt("RestartPresentationTime",5) * 1000);
    }

    /**
     * Requires inactivityTimer to be non-null; onResume creates it before the user can interact.
     * Every call pushes the relaunch a full delay into the future.
     */
    private void resetInactivityTimer(){

        inactivityTimer.cancel();
        startTimer();
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event){
        resetInactivityTimer();
        return super.onTouchEvent(event);
    }

    /**
     * The system calls this for each key, touch or trackball event sent to the activity, so any
     * input on the setup screen restarts the countdown.
     */
    @Override
    public void onUserInteraction(){
        resetInactivityTimer();
        super.onUserInteraction();
    }

    /**
     * Origins the TWA builder trusts besides the launch address's own; the list holds literal
     * https origins and one of them appears twice.
     */
    private List<String> makeList() {
        List<String> myList = new ArrayList<>();
        myList.add("https://vendor-two.example");
        myList.add("https://app.vendor-one.example");
        myList.add("https://beta.vendor-one.example");
        myList.add("https://develop.vendor-one.example");
        myList.add("https://content.customer-a.example");
        myList.add("https://content.customer-b.example");
        myList.add("https://narrowcasting.customer-c.example");
        myList.add("https://content.customer-d.example");
        myList.add("https://signage.customer-e.example");
        myList.add("https://app.customer-f.example");
        myList.add("https://portal.customer-g.example");
        myList.add("https://cms.customer-h.example");
        myList.add("https://vendor-one-be.example");
        myList.add("https://vendor-one.example");
        myList.add("https://vendor-three.example");
        myList.add("https://customer-i.example");
        myList.add("https://customer-j.example");
        myList.add("https://portal.customer-g.example");
        myList.add("https://screens.customer-k.example");
        myList.add("https://cms.customer-l.example");
        myList.add("https://portal.customer-m.example");

        return myList;
    }

    /**
     * Locks the activity to the sensor variant of its current orientation (portrait or landscape)
     * and stores the matching "orientation" value for launchTwa.
     */
    private void getDefaultOrientation() {

        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
            editor.putString("orientation", "portrait");
        } else {
            this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
            editor.putString("orientation", "landscape");
        }
        editor.apply();
    }

    /**
     * Flips the orientation: portrait becomes sensor landscape and the reverse, storing the new
     * value so the next launchTwa opens the TWA the same way.
     */
    private void setOrientation() {
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {

            this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
            editor.putString("orientation", "landscape");

        } else {

            this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
            editor.putString("orientation", "portrait");

        }
        editor.apply();
    }

    /**
     * Listens for local broadcasts with action Constants.RESTART_URL and restarts the whole app
     * process through ProcessPhoenix when the extra under the same key is the string "true"; any
     * other value is ignored.
     */
    public BroadcastReceiver replayBroadcastReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {

            if (intent.getStringExtra(Constants.RESTART_URL).equals("true")) {
                ProcessPhoenix.triggerRebirth(getApplicationContext());
            }
        }
    };

    @Override
    protected void onStart() {
        super.onStart();
        // Registered in onStart and unregistered in onStop, so restart requests are received only
        // while this activity is started.
        LocalBroadcastManager.getInstance(this).registerReceiver(replayBroadcastReceiver, new IntentFilter(Constants.RESTART_URL));
    }

    @Override
    protected void onStop() {
        super.onStop();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(replayBroadcastReceiver);
    }

    private boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager = (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        // True only when there is an active network and it reports connected; no network at all
        // gives false.
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    /**
     * Reads the versionName of the given package and compares its first dot-separated part with
     * appVersionCode: "120.0.1" gives 120, which is at least 75, so the result is true. A package
     * that is not installed shows a toast and also gives false.
     */
    private boolean checkVersion(String packageName) {
        int appVersionCode = 75;
        PackageManager packageManager = this.getPackageManager();
        try {
            String version = packageManager.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES).versionName;
            // Pattern.quote is needed because split takes a regular expression and a bare "."
            // would match every character.
            String[] tokens = version.split(Pattern.quote("."));
            int num = Integer.parseInt(tokens[0]);

            if (num >= appVersionCode) {
                return true;
            } else {
                return false;

            }
        } catch (PackageManager.NameNotFoundException e) {
            Toast.makeText(this, "Chrome is outdated", Toast.LENGTH_SHORT).show();
            return false;
        }
    }

    /*
       Get CPU info if intel or arm
    * */

    private String cpuInfo() {
        // Only the two ARM ABI names map to "arm"; every other ABI, for example "x86_64", maps to
        // "intel". So "arm64-v8a" returns "arm".
        String arch = android.os.Build.CPU_ABI;

        if (arch.equalsIgnoreCase("armeabi-v7a") || arch.equalsIgnoreCase("arm64-v8a")) {
            return "arm";
        } else {
            return "intel";
        }
    }

    /**
     * Same download-then-install flow as updateApp, but for the browser APK. The source URL comes
     * from a string resource chosen by cpuInfo, and the file is saved as chrome.apk in this app's
     * external downloads directory.
     */
    private void downloadChrome() {

        progressDialog = new ProgressDialog(this);

        String destination = getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS) + "/";
        String fileName = "chrome.apk";
        destination += fileName;
        final File file = new File(destination);
        if (file.exists()) {
            file.delete();
        }
        final Uri uri = Uri.parse("file://" + destination);
        String url = "";
        // An "arm" result picks update_app_arm; every other architecture picks update_app_intel.
        if (cpuInfo().equals("arm")) {
            url = getString(R.string.update_app_arm);
        } else {
            url = getString(R.string.update_app_intel);
        }

        final DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
        request.setDescription("Downloading latest chrome");
        request.setTitle("Signage Player");

        request.setDestinationUri(uri);


        // get download service and enqueue file
        final DownloadManager manager = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
        final long downloadId = manager.enqueue(request);
        progressDialog.setTitle("Getting latest chrome");
        progressDialog.setMessage("Downloading...");
        progressDialog.setCanceledOnTouchOutside(false);

        // The dialog is not shown while the activity is finishing, since a dialog shown on a
        // finishing activity has no valid window.
        if (!isFinishing()){
            progressDialog.show();
        }

        // set BroadcastReceiver to install app when .apk is downloaded
        BroadcastReceiver onComplete = new BroadcastReceiver() {
            // Closes the progress dialog, opens the installer with a file URI before Android N and
            // a FileProvider URI from N on, then unregisters itself and finishes the activity.
            public void onReceive(Context ctxt, Intent intent) {

                if (progressDialog.isShowing()) {
                    progressDialog.dismiss();
                    progressDialog.cancel();
                }

                Intent install = new Intent(Intent.ACTION_VIEW);
                install.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                install.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                    install.setDataAndType(uri, manager.getMimeTypeForDownloadedFile(downloadId));
                } else {
                    install.putExtra(Intent.EXTRA_NOT_UNKNOWN_SOURCE, true);
                    Uri apkURI = FileProvider.getUriForFile (
                            ctxt,
                            ctxt.getPackageName(), file);

                    install.setData(apkURI);
                }

                startActivity(install);
                unregisterReceiver(this);
                finish();
            }
        };
        // register receiver for when .apk download is compete
        registerReceiver(onComplete, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
    }

    /**
     * Does not call super, so Back never closes the activity by itself; it opens a confirmation
     * dialog whose exit button either restarts the process or finishes, depending on
     * "RestartOnExit".
     */
    @Override
    public void onBackPressed() {

        // Create a dialog builder
            AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);

            // Set the view for the dialog
            View dialogView = getLayoutInflater().inflate(R.layout.exit_dialog, null);
            dialogBuilder.setView(dialogView);

            // Returning true consumes touches on the dialog's root view after restarting the
            // inactivity countdown.
            dialogView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    resetInactivityTimer();
                    return true;
                }
            });

            // Make the dialog cancelable
            dialogBuilder.setCancelable(true);

            // Get buttons from the layout
            Button noBtn = dialogView.findViewById(R.id.button_no);
            Button exitBtn = dialogView.findViewById(R.id.button_exit);

        final AlertDialog dialog = dialogBuilder.create();
        dialog.getWindow().getDecorView().setBackgroundResource(android.R.color.transparent);
        // Shown before the button listeners are attached; they are set on the same thread before
        // any click can be delivered.
        dialog.show();

            // Set click listeners for the buttons
            noBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    dialog.cancel();
                }
            });

            exitBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // With "RestartOnExit" set to "yes", RestartService is stopped and the process
                    // is restarted through ProcessPhoenix; otherwise the service is stopped and
                    // only this activity finishes.
                    if (preferences.getString("RestartOnExit", "no").equals("yes")) {
                        isOpened = true;
                        if (isMyServiceRunning(MainActivity.this,RestartService.class)) {
                            stopService(mServiceIntent);
                        }
                        ProcessPhoenix.triggerRebirth(getApplicationContext());

                    } else {
                        if (isMyServiceRunning(MainActivity.this,RestartService.class)) {
                            stopService(mServiceIntent);
                        }
                        finish();
                    }
                }
            });
    }

    /**
     * Despite the name, the batch asks for record-audio, external-storage write and camera
     * permissions together.
     */
    private static final String[] REQUEST_STORAGE_PERMISSION = {
            Manifest.permission.RECORD_AUDIO,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.CAMERA
    };

    /**
     * Runtime permission requests exist only from API 23; older devices get these permissions at
     * install time, so nothing is requested there.
     */
    private void checkPermissions() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            getPermissions();
        }
    }

    /**
     * Sends all three permissions in one system request tagged with STORAGE_PERMISSION_CODE.
     */
    private void getPermissions() {

        ActivityCompat.requestPermissions(
                this,
                REQUEST_STORAGE_PERMISSION,
                STORAGE_PERMISSION_CODE);

    }
}
