/*
 * Cordova plugin that gives the web layer device and install details and reports stored ad
 * revenue. At initialize it reads the Firebase app id from config and takes a full wake lock. It
 * also asks the Play install referrer service, on a single background thread, for the referrer,
 * stores a flag once that succeeds, and forwards the referrer to Tag Manager on the main thread.
 * execute routes JavaScript actions by name to private helpers, and each helper answers through
 * the CallbackContext. The lifecycle overrides drop and retake the wake lock, and onStop posts the
 * daily revenue total, clearing it only after a 2xx or 3xx reply.
 */
package garvirio.plugin;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.os.RemoteException;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.android.installreferrer.api.InstallReferrerClient;
import com.android.installreferrer.api.InstallReferrerStateListener;
import com.android.installreferrer.api.ReferrerDetails;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.tagmanager.InstallReferrerReceiver;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.io.IOException;
import java.util.HashMap;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SkAdPlugin extends CordovaPlugin {

    private static final String TAG = "SKAD";
    private static final MediaType JSON = MediaType.get("application/json; charset=utf-8");
    private static final String REVENUE_PRODUCTION_URL = "https://api.revenue-service.example/revenue";
    private static final String REVENUE_DEVELOPMENT_URL = "https://api.dev.revenue-service.example/revenue";

    /**
     * Static, so setting it affects every plugin instance. onStop checks it together with the
     * debuggable flag to pick the development endpoint.
     */
    public static boolean isDebuggerEnabled = false;

    public static void enableDebugger() {
        isDebuggerEnabled = true;
    }

    /**
     * Key in the activity's own private preferences (getPreferences), not the named files used for
     * revenue and launcher data. It becomes true only after a referrer string was read.
     */
    private final String prefKey = "checkedInstallReferrer";

    /**
     * One thread, so referrer connection work runs off the caller's thread and in submission
     * order.
     */
    private final Executor backgroundExecutor = Executors.newSingleThreadExecutor();
    private PowerManager.WakeLock wakeLock = null;
    private PowerManager powerManager = null;
    /**
     * Empty until initialize reads the FirebaseAppId preference. While it is empty, onStop skips
     * the revenue upload.
     */
    private String firebaseAppId = "";

    /**
     * Held only in memory. A launch that skips the lookup because the prefKey flag is already true
     * leaves it false.
     */
    private Boolean fromCrossPromo = false;

    @Override
    public void initialize(CordovaInterface cordova, CordovaWebView webView) {
        super.initialize(cordova, webView);
        Log.i(TAG, "Initialize plugin");
        // A missing preference yields an empty string, which turns off the revenue post in onStop.
        firebaseAppId = this.preferences.getString("FirebaseAppId", "");
        powerManager = (PowerManager) cordova.getActivity().getSystemService(Context.POWER_SERVICE);
        // The PluginResult that acquire returns is discarded here. The lock is later released in
        // onPause and retaken in onResume.
        this.acquire(PowerManager.FULL_WAKE_LOCK);
        checkInstallReferrer();
    }

    private void checkInstallReferrer() {
        // Once a referrer has been read, this returns before any client or thread work. Failed
        // attempts leave the flag false, so the next initialize tries again.
        boolean checkedInstallReferrer = cordova.getActivity().getPreferences(Context.MODE_PRIVATE).getBoolean(prefKey, false);

        if (checkedInstallReferrer) return;

        InstallReferrerClient installReferrerClient = InstallReferrerClient.newBuilder(cordova.getContext()).build();

        // The client is built here, but startConnection runs on backgroundExecutor and the outcome
        // arrives through the listener below.
        backgroundExecutor.execute(() -> getInstallReferrerFromClient(installReferrerClient));
    }

    private void getInstallReferrerFromClient(InstallReferrerClient installReferrerClient) {

        installReferrerClient.startConnection(new InstallReferrerStateListener() {
            @Override
            public void onInstallReferrerSetupFinished(final int responseCode) {
                switch (responseCode) {
                    case InstallReferrerClient.InstallReferrerResponse.OK:
                        // Connection established, receive referrer url.
                        ReferrerDetails response;
                        try {
                            response = installReferrerClient.getInstallReferrer();
                            String referrerString = response.getInstallReferrer();

                            Log.d(TAG, "REFERRER: " + referrerString);

                            // A plain substring test: utm_source=Cross anywhere in the referrer
                            // marks the session as cross-promotion.
                            if (referrerString.contains("utm_source=Cross")) {
                                fromCrossPromo = true;
                            }

                            trackInstallReferrerForGTM(referrerString);


                            // The flag is written only on this OK path, after the string was read.
                            // A RemoteException or the other response codes leave it unset, so
                            // later starts retry.
                            SharedPreferences sharedPref = cordova.getActivity().getPreferences(Context.MODE_PRIVATE);
                            sharedPref.edit().putBoolean(prefKey, true).apply();

                        } catch (RemoteException e) {
                            Log.e(TAG, "REFERRER: ERROR");
                            e.printStackTrace();
                        }
                        break;
                    case InstallReferrerClient.InstallReferrerResponse.FEATURE_NOT_SUPPORTED:
                        Log.e(TAG, "REFERRER: FEATURE_NOT_SUPPORTED");
                        break;
                    case InstallReferrerClient.InstallReferrerResponse.SERVICE_UNAVAILABLE:
                        Log.e(TAG, "REFERRER: SERVICE_UNAVAILABLE");
                        break;
                }
                // Whatever the result, this connection is done; an unset flag retries on the next start.
                installReferrerClient.endConnection();
            }

            @Override
            public void onInstallReferrerServiceDisconnected() {
                // Try to connect the next time the app is opened.
            }
        });
    }

    // Hands the referrer to GTM as if it came from an install-referrer broadcast
    private void trackInstallReferrerForGTM(String referrerString) {
        // Posted to the main looper because BroadcastReceiver.onReceive normally runs on the main
        // thread, and the listener callback may not.
        new Handler(Looper.getMainLooper()).post(() -> {
            InstallReferrerReceiver receiver = new InstallReferrerReceiver();
            // The intent mimics the Play Store install-referrer broadcast, with the raw referrer
            // under the referrer extra.
            Intent intent = new Intent("com.android.vending.INSTALL_REFERRER");
            intent.putExtra("referrer", referrerString);
            receiver.onReceive(cordova.getActivity().getApplicationContext(), intent);
        });
    }

    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) {
        // Returns true for every known action, even when the helper answers later from another
        // thread. Returning false for an unknown name makes Cordova report an invalid action.
        Log.d(TAG, String.format("Execute %s", action));
        switch (action) {
            case "getGAID":
                getGAID(callbackContext);
                break;
            case "getCountry":
                getCountry(callbackContext);
                break;
            case "getVolume":
                getVolume(callbackContext);
                break;
            case "getIsDebug":
                getIsDebug(callbackContext);
                break;
            case "isFromCrossPromo":
                // The double-brace HashMap is an anonymous subclass that builds the reply in one
                // expression. The same pattern is used in the helpers below.
                callbackContext.success(new JSONObject(new HashMap<String, Object>() {{
                    put("success", fromCrossPromo);
                }}));
                break;
            case "isPackageInstalled":
                // optString(0) gives an empty string when JavaScript passed no argument.
                isPackageInstalled(callbackContext, args.optString(0));
                break;
            case "startPackage":
                startPackage(callbackContext, args.optString(0));
                break;
            case "getLauncherTimestamp":
                getLauncherTimestamp(callbackContext);
                break;
            default:
                return false;
        }
        return true;
    }

    //region Private Methods

    private boolean isPackageInstalled(CallbackContext callbackContext, String packageName) {
        PackageManager packageManager = cordova.getActivity().getPackageManager();
        Intent launchIntent = packageManager.getLaunchIntentForPackage(packageName);
        callbackContext.success(new JSONObject(new HashMap<String, Object>() {{
            put("installed", launchIntent != null);
        }}));
        return true;
    }

    /**
     * Looks up the launcher intent and starts it, then replies with success. The reply is sent
     * only if startActivity returns without throwing.
     */
    private boolean startPackage(CallbackContext callbackContext, String packageName) {
        PackageManager packageManager = cordova.getActivity().getPackageManager();
        Intent launchIntent = packageManager.getLaunchIntentForPackage(packageName);
        cordova.getActivity().startActivity(launchIntent);
        callbackContext.success(new JSONObject(new HashMap<String, Object>() {{
            put("success", true);
        }}));
        return true;
    }

    /**
     * Runs on the AsyncTask thread pool because getAdvertisingIdInfo blocks and must stay off the
     * main thread. The callback is answered from that worker thread.
     */
    private boolean getGAID(final CallbackContext ctx) {

        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    AdvertisingIdClient.Info adInfo = AdvertisingIdClient.getAdvertisingIdInfo(cordova.getActivity().getApplicationContext());
                    // If the user limits ad tracking, the id is withheld with available false. Any
                    // exception, for example missing Play services, gets that same reply.
                    if (!adInfo.isLimitAdTrackingEnabled()) {
                        ctx.success(new JSONObject(new HashMap<String, Object>() {{
                            put("gaid", adInfo.getId());
                            put("available", true);
                        }}));
                    } else {
                        ctx.success(new JSONObject(new HashMap<String, Object>() {{
                            put("gaid", "");
                            put("available", false);
                        }}));
                    }

                } catch (Exception e) {
                    ctx.success(new JSONObject(new HashMap<String, Object>() {{
                        put("gaid", "");
                        put("available", false);
                    }}));
                }
            }
        });

        return true;
    }

    /**
     * Replies with the number 1 for a debuggable build and 0 otherwise, rather than a JSON object.
     */
    private boolean getIsDebug(CallbackContext ctx) {
        ctx.success(isDebugBuild() ? 1 : 0);
        return false;
    }

    /**
     * Reads FLAG_DEBUGGABLE from this app's own ApplicationInfo. If the flags have that bit set,
     * the AND is nonzero and the result is true. A NameNotFoundException falls back to false.
     */
    private boolean isDebugBuild() {
        try {
            return 0 != (cordova.getActivity().getApplicationContext().getPackageManager()
                    .getPackageInfo(cordova.getActivity().getApplicationContext().getPackageName(), 0)
                    .applicationInfo.flags & ApplicationInfo.FLAG_DEBUGGABLE);
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * Network and SIM codes come from the telephony service, and the third from the current
     * locale's country. Any exception replaces all three with -- so both branches reply with the
     * same three keys.
     */
    private boolean getCountry(final CallbackContext ctx) {
        try {
            final TelephonyManager telephonyManager = (TelephonyManager) cordova.getActivity().getSystemService(Context.TELEPHONY_SERVICE);
            ctx.success(new JSONObject(new HashMap<String, Object>() {{
                put("networkCountry", telephonyManager.getNetworkCountryIso());
                put("simCountry", telephonyManager.getSimCountryIso());
                put("localeCountry", cordova.getActivity().getResources().getConfiguration().locale.getCountry());
            }}));
        } catch (Exception e) {
            ctx.success(new JSONObject(new HashMap<String, Object>() {{
                put("networkCountry", "--");
                put("simCountry", "--");
                put("localeCountry", "--");
            }}));
        }
        return true;
    }

    private boolean getVolume(final CallbackContext ctx) {
        try {
            AudioManager audioManager = (AudioManager) cordova.getActivity().getSystemService(Context.AUDIO_SERVICE);
            int maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
            // Integer arithmetic runs before Math.round. For example, level 7 of max 15 gives 700
            // / 15 = 46, a 0 to 100 percentage. A zero max throws ArithmeticException, which the
            // catch reports as volume 0.
            int volume = Math.round(audioManager.getStreamVolume(AudioManager.STREAM_MUSIC) * 100 / maxVolume);
            ctx.success(new JSONObject(new HashMap<String, Object>() {{
                put("volume", volume);
            }}));
        } catch (Exception e) {
            ctx.success(new JSONObject(new HashMap<String, Object>() {{
                put("volume", 0);
            }}));
        }
        return true;
    }

    /**
     * Creates and acquires a lock only when none is held. Otherwise it leaves the current lock
     * alone and returns ILLEGAL_ACCESS_EXCEPTION. If acquire throws, for example a
     * SecurityException without the wake-lock permission, the field is reset so a later call can
     * build a new lock.
     */
    private PluginResult acquire(int levelAndFlags) {
        PluginResult result;

        if (wakeLock == null) {
            wakeLock = powerManager
                    .newWakeLock(levelAndFlags, "PowerManagementPlugin");
            // onResume acquires it again at start too; one release must free it.
            wakeLock.setReferenceCounted(false);
            try {
                wakeLock.acquire();
                result = new PluginResult(PluginResult.Status.OK);
            } catch (Exception e) {
                wakeLock = null;
                result = new PluginResult(PluginResult.Status.ERROR,
                        "Can't acquire wake-lock - check your permissions!");
            }
        } else {
            result = new PluginResult(
                    PluginResult.Status.ILLEGAL_ACCESS_EXCEPTION,
                    "WakeLock already active - release first");
        }

        return result;
    }

    /**
     * Releases the current lock and nulls the field even when release throws, so the next acquire
     * creates a fresh lock. With no lock it returns ILLEGAL_ACCESS_EXCEPTION.
     */
    private PluginResult release() {
        PluginResult result;
        if (wakeLock != null) {
            try {
                wakeLock.release();
                result = new PluginResult(PluginResult.Status.OK, "OK");
            } catch (Exception e) {
                result = new PluginResult(
                        PluginResult.Status.ILLEGAL_ACCESS_EXCEPTION,
                        "WakeLock already released");
            }
            wakeLock = null;
        } else {
            result = new PluginResult(
                    PluginResult.Status.ILLEGAL_ACCESS_EXCEPTION,
                    "No WakeLock active - acquire first");
        }

        return result;
    }
    //endregion

    //region Overrides
    @Override
    public void onPause(boolean multitasking) {
        // The lock object is kept, not nulled, so onResume can retake the same lock. Meanwhile the
        // screen may turn off while the activity is paused.
        if (wakeLock != null) {
            wakeLock.release();
        }
        super.onPause(multitasking);
    }

    @Override
    public void onResume(boolean multitasking) {
        if (wakeLock != null) {
            wakeLock.acquire();
        }
        super.onResume(multitasking);
    }

    @Override
    public void onStop() {
        super.onStop();
        // Reads the micros float and precision int from the daily_revenue file. Absent keys give
        // 0.0 and 0.
        SharedPreferences dailyRevenueSharedPreference = cordova.getActivity().getSharedPreferences("daily_revenue", Context.MODE_PRIVATE);
        float micros = dailyRevenueSharedPreference.getFloat("micros", 0.0f);
        int precision = dailyRevenueSharedPreference.getInt("precision", 0);

        // A total within 0.0001 of zero counts as nothing to report, which also covers a file with
        // no entries.
        if (Math.abs(micros) < 0.0001f) return;

        // Without an app id the server could not attribute the post, so the stored total is kept
        // for a later stop.
        if (firebaseAppId.isEmpty()) {
            Log.d(TAG, "Firebase App ID is not set");
            return;
        }

        // The app instance id arrives asynchronously, and only its success path posts anything.
        // The HTTP call then runs on a new thread because OkHttp's execute blocks.
        FirebaseAnalytics.getInstance(cordova.getContext()).getAppInstanceId().addOnSuccessListener(pseudoUserId -> {
            new Thread(() -> {
                JSONObject json = new JSONObject();
                try {
                    json.put("pseudo_user_id", pseudoUserId);
                    json.put("firebase_app_id", firebaseAppId);
                    // micros goes out as value, still as the float read above, and precision is
                    // sent as stored.
                    json.put("value", micros);
                    json.put("precision", precision);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                OkHttpClient client = new OkHttpClient();
                RequestBody body = RequestBody.create(json.toString(), JSON);
                String url;
                // Either the static debugger switch or a debuggable build sends the post to the
                // development endpoint.
                if (isDebuggerEnabled || isDebugBuild()) {
                    url = REVENUE_DEVELOPMENT_URL;
                } else {
                    url = REVENUE_PRODUCTION_URL;
                }
                Log.e(TAG, "URL: " + url);
                Log.e(TAG, json.toString());
                Request request = new Request.Builder()
                        .url(url)
                        .post(body)
                        .build();
                try (Response response = client.newCall(request).execute()) {
                    int status = response.code();
                    // Any 2xx or 3xx code clears the whole daily_revenue file, so the next total
                    // starts from zero. Other codes and an IOException keep the stored values, so
                    // a later onStop sends them again.
                    if (status >= 200 && status < 400) {
                        Log.d(TAG, "Ad Revenue submission success");
                        dailyRevenueSharedPreference.edit().clear().apply();
                    } else {
                        Log.d(TAG, "Ad Revenue submission failed with response code: " + status);
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    Log.d(TAG, "Ad Revenue submission failed with exception: " + e.getMessage());
                }

            }).start();
        });
    }
    //endregion
    private boolean getLauncherTimestamp(CallbackContext callbackContext) {
            // Replies with the launcherTimestamp long from the launcher preferences file, or 0
            // when that key was never stored.
            final SharedPreferences preference = cordova.getActivity().getSharedPreferences("launcher", Context.MODE_PRIVATE);
            callbackContext.success(new JSONObject(new HashMap<String, Object>() {{
                put("timestamp", preference.getLong("launcherTimestamp", 0));
            }}));
            return true;
    }
}
