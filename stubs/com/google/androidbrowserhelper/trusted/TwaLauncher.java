// Stand-in for Chrome's Trusted Web Activity launcher (android-browser-helper), which no
// registry reachable here serves. It holds only the members this app calls. A launch builds
// the TWA intent with the real androidx.browser builder for Chrome and starts it; the browser's
// own service, which would give the session, is not here.
package com.google.androidbrowserhelper.trusted;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import androidx.annotation.Nullable;
import androidx.browser.customtabs.CustomTabsCallback;
import androidx.browser.customtabs.CustomTabsSession;
import androidx.browser.trusted.TrustedWebActivityIntentBuilder;

public class TwaLauncher {

    /** How to show the page where no browser supports Trusted Web Activities. */
    public interface FallbackStrategy {
    }

    public static final FallbackStrategy WEBVIEW_FALLBACK_STRATEGY = new FallbackStrategy() {
    };

    public static final FallbackStrategy CCT_FALLBACK_STRATEGY = new FallbackStrategy() {
    };

    private static final String BROWSER_PACKAGE = "com.android.chrome";

    private Context mContext;

    public TwaLauncher(Context context) {
        mContext = context;
    }

    public void launch(TrustedWebActivityIntentBuilder twaBuilder,
                       @Nullable CustomTabsCallback customTabsCallback,
                       @Nullable Runnable completionCallback,
                       FallbackStrategy fallbackStrategy) {
        CustomTabsSession session = CustomTabsSession.createMockSessionForTesting(
                new ComponentName(BROWSER_PACKAGE, BROWSER_PACKAGE + ".CustomTabsConnectionService"));
        Intent intent = twaBuilder.build(session).getIntent();
        if (!(mContext instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        mContext.startActivity(intent);
    }

    public void destroy() {
        mContext = null;
    }
}
