package com.app.digitalsignage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.DownloadManager;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.os.Environment;
import android.view.View;
import android.widget.EditText;

import androidx.core.content.FileProvider;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileInputStream;
import java.net.InetAddress;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import okhttp3.Protocol;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

/** The player against its vendor's servers, served here on 127.0.0.1:443. */
public class VendorServerTest extends PlayerTest {

    /**
     * Resolved against the working directory of the test run.
     */
    private static final String KEY_STORE = new File("src/test/resources/vendor.p12").getAbsolutePath();
    private static final char[] PASSWORD = "changeit".toCharArray();

    private final MockWebServer server = new MockWebServer();
    /** The body each path answers with; paths without one answer 404. */
    private final Map<String, MockResponse> answers = new HashMap<>();

    @Before
    public void startServer() throws Exception {
        // Makes the JVM's default trust store the same file, so client connections accept the
        // certificate the server presents from it.
        System.setProperty("javax.net.ssl.trustStore", KEY_STORE);
        System.setProperty("javax.net.ssl.trustStorePassword", new String(PASSWORD));
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(KEY_STORE)) {
            keys.load(in, PASSWORD);
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, PASSWORD);
        SSLContext tls = SSLContext.getInstance("TLS");
        // Null trust managers and random source select the defaults; only the server's key
        // material is supplied.
        tls.init(keyManagers.getKeyManagers(), null, null);
        server.useHttps(tls.getSocketFactory(), false);
        // Only HTTP/1.1 is offered, so no HTTP/2 is negotiated.
        server.setProtocols(List.of(Protocol.HTTP_1_1));
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                // Matching uses only the encoded path, so query parameters such as apkversion are
                // ignored. For example, after answers.clear() the version check receives a 404.
                MockResponse answer = answers.get(request.getRequestUrl().encodedPath());
                return answer != null ? answer : new MockResponse().setResponseCode(404);
            }
        });
        // Binds the default HTTPS port, so addresses that give no port reach this server.
        server.start(InetAddress.getByName("127.0.0.1"), 443);
    }

    @After
    public void stopServer() throws Exception {
        server.shutdown();
    }

    private void answer(String path, String body) {
        answers.put(path, new MockResponse().setBody(body));
    }

    /** Idles the main looper until the condition holds, for five seconds at most. */
    private static boolean await(BooleanSupplier condition) throws InterruptedException {
        // At most 100 rounds of 50 ms. The main looper is idled each round so that results posted
        // back from other threads are delivered.
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
        // Checked once more after the loop, so a condition that became true in the last round
        // still counts.
        return condition.getAsBoolean();
    }

    private RecordedRequest takeRequest(String path) throws InterruptedException {
        // Requests to other paths are taken and dropped. Each wait lasts up to five seconds, and
        // null means no matching request came in time.
        for (RecordedRequest r; (r = server.takeRequest(5, TimeUnit.SECONDS)) != null; ) {
            if (r.getRequestUrl().encodedPath().equals(path)) return r;
        }
        return null;
    }

    private int updateLayoutShownFor(String available) throws InterruptedException {
        // The single space is the value before an answer, so await can tell when the check has set
        // the version.
        Constants.AVAILABLE_VERSION = " ";
        MainActivity main = startMain().get();
        assertNotNull(takeRequest("/.apk/version.txt"));
        assertTrue(await(() -> !" ".equals(Constants.AVAILABLE_VERSION)));
        // One more idle lets the visibility change posted after the version run.
        ShadowLooper.idleMainLooper();
        assertEquals(available, Constants.AVAILABLE_VERSION);
        return main.findViewById(R.id.updateLayout).getVisibility();
    }

    @Test
    public void updateCheckShowsTheUpdateOnlyForAnotherVersion() throws Exception {
        answer("/.apk/version.txt", "v2.0.0");
        // A different version shows the update layout, and the same version as the app hides it. A
        // 404 leaves AVAILABLE_VERSION null and also hides it.
        assertEquals(View.VISIBLE, updateLayoutShownFor("v2.0.0"));

        answer("/.apk/version.txt", "v1.9.7");
        assertEquals(View.GONE, updateLayoutShownFor("v1.9.7"));

        answers.clear();
        assertEquals(View.GONE, updateLayoutShownFor(null));
    }

    /** Finishes the download the player asked for and returns the install intent it then starts. */
    private Intent installAfterDownload(MainActivity main) {
        started();
        // FileProvider keeps its roots for the process; each test has external files of its own.
        ((Map<?, ?>) ReflectionHelpers.getStaticField(FileProvider.class, "sCache")).clear();
        // The download-complete broadcast is expected to make the app start an ACTION_VIEW install
        // and finish MainActivity.
        app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
        ShadowLooper.idleMainLooper();
        Intent install = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertTrue(main.isFinishing());
        return install;
    }

    private DownloadManager.Request lastDownload() {
        DownloadManager downloads = app.getSystemService(DownloadManager.class);
        // The shadow records every request, and the last one recorded is the newest.
        return shadowOf(downloads).getRequest(shadowOf(downloads).getRequestCount() - 1);
    }

    @Test
    public void updateButtonDownloadsAndInstallsThePlayer() {
        MainActivity main = startMain().get();
        main.findViewById(R.id.updateButton).performClick();

        DownloadManager.Request request = lastDownload();
        File apk = new File(app.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "PlayerApp.apk");
        assertEquals("https://app.vendor-one.example/.apk/Player-App.apk", shadowOf(request).getUri().toString());
        // The APK goes to the app's external downloads directory as PlayerApp.apk and is installed
        // through the FileProvider's "downloads" root.
        assertEquals("file://" + apk.getPath(), shadowOf(request).getDestination().toString());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());

        assertEquals("content://com.app.digitalsignage/downloads/PlayerApp.apk", installAfterDownload(main).getData().toString());
    }

    private void installChrome(String version) {
        PackageInfo chrome = new PackageInfo();
        chrome.packageName = "com.android.chrome";
        chrome.versionName = version;
        // Only the package name and versionName are set; the version is what the tests vary.
        shadowOf(app.getPackageManager()).installPackage(chrome);
    }

    private int chromeUpdateShown() {
        return startMain().get().findViewById(R.id.chromeUpdateLayout).getVisibility();
    }

    @Test
    public void chromeMissingOrOlderThan75IsOfferedForDownload() {
        // With Chrome missing, the layout and the toast show. Version 120 hides the layout and
        // version 74 shows it again.
        assertEquals(View.VISIBLE, chromeUpdateShown());
        assertEquals("Chrome is outdated", ShadowToast.getTextOfLatestToast());
        installChrome("120.0.6099.43");
        assertEquals(View.GONE, chromeUpdateShown());
        installChrome("74.0.3729.157");
        assertEquals(View.VISIBLE, chromeUpdateShown());
    }

    private String chromeDownloadFor(String abi) {
        String cpuAbi = Build.CPU_ABI;
        // CPU_ABI is swapped for the click and restored in finally, so later tests see the real
        // value.
        ReflectionHelpers.setStaticField(Build.class, "CPU_ABI", abi);
        try {
            startMain().get().findViewById(R.id.chromeUpdateButton).performClick();
        } finally {
            ReflectionHelpers.setStaticField(Build.class, "CPU_ABI", cpuAbi);
        }
        return shadowOf(lastDownload()).getUri().toString();
    }

    @Test
    public void chromeButtonDownloadsChromeForTheCpuAndInstallsIt() {
        // x86_64 downloads the address in update_app_intel, and armeabi-v7a the one in
        // update_app_arm.
        assertEquals(app.getString(R.string.update_app_intel), chromeDownloadFor("x86_64"));
        assertEquals(app.getString(R.string.update_app_arm), chromeDownloadFor("armeabi-v7a"));

        MainActivity main = startMain().get();
        main.findViewById(R.id.chromeUpdateButton).performClick();
        assertEquals("content://com.app.digitalsignage/downloads/chrome.apk", installAfterDownload(main).getData().toString());
    }

    /** Opens the screen at url, then lets a started RestartService poll should-restart once. */
    private ServiceController<RestartService> pollShouldRestart(String url) throws InterruptedException {
        // The poll sends the available version, so the version check is answered and awaited
        // first.
        answer("/.apk/version.txt", "v2.0.0");
        MainActivity main = startMain().get();
        assertTrue(await(() -> "v2.0.0".equals(Constants.AVAILABLE_VERSION)));
        ((EditText) main.findViewById(R.id.edittexturl)).setText(url);
        main.findViewById(R.id.buttonURl).performClick();
        ServiceController<RestartService> service = Robolectric.buildService(RestartService.class).create().startCommand(0, 1);
        // One second of looper time lets the started service send its first poll.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        return service;
    }

    @Test
    public void remoteRestartKeepsPollingUntilTheServerSaysTrue() throws Exception {
        Thread mainThread = Thread.currentThread();
        AtomicBoolean connectedOnMainThread = new AtomicBoolean();
        AtomicBoolean exited = new AtomicBoolean();
        SecurityManager securityManager = System.getSecurityManager();
        // The manager allows every permission and records whether any connect check runs on the
        // test thread. It turns System.exit into a recorded SecurityException, so the JVM keeps
        // running.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(java.security.Permission permission) {
            }

            @Override
            public void checkConnect(String host, int port) {
                if (Thread.currentThread() == mainThread) connectedOnMainThread.set(true);
            }

            @Override
            public void checkExit(int status) {
                exited.set(true);
                throw new SecurityException("exit " + status);
            }
        });
        try {
            answer("/shouldrestartapi/screen/abc/should-restart", "false");
            ServiceController<RestartService> service = pollShouldRestart("https://app.vendor-one.example/screen/abc");
            // The exception that the blocked exit throws would reach the app's crash handler. A
            // handler that does nothing absorbs it, and resetPlayer restores the original
            // afterwards.
            Thread.setDefaultUncaughtExceptionHandler((thread, exit) -> { });
            RecordedRequest poll = takeRequest("/shouldrestartapi/screen/abc/should-restart");
            // The Host header shows which server name the poll addressed, and apkversion carries
            // the version fetched earlier.
            assertEquals("services.player-portal.example", poll.getHeader("Host"));
            assertEquals("Android TWA app v2.0.0", poll.getRequestUrl().queryParameter("apkversion"));
            AlarmManager alarms = app.getSystemService(AlarmManager.class);
            // A "false" answer schedules no alarm.
            assertNull(shadowOf(alarms).getNextScheduledAlarm());

            answer("/shouldrestartapi/screen/abc/should-restart", "true");
            // Sixty seconds of looper time let a later poll run. With "true", the app exits, no
            // connection is made on the main thread, and an RTC alarm that starts MainActivity is
            // left scheduled.
            ShadowLooper.idleMainLooper(60, TimeUnit.SECONDS);
            assertTrue(await(exited::get));
            assertFalse(connectedOnMainThread.get());
            ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarms).getNextScheduledAlarm();
            assertEquals(AlarmManager.RTC, alarm.getType());
            assertEquals(MainActivity.class.getName(), shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
            service.destroy();
        } finally {
            // Restored in finally, so a failed assertion does not leave the manager installed.
            System.setSecurityManager(securityManager);
        }
    }

    @Test
    public void remoteRestartOfABetaScreenPollsTheBetaServer() throws Exception {
        // A beta screen address is polled at the beta server's name.
        pollShouldRestart("https://beta.vendor-one.example/screen/abc").destroy();
        assertEquals("beta.services.player-portal.example",
                takeRequest("/shouldrestartapi/screen/abc/should-restart").getHeader("Host"));
    }
}
