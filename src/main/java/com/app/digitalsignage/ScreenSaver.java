/*
 * Screensaver that, when dreaming starts, builds a launch URL from the "url" preference and opens
 * it as a Trusted Web Activity in the orientation saved in preferences. The fallback used when a
 * TWA cannot open comes from the launcher metadata. When dreaming stops, it starts this app's
 * launch activity again, flagged so that activity can tell it is returning from the screensaver.
 */
package com.app.digitalsignage;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.service.dreams.DreamService;

import androidx.browser.trusted.ScreenOrientation;
import androidx.browser.trusted.TrustedWebActivityIntentBuilder;

import com.google.androidbrowserhelper.trusted.LauncherActivityMetadata;
import com.google.androidbrowserhelper.trusted.TwaLauncher;

public class ScreenSaver extends DreamService {

    private static final String BROWSER_WAS_LAUNCHED_KEY = "android.support.customtabs.trusted.BROWSER_WAS_LAUNCHED_KEY";
    private static final String FALLBACK_TYPE_WEBVIEW = "webview";
    private LauncherActivityMetadata mMetadata;
    private SharedPreferences preferences;

    private String URl = "https://app.player-portal.example/screen/";

    public TwaLauncher mTwaLauncher;

    @Override
    public void onDreamingStarted() {
        super.onDreamingStarted();
        setFullscreen(true);
        // Lets the screen dim while the saved page plays as a screensaver.
        setScreenBright(false);
        setContentView(R.layout.activity_web_view);
        preferences = PreferenceManager.getDefaultSharedPreferences(this);
        String url = preferences.getString("url", "https://www.google.com");

        if (url.startsWith("https"))
            Constants.URL = url + "/";
        else
            Constants.URL = URl + url + "/";
        Uri mLaunchUrl = Uri.parse(Constants.URL);
        // Must be parsed before launch, because getFallbackStrategy reads it.
        mMetadata = LauncherActivityMetadata.parse(this);

        TrustedWebActivityIntentBuilder builder = new TrustedWebActivityIntentBuilder(mLaunchUrl);
        // Get Screen Orientation
        String myOrientation = preferences.getString("orientation", "landscape");
        // Any stored value other than "landscape" gives portrait; an unset preference means
        // landscape here, while TimerActivity treats unset as portrait.
        if(myOrientation.equals("landscape")) {
            builder.setScreenOrientation(ScreenOrientation.LANDSCAPE);
        } else {
            builder.setScreenOrientation(ScreenOrientation.PORTRAIT);
        }

        mTwaLauncher = new TwaLauncher(this);

        mTwaLauncher.launch(builder,
                null,
                null,
                getFallbackStrategy());
    }

    /**
     * Uses a WebView when the metadata names "webview" in any letter case, and a Custom Tab
     * otherwise.
     */
    protected TwaLauncher.FallbackStrategy getFallbackStrategy() {
        if (FALLBACK_TYPE_WEBVIEW.equalsIgnoreCase(mMetadata.fallbackStrategyType)) {
            return TwaLauncher.WEBVIEW_FALLBACK_STRATEGY;
        } else {
            return TwaLauncher.CCT_FALLBACK_STRATEGY;
        }
    }


    @Override
    public void onDreamingStopped() {
        super.onDreamingStopped();

        // The launch intent is null if the package has no launcher activity, in which case nothing
        // starts.
        Intent launch = getPackageManager().getLaunchIntentForPackage("com.app.digitalsignage");
        if (launch != null) {
            launch.putExtra("WAS_SCREEN_SAVING", true);
            startActivity(launch);
        }
    }
}
