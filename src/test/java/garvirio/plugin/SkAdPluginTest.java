package garvirio.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Looper;
import android.os.PowerManager;
import android.telephony.TelephonyManager;

import com.google.android.finsky.externalreferrer.IGetInstallReferrerService;

import games.bini.kids.learning.toddlers.educational.MainActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.net.InetAddress;
import java.security.KeyStore;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.tls.HandshakeCertificates;
import okhttp3.tls.HeldCertificate;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.NativeToJsMessageQueue;
import org.apache.cordova.PluginManager;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class SkAdPluginTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private ActivityController<MainActivity> controller;
    private PluginManager plugins;

    @After
    public void closeActivity() {
        // Tests that never call start leave controller null.
        if (controller != null) {
            controller.close();
        }
    }

    private void start() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        // appView is read by reflection to reach the PluginManager that holds the plugin
        // instances.
        CordovaWebView appView = ReflectionHelpers.getField(controller.get(), "appView");
        plugins = appView.getPluginManager();
    }

    /** Runs an action as cordova.exec does and answers what the plugin sent back. */
    private PluginResult exec(String action, Object... args) throws Exception {
        CountDownLatch done = new CountDownLatch(1);
        PluginResult[] result = new PluginResult[1];
        // A null web view suffices because sendPluginResult is overridden and never forwards the
        // result.
        CallbackContext callback = new CallbackContext("SkAdPlugin1", null) {
            @Override
            public void sendPluginResult(PluginResult pluginResult) {
                result[0] = pluginResult;
                done.countDown();
            }
        };
        // execute returns whether the action was recognised; the latch then waits up to 10 seconds
        // for the answer, which may come from another thread.
        assertTrue(plugins.getPlugin("SkAdPlugin").execute(action, new JSONArray(args), callback));
        assertTrue(done.await(10, TimeUnit.SECONDS));
        return result[0];
    }

    private JSONObject execForObject(String action, Object... args) throws Exception {
        PluginResult result = exec(action, args);
        // Status is compared by ordinal because PluginResult.getStatus returns an int.
        assertEquals(PluginResult.Status.OK.ordinal(), result.getStatus());
        return new JSONObject(result.getMessage());
    }

    /** Runs the main looper until the condition holds; the plugin works on other threads too. */
    private static void await(BooleanSupplier condition) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 10000; !condition.getAsBoolean(); Thread.sleep(10)) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            // Idling each round runs anything the plugin posted to the main thread, which a plain
            // sleep would not.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private SharedPreferences prefs(String name) {
        return app.getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    @Test
    public void wakeLockIsHeldOnlyWhileInTheForeground() {
        start();
        // The wake lock is held right after setup, released on pause and taken again on resume.
        PowerManager.WakeLock wakeLock = ShadowPowerManager.getLatestWakeLock();
        assertTrue(wakeLock.isHeld());
        controller.pause();
        assertFalse(wakeLock.isHeld());
        controller.resume();
        assertTrue(wakeLock.isHeld());
    }

    /** Stands in for the Play Store: its referrer service answers the given referrer. */
    private AtomicInteger playStoreWithReferrer(String referrer) {
        ComponentName service = new ComponentName("com.android.vending",
                "com.google.android.finsky.externalreferrer.GetInstallReferrerService");
        // Registers the store's referrer service with its bind action so the referrer client can
        // resolve and bind it.
        shadowOf(app.getPackageManager()).addServiceIfNotPresent(service);
        shadowOf(app.getPackageManager()).addIntentFilterForService(service,
                new IntentFilter("com.google.android.finsky.BIND_GET_INSTALL_REFERRER_SERVICE"));
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo("com.android.vending").setLongVersionCode(80837300);
        AtomicInteger reads = new AtomicInteger();
        // Robolectric hands this stub to any bindService for that component; its c override counts
        // each read and answers with the given referrer.
        shadowOf(app).setComponentNameAndServiceForBindService(service, new IGetInstallReferrerService.Stub() {
            @Override
            public Bundle c(Bundle request) {
                reads.incrementAndGet();
                Bundle details = new Bundle();
                details.putString("install_referrer", referrer);
                return details;
            }
        });
        return reads;
    }

    @Test
    public void crossPromoReferrerIsReadOnceAndHandedToTagManager() throws Exception {
        AtomicInteger reads = playStoreWithReferrer("utm_source=CrossPromo&utm_medium=app");
        start();
        SharedPreferences activityPrefs = controller.get().getPreferences(Context.MODE_PRIVATE);
        // The plugin sets this flag in the activity's own preferences once the referrer has been
        // checked.
        await(() -> activityPrefs.getBoolean("checkedInstallReferrer", false));
        // The raw referrer is copied into gtm_install_referrer, and utm_source=CrossPromo makes
        // isFromCrossPromo report success.
        assertEquals("utm_source=CrossPromo&utm_medium=app", prefs("gtm_install_referrer").getString("referrer", null));
        assertTrue(execForObject("isFromCrossPromo").getBoolean("success"));

        // The next start finds the flag and reads no referrer
        controller.close();
        start();
        // Half a second plus an idle gives a second read the time it would need; reads staying at
        // 1 shows the flag prevented it.
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, reads.get());
    }

    @Test
    public void googlePlayReferrerIsNotCrossPromotion() throws Exception {
        playStoreWithReferrer("utm_source=google-play&utm_medium=organic");
        start();
        SharedPreferences activityPrefs = controller.get().getPreferences(Context.MODE_PRIVATE);
        await(() -> activityPrefs.getBoolean("checkedInstallReferrer", false));
        // A google-play source is not cross-promotion, so success is false.
        assertFalse(execForObject("isFromCrossPromo").getBoolean("success"));
    }

    @Test
    public void gaidIsWithheldWhenAdTrackingIsLimited() throws Exception {
        // The id is supplied through the advertising_id preferences before start.
        prefs("advertising_id").edit().putString("id", "38400000-8cf0-11bd-b23e-10b96e40000d").commit();
        start();
        JSONObject gaid = execForObject("getGAID");
        assertEquals("38400000-8cf0-11bd-b23e-10b96e40000d", gaid.getString("gaid"));
        assertTrue(gaid.getBoolean("available"));

        // Set after start with no restart, so the next call has to read the flag again.
        prefs("advertising_id").edit().putBoolean("limit_ad_tracking", true).commit();
        gaid = execForObject("getGAID");
        // With limiting on, gaid is an empty string and available is false.
        assertEquals("", gaid.getString("gaid"));
        assertFalse(gaid.getBoolean("available"));
    }

    /**
     * The fr-rCA qualifier sets the locale, so localeCountry is CA, while network and SIM
     * countries come from the TelephonyManager shadow.
     */
    @Test
    @Config(qualifiers = "fr-rCA")
    public void countryComesFromNetworkSimAndLocale() throws Exception {
        start();
        TelephonyManager telephony = controller.get().getSystemService(TelephonyManager.class);
        shadowOf(telephony).setNetworkCountryIso("de");
        shadowOf(telephony).setSimCountryIso("at");
        JSONObject country = execForObject("getCountry");
        assertEquals("de", country.getString("networkCountry"));
        assertEquals("at", country.getString("simCountry"));
        assertEquals("CA", country.getString("localeCountry"));
    }

    @Test
    public void volumeIsPercentOfTheMusicStreamsMaximum() throws Exception {
        start();
        AudioManager audio = controller.get().getSystemService(AudioManager.class);
        // Robolectric's music stream maximum is 15; 7 of 15 is 46.67 percent, and the expected 46
        // shows the fraction is dropped, not rounded.
        assertEquals(15, audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC));
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 7, 0);
        assertEquals(46, execForObject("getVolume").getInt("volume"));
    }

    @Test
    public void isDebugFollowsTheInstalledPackagesFlag() throws Exception {
        ApplicationInfo info = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo;
        // The flag is set on the installed package's ApplicationInfo before start.
        info.flags |= ApplicationInfo.FLAG_DEBUGGABLE;
        start();
        // The answer is a bare "1" or "0" message, not JSON.
        assertEquals("1", exec("getIsDebug").getMessage());
        // Cleared after start with no restart; the "0" shows the flag is read on each call.
        info.flags &= ~ApplicationInfo.FLAG_DEBUGGABLE;
        assertEquals("0", exec("getIsDebug").getMessage());
    }

    private void installAppWithLauncher(String packageName) {
        // A launcher activity with a MAIN/LAUNCHER filter is what lets the package count as
        // installed and be started.
        ComponentName launcher = new ComponentName(packageName, packageName + ".Main");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(launcher);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(launcher, filter);
    }

    @Test
    public void installedPackagesAreFoundAndStarted() throws Exception {
        installAppWithLauncher("com.example.game");
        start();
        assertTrue(execForObject("isPackageInstalled", "com.example.game").getBoolean("installed"));
        assertFalse(execForObject("isPackageInstalled", "com.example.missing").getBoolean("installed"));

        assertTrue(execForObject("startPackage", "com.example.game").getBoolean("success"));
        Intent started = shadowOf(controller.get()).getNextStartedActivity();
        // startPackage starts the launcher activity of the named package.
        assertEquals(new ComponentName("com.example.game", "com.example.game.Main"), started.getComponent());
    }

    @Test
    public void startingAMissingPackageEndsInCordovasErrorCallback() {
        start();
        // What the bridge hands to the app's JavaScript
        NativeToJsMessageQueue toJs = ReflectionHelpers.getField(ReflectionHelpers.getField(controller.get(), "appView"), "nativeToJsMessageQueue");
        toJs.setBridgeMode(0);
        // plugins.exec takes the raw JSON argument string and callback id as the JavaScript bridge
        // passes them, so the result lands in the native-to-JS queue instead of a captured
        // callback.
        plugins.exec("SkAdPlugin", "startPackage", "SkAdPlugin7", "[\"com.example.missing\"]");
        // No activity is started for a package that has no launcher.
        assertNull(shadowOf(controller.get()).getNextStartedActivity());
        // F: not a success; 0: no further callbacks; 9: PluginResult.Status.ERROR
        assertTrue(toJs.popAndEncode(false).contains("F09 SkAdPlugin7 "));
    }

    @Test
    public void launcherTimestampIsTheStoredOneOrZero() throws Exception {
        start();
        // Without a stored launcherTimestamp the answer is 0.
        assertEquals(0, execForObject("getLauncherTimestamp").getLong("timestamp"));
        prefs("launcher").edit().putLong("launcherTimestamp", 1767225600000L).commit();
        assertEquals(1767225600000L, execForObject("getLauncherTimestamp").getLong("timestamp"));
    }

    @Test
    public void unknownActionIsNotHandled() throws Exception {
        start();
        // false means the action is not handled, so Cordova reports it as invalid; the callback is
        // never used.
        assertFalse(plugins.getPlugin("SkAdPlugin").execute("noSuchAction", new JSONArray(), new CallbackContext("SkAdPlugin9", null)));
    }

    /**
     * The revenue service over HTTPS on this machine: the test JVM's hosts file points both
     * revenue hosts here, and a trust store holds the server's certificate.
     */
    private static MockWebServer revenueServer() throws Exception {
        // One certificate names both revenue hosts, so a request to either passes hostname
        // verification against this server.
        HeldCertificate certificate = new HeldCertificate.Builder()
                .addSubjectAlternativeName("api.revenue-service.example")
                .addSubjectAlternativeName("api.dev.revenue-service.example")
                .build();
        KeyStore trusted = KeyStore.getInstance("PKCS12");
        // A KeyStore must be loaded before use; null loads an empty one.
        trusted.load(null, null);
        trusted.setCertificateEntry("revenue", certificate.certificate());
        File trustStore = File.createTempFile("revenue", ".p12");
        trustStore.deleteOnExit();
        try (FileOutputStream out = new FileOutputStream(trustStore)) {
            trusted.store(out, "changeit".toCharArray());
        }
        // The JSSE default trust manager reads these properties, so they take effect only if set
        // before the default SSL context is first created in this JVM.
        System.setProperty("javax.net.ssl.trustStore", trustStore.getPath());
        System.setProperty("javax.net.ssl.trustStorePassword", "changeit");
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
        MockWebServer server = new MockWebServer();
        server.useHttps(new HandshakeCertificates.Builder().heldCertificate(certificate).build().sslSocketFactory(), false);
        server.start(InetAddress.getByName("127.0.0.1"), 443);
        return server;
    }

    private void storeRevenue(float micros) {
        // Revenue and its precision are kept in daily_revenue; micros is stored as a float.
        prefs("daily_revenue").edit().putFloat("micros", micros).putInt("precision", 2).commit();
    }

    @Test
    public void revenueIsPostedOnStopKeptOnFailureAndClearedOnSuccess() throws Exception {
        try (MockWebServer server = revenueServer()) {
            // The stored Firebase app instance id is sent as pseudo_user_id.
            prefs("firebase_analytics").edit().putString("app_instance_id", "instance-1").commit();
            storeRevenue(1234.5f);
            server.enqueue(new MockResponse().setResponseCode(500));
            server.enqueue(new MockResponse().setResponseCode(200));
            start();

            // Stopping the activity is what sends the stored revenue.
            controller.pause().stop();
            shadowOf(Looper.getMainLooper()).idle();
            RecordedRequest request = server.takeRequest(10, TimeUnit.SECONDS);
            assertEquals("POST", request.getMethod());
            assertEquals("/revenue", request.getPath());
            JSONObject body = new JSONObject(request.getBody().readUtf8());
            assertEquals("instance-1", body.getString("pseudo_user_id"));
            assertEquals("1:000000000000:android:0000000000000000", body.getString("firebase_app_id"));
            // The stored float goes out unchanged as value; 1234.5 is exact in a float, so a zero
            // delta holds.
            assertEquals(1234.5, body.getDouble("value"), 0);
            assertEquals(2, body.getInt("precision"));
            await(() -> ShadowLog.getLogsForTag("SKAD").stream()
                    .anyMatch(log -> log.msg.endsWith("failed with response code: 500")));
            assertEquals(1234.5f, prefs("daily_revenue").getFloat("micros", 0), 0);

            // A second stop sends again, and only the successful post removes micros.
            controller.restart().resume().pause().stop();
            shadowOf(Looper.getMainLooper()).idle();
            assertNotNull(server.takeRequest(10, TimeUnit.SECONDS));
            await(() -> !prefs("daily_revenue").contains("micros"));
        }
    }

    @Test
    public void noRevenueIsPostedWhenNoneWasEarned() throws Exception {
        try (MockWebServer server = revenueServer()) {
            // A zero amount sends nothing, which a second of silence confirms.
            storeRevenue(0f);
            start();
            controller.pause().stop();
            shadowOf(Looper.getMainLooper()).idle();
            assertNull(server.takeRequest(1, TimeUnit.SECONDS));
        }
    }
}
