/*
 * Stores app analytics events in a local SQLite table and posts them in batches as JSON to a
 * configurable HTTP endpoint. onCreate reloads config, system properties, user properties and
 * default event params from SharedPreferences, then opens the database. logEvent builds each event
 * and inserts it on a worker thread; more than 64 stored rows trigger a submit. foregroundTask
 * starts a thread running backgroundTask, which sends the oldest rows with properties merged in,
 * deletes them on success, sleeps, then calls foregroundTask again. databaseLock guards the
 * database handle and the isWorking flag, and pause/resume keep the session counter.
 */
package bini.plugin;

import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeSet;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Clients bind, take the instance through MyBinder and call its public methods directly on their
 * own thread.
 */
public class SelfHostedAnalyticsService extends Service {

    private static final String TAG = "SelfHosted";

    /**
     * Sent as the Api-Version header of every submit request.
     */
    private static final String API_VERSION = "1";
    private static final String SUBMIT_DEFAULT_URL = "https://collector.example/analytics";
    /**
     * 300000 ms is five minutes; it is also the sleep after a pass that succeeded or sent nothing.
     */
    private static final int SUBMIT_DEFAULT_INTERVAL = 300000;
    /**
     * A background gap longer than 300000 ms makes startNewSession count a new session.
     */
    private static final int SESSION_RESET_THRESHOLD = 300000;
    /**
     * Serves two purposes: logEvent triggers a submit once the table holds more than this many
     * rows, and it is the LIMIT of one batch.
     */
    private static final int SUBMIT_EVENTS_COUNT_THRESHOLD = 64;

    private static final MediaType JSON = MediaType.get("application/json; charset=utf-8");
    /**
     * Retry delays in ms, indexed by retryIntervalIndex. After a failure that uses the last entry,
     * the index wraps to 0, so the next failure waits 0 ms again.
     */
    private static final int[] SUBMIT_RETRY_INTERVALS = new int[]{0, 1000, 1000, 2000, 3000, 5000, 8000, 13000, 21000, 34000, 55000, 89000, 144000, 233000};

    private long submitInterval = SUBMIT_DEFAULT_INTERVAL;
    private String endpointURL = SUBMIT_DEFAULT_URL;
    /**
     * Index of the delay for the next failure; it is reset to 0 after any successful send.
     */
    private int retryIntervalIndex = 0;
    /**
     * Set by the submit thread inside databaseLock, but read without the lock in foregroundTask,
     * hence volatile.
     */
    private volatile boolean isWorking = false;
    /**
     * When true, logEvent drops events and backgroundTask returns without sending; the value is
     * persisted as "isPaused" in analytics_config.
     */
    private boolean isPaused = false;

    private SQLiteDatabase database;
    /**
     * Guards the database reference, which resetAnalyticsData closes and replaces, and the
     * test-and-set of isWorking at the start of backgroundTask.
     */
    private final Object databaseLock = new Object();

    private final OkHttpClient http = new OkHttpClient();
    /**
     * Thread of the current submit pass; foregroundTask replaces it and onDestroy interrupts it.
     */
    private Thread submitThread;

    /**
     * Maps each key to a map holding "key", "value" and "set_timestamp"; every request sends the
     * whole map as user_properties.
     */
    private ConcurrentHashMap<String, Object> userProperties = new ConcurrentHashMap<>();
    /**
     * Copied as top-level fields into every request; nothing is sent until bini_id,
     * user_pseudo_id, user_first_touch_timestamp and device_ip_address are all present.
     */
    private ConcurrentHashMap<String, Object> systemProperties = new ConcurrentHashMap<>();
    /**
     * Merged into event_params at send time, not at logging time, so a change also applies to
     * events already stored.
     */
    private ConcurrentHashMap<String, Object> defaultEventParams = new ConcurrentHashMap<>();

    private final IBinder localBinder = new MyBinder();

    /**
     * Incremented by startNewSession and stamped on every event; onCreate restores it from
     * "sh_session_number".
     */
    private int sessionNumber = 0;
    /**
     * Holds the construction time unless onCreate finds a stored "sh_session_timestamp".
     */
    private long sessionTimestamp = new Date().getTime();

    // Binder для общения с сервисом снаружи
    public class MyBinder extends Binder {
        public SelfHostedAnalyticsService getService() {
            return SelfHostedAnalyticsService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return localBinder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        return super.onUnbind(intent);
    }

    @Override
    public void onRebind(Intent intent) {
        super.onRebind(intent);
    }

    @Override
    public void onCreate() {
        // Values saved earlier by configure and setEnabled are reloaded here, so they survive a
        // restart of the service.
        SharedPreferences prefs = getApplicationContext().getSharedPreferences("analytics_config", MODE_PRIVATE);
        endpointURL = prefs.getString("endpoint", SUBMIT_DEFAULT_URL);
        submitInterval = prefs.getLong("interval", SUBMIT_DEFAULT_INTERVAL);
        isPaused = prefs.getBoolean("isPaused", false);

        // Create basic and time-dependent properties
        try {
            // Static app and device fields are rewritten on every create, so a new app version or
            // device language is picked up. If getPackageInfo throws, the catch below skips the
            // whole block, including the commit and the session restore.
            SharedPreferences.Editor propertiesEditor = getApplicationContext()
                    .getSharedPreferences("analytics_system_properties", MODE_PRIVATE)
                    .edit()
                    .putString("app_id", getApplicationContext().getPackageName())
                    .putString("app_version", getApplicationContext().getPackageManager().getPackageInfo(getApplicationContext().getPackageName(), 0).versionName)
                    .putString("platform", "android")
                    .putString("store", getInstallationSource())
                    .putString("platform_system_version", Build.VERSION.RELEASE)
                    .putString("device_category", isTablet() ? "tablet" : "phone")
                    .putString("device_mobile_brand_name", Build.MANUFACTURER)
                    .putString("device_mobile_os_hardware_model", Build.MODEL)
                    .putString("device_language", getApplicationContext().getResources().getConfiguration().locale.getLanguage());

            // The check reads the stored file, not the pending editor, so the install id is
            // generated once and then kept across launches.
            if (!getApplicationContext()
                    .getSharedPreferences("analytics_system_properties", MODE_PRIVATE)
                    .contains("user_install_id")
            ) {
                propertiesEditor.putString("user_install_id", UUID.randomUUID().toString());
            }

            if (!getApplicationContext()
                    .getSharedPreferences("analytics_system_properties", MODE_PRIVATE)
                    .contains("first_open_timestamp")
            ) {
                propertiesEditor.putLong("first_open_timestamp", System.currentTimeMillis());
            }

            // Session state is restored inside the same try block, so an exception earlier in the
            // block leaves the field defaults in place.
            if (prefs.contains("sh_session_number")) {
                sessionNumber = prefs.getInt("sh_session_number", 0);
            }

            if (prefs.contains("sh_session_timestamp")) {
                sessionTimestamp = prefs.getLong("sh_session_timestamp", 0);
            }

            // commit writes synchronously, so the values are stored before the next block reads
            // the same file back with getAll.
            propertiesEditor.commit();
        } catch (Exception e) {
            Log.e(TAG, "Prefs creation failed");
            e.printStackTrace();
        }

        // Parse existing properties
        try {
            // Loads every stored system property, including those saved earlier through
            // setSystemProperty, into memory.
            Map<String, ?> systemPropertiesPrefs = getApplicationContext()
                    .getSharedPreferences("analytics_system_properties", MODE_PRIVATE)
                    .getAll();
            for (String key : systemPropertiesPrefs.keySet()) {
                systemProperties.put(key, systemPropertiesPrefs.get(key));
            }

            SharedPreferences userPropertiesPrefs = getApplicationContext()
                    .getSharedPreferences("analytics_user_properties", MODE_PRIVATE);
            for (String key : userPropertiesPrefs.getAll().keySet()) {
                // A set keeps no order: each element starts with its position (0 key, 1 value,
                // 2 timestamp), so sorting the set restores them.
                String[] property = new TreeSet<>(userPropertiesPrefs.getStringSet(key, new HashSet<>())).toArray(new String[0]);
                // substring(1) strips the position prefix. For example, {"0level", "1five",
                // "2123"} gives key "level", value "five" and timestamp 123. A set with fewer than
                // three entries throws here, and the catch below then skips the remaining user
                // properties and all default params.
                userProperties.put(key, new HashMap<String, Object>() {{
                    put("key", property[0].substring(1));
                    put("value", property[1].substring(1));
                    put("set_timestamp", Long.parseLong(property[2].substring(1)));
                }});
            }

            Map<String, ?> defaultEventParamsPrefs = getApplicationContext()
                    .getSharedPreferences("analytics_default_event_params", MODE_PRIVATE)
                    .getAll();
            for (String key : defaultEventParamsPrefs.keySet()) {
                defaultEventParams.put(key, defaultEventParamsPrefs.get(key));
            }
        } catch (Exception e) {
            Log.e(TAG, "Prefs creation failed");
            e.printStackTrace();
        }

        // Open database
        try {
            // If opening fails, database stays null; logEvent then drops events and backgroundTask
            // returns at once.
            database = SQLiteDatabase.openOrCreateDatabase(
                    getDatabasePath("analytics.db").getPath(),
                    null
            );
            // The table has no primary key, so rows are addressed through SQLite's implicit rowid.
            database.execSQL("CREATE TABLE IF NOT EXISTS events (event_timestamp INTEGER, event_name TEXT, data TEXT)");
            Log.i(TAG, "Database created: analytics");
        } catch (Exception e) {
            Log.e(TAG, "Database creation failed");
            e.printStackTrace();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // A submit thread interrupted during its sleep returns instead of scheduling another pass,
        // which ends the chain.
        if (submitThread != null) {
            submitThread.interrupt();
            submitThread = null;
        }
    }

    // Конфигурация сервиса
    public void configure(String url, long interval) {
        // backgroundTask reads both fields on each pass, so a new endpoint or interval applies
        // from the next pass.
        endpointURL = url;
        submitInterval = (int) interval;
        getApplicationContext().getSharedPreferences("analytics_config", MODE_PRIVATE).edit()
                .putString("endpoint", url)
                .putLong("interval", interval)
                .apply();
    }

    // Логгируем новое событие
    public void logEvent(String name, Bundle params) {
        // Events logged while paused are discarded, not queued.
        if (isPaused) {
            return;
        }

        try {
            // Keeps the last time of each event name. On the first occurrence of a name the stored
            // value is 0, so event_previous_timestamp is omitted.
            SharedPreferences prefs = getApplicationContext().getSharedPreferences("analytics_previous_timestamp", MODE_PRIVATE);
            Date eventDate = new Date();
            long previousTimestamp = prefs.getLong(name, 0);
            prefs.edit().putLong(name, eventDate.getTime()).apply();

            JSONObject event = new JSONObject();
            event.put("event_name", name);
            // Formatted with the device's default time zone and locale.
            event.put("event_date", new SimpleDateFormat("yyyy-MM-dd").format(eventDate));
            event.put("event_timestamp", eventDate.getTime());
            event.put("event_id", UUID.randomUUID());
            // Only the caller's params are stored here; default params are added when the batch is
            // sent.
            event.put("event_params", SelfHostedAnalytics.parse(params));
            event.put("session_number", sessionNumber);
            event.put("session_timestamp", sessionTimestamp);
            if (previousTimestamp > 0) {
                event.put("event_previous_timestamp", previousTimestamp);
            }

            // Each event is inserted on its own new thread, so concurrent inserts may land in any
            // order; batches are read back sorted by event_timestamp.
            new Thread(() -> {
                try {
                    synchronized (databaseLock) {
                        // database is null after a failed open or while resetAnalyticsData is
                        // swapping it; the event is then lost.
                        if (database == null) {
                            return;
                        }
                        database.execSQL("INSERT INTO events VALUES (?, ?, ?)", new Object[]{eventDate.getTime(), name, event.toString()});
                        long eventsCount = DatabaseUtils.queryNumEntries(database, "events");
                        // With the threshold at 64, the insert that brings the table to 65 rows
                        // triggers a submit. The new thread blocks on databaseLock until this
                        // insert thread releases it.
                        if (eventsCount > SUBMIT_EVENTS_COUNT_THRESHOLD) {
                            foregroundTask();
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }).start();
        } catch (JSONException e) {
            // Only errors from building the JSON are caught here; database errors are caught
            // inside the insert thread.
            Log.e(TAG, "Count parse event");
            e.printStackTrace();
        }
    }

    // Устанавливаем ID пользователя
    public void setUserId(String id) {
        // Unlike setSystemProperty, this is not persisted, so the id must be set again after the
        // service is recreated before anything can be sent.
        systemProperties.put("bini_id", id);
    }

    // Устанавливаем user property
    public void setUserProperty(String key, String value) {
        // An unchanged value returns early, so set_timestamp keeps the time of the first set and
        // nothing is rewritten.
        if (userProperties.containsKey(key)) {
            Map<String, Object> userProperty = (Map<String, Object>) userProperties.get(key);
            if (userProperty != null && Objects.equals(userProperty.get("value"), value)) {
                return;
            }
        }

        userProperties.put(
                key,
                new HashMap<String, Object>() {{
                    put("key", key);
                    put("value", value);
                    put("set_timestamp", System.currentTimeMillis());
                }}
        );

        // Persisted as a string set so onCreate can rebuild the entry; the position prefix keeps
        // the order that the set loses.
        getApplicationContext().getSharedPreferences("analytics_user_properties", MODE_PRIVATE).edit()
                .putStringSet(
                        key,
                        new HashSet<>(Arrays.asList(
                                "0" + key,
                                "1" + value,
                                "2" + System.currentTimeMillis()
                        ))
                )
                .apply();
    }

    // Устанавливаем system property
    public void setSystemProperty(String key, Object value) {
        // The value goes into memory whatever its type; only String, Integer, Long, Float and
        // Boolean are also written to prefs, so other types are gone after a restart.
        systemProperties.put(key, value);

        SharedPreferences.Editor editor = getApplicationContext().getSharedPreferences("analytics_system_properties", MODE_PRIVATE).edit();
        if (value instanceof String) {
            editor.putString(key, (String) value);
        } else if (value instanceof Integer) {
            editor.putInt(key, (Integer) value);
        } else if (value instanceof Long) {
            editor.putLong(key, (Long) value);
        } else if (value instanceof Float) {
            editor.putFloat(key, (Float) value);
        } else if (value instanceof Boolean) {
            editor.putBoolean(key, (Boolean) value);
        }
        editor.apply();
    }

    // Сбрасываем все данные аналитики
    public void resetAnalyticsData() {
        // Only stored events are cleared; all properties and preferences are kept. Holding
        // databaseLock keeps inserts and batch reads from seeing the closed handle.
        new Thread(() -> {
            synchronized (databaseLock) {
                try {
                    if (database != null) {
                        database.close();
                        database = null;
                    }

                    String path = getDatabasePath("analytics.db").getPath();
                    getApplicationContext().deleteDatabase("analytics.db");
                    // The path is taken before deleteDatabase, and the table is recreated empty.
                    database = SQLiteDatabase.openOrCreateDatabase(path, null);
                    database.execSQL("CREATE TABLE IF NOT EXISTS events (event_timestamp INTEGER, event_name TEXT, data TEXT)");
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    // Вкл-выкл аналитику
    public void setEnabled(boolean enable) {
        // Persisted so the pause survives a restart. Enabling also starts a submit pass at once to
        // send what is already stored.
        isPaused = !enable;
        getApplicationContext().getSharedPreferences("analytics_config", MODE_PRIVATE).edit()
                .putBoolean("isPaused", isPaused)
                .apply();
        if (enable) {
            foregroundTask();
        }
    }

    // Устанавливаем дефолтные параметры всех эвентов
    public void setDefaultEventParameters(Bundle params) {
        SharedPreferences.Editor prefs = getApplicationContext().getSharedPreferences("analytics_default_event_params", MODE_PRIVATE).edit();
        // Both the stored and the in-memory params are cleared first, so the call replaces the
        // whole set and keys missing from params are dropped.
        prefs.clear();
        defaultEventParams.clear();

        for (String key : params.keySet()) {
            // Bundle.get returns the value untyped; types outside the five handled below live only
            // in memory until the service is recreated.
            Object value = params.get(key);

            defaultEventParams.put(key, value);

            // Записываем в prefs
            if (value instanceof String) {
                prefs.putString(key, (String) value);
            } else if (value instanceof Integer) {
                prefs.putInt(key, (Integer) value);
            } else if (value instanceof Long) {
                prefs.putLong(key, (Long) value);
            } else if (value instanceof Float) {
                prefs.putFloat(key, (Float) value);
            } else if (value instanceof Boolean) {
                prefs.putBoolean(key, (Boolean) value);
            }
        }

        prefs.apply();
    }

    // Вызываем при паузе приложения
    public void pause() {
        // Stored events are flushed before the app goes to the background, then the time is
        // recorded for startNewSession.
        foregroundTask();
        getApplicationContext().getSharedPreferences("analytics_config", MODE_PRIVATE).edit()
                .putLong("sh_last_background", System.currentTimeMillis())
                .apply();
    }

    // Вызываем при резюме приложения
    public void resume() {
        // Decides on resume whether the time spent away counts as a new session.
        startNewSession();
    }

    private void startNewSession() {
        SharedPreferences prefs = getApplicationContext().getSharedPreferences("analytics_config", MODE_PRIVATE);
        if (prefs.contains("sh_last_background")) {
            // Если приложение было в фоне недолго (<5 минут), сессия не считается новой
            long currentMillis = System.currentTimeMillis();
            long backgroundMillis = prefs.getLong("sh_last_background", 0);
            long diffMillis = currentMillis - backgroundMillis;
            // For example, an app back 360000 ms after the mark gives 360000 > 300000, so the
            // counter goes up; after 240000 ms the session continues.
            if (diffMillis > SESSION_RESET_THRESHOLD) {
                sessionNumber++;
                sessionTimestamp = System.currentTimeMillis();
            }
        } else {
            // Нет отметки ухода в фон - начинаем новую сессию
            sessionNumber++;
            // A resume with no pause mark, such as the first one after install or two resumes in a
            // row, always counts as a new session.
            sessionTimestamp = System.currentTimeMillis();
        }

        // Both values are persisted for onCreate. The mark is removed so that only a pause
        // followed by a resume is measured as a background gap.
        prefs.edit().putInt("sh_session_number", sessionNumber).apply();
        prefs.edit().putLong("sh_session_timestamp", sessionTimestamp).apply();
        prefs.edit().remove("sh_last_background").apply();
    }

    /**
     * Each call replaces submitThread. An idle thread is interrupted first. While a thread is
     * mid-send the call does nothing, so that thread stays submitThread and onDestroy still stops
     * it.
     */
    private void foregroundTask() {
        if (isWorking) {
            return;
        }
        if (submitThread != null) {
            submitThread.interrupt();
        }
        // No thread loops: each pass sleeps and then calls foregroundTask, which starts the next
        // pass on a new thread.
        submitThread = new Thread(backgroundTask);
        submitThread.start();
    }

    /**
     * Runs one submit pass: it reads a batch, sends it if the required properties are set, then
     * waits before the next pass.
     */
    private final Runnable backgroundTask = new Runnable() {
        @Override
        public void run() {
            synchronized (databaseLock) {
                // The check and the set share one lock, so only one pass sends at a time. When
                // paused or without a database, the pass returns without rescheduling, and nothing
                // runs until logEvent, setEnabled or pause calls foregroundTask again.
                if (isWorking || isPaused || database == null) {
                    return;
                }
                isWorking = true;
            }

            // Read at the start of the pass; a failed send replaces it with a retry delay.
            long sleepInterval = submitInterval;

            List<String> events = new ArrayList<>();
            List<Long> rowIds = new ArrayList<>();
            synchronized (databaseLock) {
                // Oldest 64 first; their row ids name the rows that the delete after success removes.
                Cursor result = database.rawQuery(
                        "SELECT *, rowid FROM events ORDER BY event_timestamp ASC LIMIT " + SUBMIT_EVENTS_COUNT_THRESHOLD,
                        null
                );
                // Column indexes follow the table order: 0 event_timestamp, 1 event_name, 2 data,
                // 3 rowid.
                if (result.getCount() > 0) {
                    while (result.moveToNext()) {
                        events.add(result.getString(2));
                        rowIds.add(result.getLong(3));
                    }
                }
                result.close();
            }

            // If any of these is missing, the rows stay stored and the pass just sleeps for
            // submitInterval.
            boolean mandatoryPropertiesSet = systemProperties.containsKey("bini_id") &&
                    systemProperties.containsKey("user_pseudo_id") &&
                    systemProperties.containsKey("user_first_touch_timestamp") &&
                    systemProperties.containsKey("device_ip_address");

            if (mandatoryPropertiesSet && events.size() > 0) {
                JSONObject json = new JSONObject();
                JSONArray eventsArray = new JSONArray();
                for (String event : events) {
                    try {
                        JSONObject eventObject = new JSONObject(event);
                        for (String key : defaultEventParams.keySet()) {
                            // A default param overwrites an event param of the same name.
                            eventObject.getJSONObject("event_params").put(key, defaultEventParams.get(key));
                        }
                        eventsArray.put(eventObject);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                try {
                    json.put("events", eventsArray);
                    json.put("user_properties", SelfHostedAnalytics.toJSONArray(SelfHostedAnalytics.parse(userProperties)));
                    for (String key : systemProperties.keySet()) {
                        // Each system property becomes a top-level field next to "events" and
                        // "user_properties".
                        json.put(key, systemProperties.get(key));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                RequestBody body = RequestBody.create(JSON, json.toString());
                Request request = new Request.Builder()
                        .url(endpointURL)
                        .post(body)
                        .addHeader("Api-Version", API_VERSION)
                        .build();

                // Stays 0 when the call throws IOException, and 0 takes the retry branch below.
                int statusCode = 0;
                Log.w(TAG, "[Analytics] Send to server...");
                try (Response response = http.newCall(request).execute()) {
                    statusCode = response.code();
                } catch (IOException e) {
                    e.printStackTrace();
                }

                // Any 2xx or 3xx status counts as delivered.
                if (statusCode >= 200 && statusCode < 400) {
                    // Тут сбрасываем интервал повторной отправки
                    retryIntervalIndex = 0;
                    Log.w(TAG, "[Analytics] Send to server success");
                    // Удаляем отправленные (успешно) события
                    synchronized (databaseLock) {
                        try {
                            if (database != null) {
                                // Removes the rows sent, and not the others logged in the same
                                // millisecond.
                                database.execSQL(
                                        "DELETE FROM events WHERE rowid IN (" + TextUtils.join(", ", Collections.nCopies(rowIds.size(), "?")) + ")",
                                        rowIds.toArray()
                                );
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    Log.w(TAG, "[Analytics] Delete from database success");
                } else {
                    // Не удалось отправить, пробуем позже через заданный интервал
                    Log.w(TAG, "[Analytics] Send to server failed, retry in " + SUBMIT_RETRY_INTERVALS[retryIntervalIndex] + "ms");
                    // For example, three failures in a row wait 0, 1000 and 1000 ms. After the
                    // 14th failure, which waits 233000 ms, the index wraps back to 0.
                    int currentIndex = retryIntervalIndex++;
                    if (retryIntervalIndex == SUBMIT_RETRY_INTERVALS.length) {
                        retryIntervalIndex = 0;
                    }
                    sleepInterval = SUBMIT_RETRY_INTERVALS[currentIndex];
                }
            }

            // Cleared before sleeping, so a foregroundTask call during the sleep interrupts this
            // thread and starts a fresh pass at once.
            isWorking = false;

            try {
                Thread.sleep(sleepInterval);
            } catch (InterruptedException e) {
                e.printStackTrace();
                // foregroundTask has started a thread in its place, or onDestroy stops the loop.
                return;
            }
            // Starts the next pass on a new thread, which replaces submitThread.
            foregroundTask();
        }
    };

    private boolean isTablet() {
        try {
            DisplayMetrics metrics = getApplicationContext().getResources().getDisplayMetrics();
            // For example, 1080x1920 pixels at 420 dpi gives 2.57 by 4.57 inches, a 5.24-inch
            // diagonal, which is under 6, so "phone".
            float widthInches = metrics.widthPixels / metrics.xdpi;
            float heightInches = metrics.heightPixels / metrics.ydpi;
            return Math.sqrt(Math.pow(widthInches, 2) + Math.pow(heightInches, 2)) >= 6.0;
        } catch (Throwable t) {
            Log.e(TAG, "Failed to compute screen size", t);
            return false;
        }
    }

    private String getInstallationSource() {
        // Result is the installer package name if there is one, otherwise "system" for a system
        // app, otherwise "unknown".
        String source = "unknown";

        try {
            PackageManager packageManager = getApplicationContext().getPackageManager();
            ApplicationInfo applicationInfo = packageManager.getApplicationInfo(getApplicationContext().getPackageName(), 0);
            String installerPackageName = packageManager.getInstallerPackageName(getApplicationContext().getPackageName());

            if (installerPackageName != null) {
                source = installerPackageName;
            } else if ((applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0) {
                source = "system";
            }
        } catch (PackageManager.NameNotFoundException ignored) {
        }

        return source;
    }
}
