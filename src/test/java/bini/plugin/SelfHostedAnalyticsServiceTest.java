/*
 * Tests SelfHostedAnalyticsService under Robolectric by binding to it in-process and pointing it
 * at a MockWebServer collector. It watches both the collector's requests and the row count of the
 * service's SQLite events table. Each test binds through bind or bindTo, which records the
 * ServiceController so the @After step can destroy the instance before the collector shuts down.
 * Posts appear only once four mandatory properties are set, so tests hold them back to check
 * queueing and then set them to trigger a send. MockWebServer holds a request until a response is
 * enqueued, so enqueuing late lets a test act while a batch is in flight.
 */
package bini.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.os.Bundle;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class SelfHostedAnalyticsServiceTest {

    /**
     * The application context gives the database path for the queue and the preferences the
     * session test edits.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private final MockWebServer collector = new MockWebServer();
    private ServiceController<SelfHostedAnalyticsService> controller;

    @Before
    public void startCollector() throws Exception {
        collector.start();
    }

    @After
    public void stop() throws Exception {
        // Destroying first stops the service's sending before the collector goes away; every test
        // binds at least once, so controller is set here.
        controller.destroy();
        collector.shutdown();
    }

    /** Creates the service and binds to it as its caller does. */
    private SelfHostedAnalyticsService bind() {
        // create() runs onCreate; onBind with an empty Intent returns a MyBinder whose getService
        // gives the instance the test drives.
        controller = Robolectric.buildService(SelfHostedAnalyticsService.class).create();
        return ((SelfHostedAnalyticsService.MyBinder) controller.get().onBind(new Intent())).getService();
    }

    private SelfHostedAnalyticsService bindTo(long interval) {
        SelfHostedAnalyticsService service = bind();
        // The collector's /collect URL and the send interval go in together. Tests use 100 where
        // queued events should go out soon after sending is allowed. They use 600000 where only an
        // explicit trigger should cause a send, such as a pause, enabling, a full batch or setting
        // the last mandatory value.
        service.configure(collector.url("/collect").toString(), interval);
        return service;
    }

    /**
     * These are the four values nothingIsPostedUntilTheMandatoryPropertiesAreSet shows a post
     * waits for; the user id goes through setUserId and is reported as bini_id.
     */
    private static void setMandatoryProperties(SelfHostedAnalyticsService service) {
        service.setUserId("bini-1");
        service.setSystemProperty("user_pseudo_id", "pseudo-1");
        service.setSystemProperty("user_first_touch_timestamp", 1767225600000L);
        service.setSystemProperty("device_ip_address", "192.0.2.7");
    }

    /** Events in the queue; -1 while resetAnalyticsData replaces the database. */
    private long queued() {
        // Opening read-only on each poll and closing through try-with-resources keeps the test
        // from holding the database open while the service writes to it.
        try (SQLiteDatabase db = SQLiteDatabase.openDatabase(app.getDatabasePath("analytics.db").getPath(), null, SQLiteDatabase.OPEN_READONLY)) {
            return DatabaseUtils.queryNumEntries(db, "events");
        } catch (SQLiteException e) {
            // Returning -1 instead of failing lets await keep polling through the moment the file
            // is being replaced.
            return -1;
        }
    }

    private static void await(BooleanSupplier condition) throws InterruptedException {
        // Checks first, then sleeps 10 ms between checks, and fails once 10 seconds pass without
        // the condition holding.
        for (long end = System.currentTimeMillis() + 10000; !condition.getAsBoolean(); Thread.sleep(10)) {
            assertTrue("timed out", System.currentTimeMillis() < end);
        }
    }

    private JSONObject nextPost() throws Exception {
        // takeRequest returns null after 10 seconds without a request, which the next assertion
        // turns into a failure.
        RecordedRequest request = collector.takeRequest(10, TimeUnit.SECONDS);
        assertNotNull("nothing posted", request);
        // Every post is expected to carry Api-Version 1.
        assertEquals("1", request.getHeader("Api-Version"));
        return new JSONObject(request.getBody().readUtf8());
    }

    private static Bundle bundleOf(String key, String value) {
        Bundle bundle = new Bundle();
        bundle.putString(key, value);
        return bundle;
    }

    @Test
    public void eventsArePostedWithPropertiesAndResentAfterFailure() throws Exception {
        // Whatever sends first, the collector holds the request until a response is queued, so the
        // first post meets the 500 and the retry meets the 200.
        SelfHostedAnalyticsService service = bindTo(100);
        setMandatoryProperties(service);
        service.setUserProperty("favorite_animal", "cat");
        service.setDefaultEventParameters(bundleOf("build", "beta"));
        Bundle params = bundleOf("level", "farm");
        params.putLong("stars", 3);
        params.putBundle("reward", bundleOf("sticker", "cow"));
        service.logEvent("level_start", params);
        service.logEvent("level_start", params);
        // Waiting for both rows puts each in the table before any response is available.
        await(() -> queued() == 2);
        collector.enqueue(new MockResponse().setResponseCode(500));
        collector.enqueue(new MockResponse().setResponseCode(200));
        service.pause();

        JSONObject failed = nextPost();
        JSONObject payload = nextPost();
        // A 500 leaves the batch queued: the retry sends an identical events array, and the table
        // drains only after the 200.
        assertEquals(failed.getJSONArray("events").toString(), payload.getJSONArray("events").toString());
        await(() -> queued() == 0);

        JSONArray events = payload.getJSONArray("events");
        assertEquals(2, events.length());
        JSONObject first = events.getJSONObject(0);
        JSONObject second = events.getJSONObject(1);
        assertEquals("level_start", first.getString("event_name"));
        assertTrue(first.getString("event_date").matches("\\d{4}-\\d{2}-\\d{2}"));
        assertTrue(first.getLong("event_timestamp") > 0);
        // 36 characters is the length of a UUID in its standard hyphenated string form.
        assertEquals(36, first.getString("event_id").length());
        // Session 0 because no resume has happened yet; the session test shows that resume starts
        // session 1.
        assertEquals(0, first.getInt("session_number"));
        assertTrue(first.has("session_timestamp"));
        JSONObject eventParams = first.getJSONObject("event_params");
        assertEquals("farm", eventParams.getString("level"));
        assertEquals(3, eventParams.getLong("stars"));
        assertEquals("cow", eventParams.getJSONObject("reward").getString("sticker"));
        assertEquals("beta", eventParams.getString("build"));
        // The second of a name carries the time of the one before it
        assertTrue(!first.has("event_previous_timestamp") || !second.has("event_previous_timestamp"));
        // The array order is not assumed: whichever event has the field is the later one, and its
        // value must equal the other's event_timestamp.
        JSONObject later = second.has("event_previous_timestamp") ? second : first;
        JSONObject earlier = later == second ? first : second;
        assertEquals(earlier.getLong("event_timestamp"), later.getLong("event_previous_timestamp"));

        JSONArray userProperties = payload.getJSONArray("user_properties");
        // Only the one user property set by the test appears; the mandatory values travel as
        // top-level payload fields.
        assertEquals(1, userProperties.length());
        assertEquals("favorite_animal", userProperties.getJSONObject(0).getString("key"));
        assertEquals("cat", userProperties.getJSONObject(0).getString("value"));
        assertTrue(userProperties.getJSONObject(0).getLong("set_timestamp") > 0);

        assertEquals(app.getPackageName(), payload.getString("app_id"));
        assertEquals("1.0.0", payload.getString("app_version"));
        assertEquals("android", payload.getString("platform"));
        assertEquals("unknown", payload.getString("store"));
        assertEquals("phone", payload.getString("device_category"));
        assertEquals(36, payload.getString("user_install_id").length());
        assertTrue(payload.has("first_open_timestamp"));
        // bini_id carries the value given to setUserId.
        assertEquals("bini-1", payload.getString("bini_id"));
        assertEquals("192.0.2.7", payload.getString("device_ip_address"));
    }

    @Test
    public void nothingIsPostedUntilTheMandatoryPropertiesAreSet() throws Exception {
        SelfHostedAnalyticsService service = bindTo(100);
        // Three of the four mandatory values; device_ip_address is withheld.
        service.setUserId("bini-1");
        service.setSystemProperty("user_pseudo_id", "pseudo-1");
        service.setSystemProperty("user_first_touch_timestamp", 1767225600000L);
        service.logEvent("app_open", null);
        await(() -> queued() == 1);
        service.pause();
        // Even a pause does not send: after a second of silence the event is still queued.
        assertNull(collector.takeRequest(1, TimeUnit.SECONDS));
        assertEquals(1, queued());

        collector.enqueue(new MockResponse());
        // Setting the last mandatory value is enough to cause the post, with no further pause.
        service.setSystemProperty("device_ip_address", "192.0.2.7");
        assertEquals("app_open", nextPost().getJSONArray("events").getJSONObject(0).getString("event_name"));
    }

    @Test
    public void moreThan64QueuedEventsArePostedAtOnceInBatchesOf64() throws Exception {
        // With 600000 no timed send happens during the test, so the post that arrives is caused by
        // the queue passing 64 events.
        SelfHostedAnalyticsService service = bindTo(600000);
        setMandatoryProperties(service);
        for (int i = 0; i < 65; i++) {
            service.logEvent("tap", bundleOf("index", String.valueOf(i)));
        }
        // The first post carries exactly 64 of the 65 events; the collector holds it because no
        // response is queued yet.
        assertEquals(64, nextPost().getJSONArray("events").length());
        // While the batch is sent: the event left shares the time of the sent ones, as in one millisecond
        try (SQLiteDatabase db = SQLiteDatabase.openDatabase(app.getDatabasePath("analytics.db").getPath(), null, SQLiteDatabase.OPEN_READWRITE)) {
            // After the 200 the count must settle at 1: the 64 sent rows go and the 65th stays,
            // although every row now has the same timestamp.
            db.execSQL("UPDATE events SET event_timestamp = 1767225600000");
        }
        collector.enqueue(new MockResponse());
        await(() -> queued() == 1);
    }

    @Test
    public void disabledAnalyticsDropEventsAndSendNothingUntilEnabled() throws Exception {
        SelfHostedAnalyticsService service = bindTo(600000);
        setMandatoryProperties(service);
        service.logEvent("before_disable", null);
        await(() -> queued() == 1);
        // Only before_disable is posted after enabling again, so events logged while disabled
        // never reach the collector.
        service.setEnabled(false);
        service.logEvent("while_disabled", null);
        service.pause();
        // No post within a second even though the pause would otherwise flush.
        assertNull(collector.takeRequest(1, TimeUnit.SECONDS));

        collector.enqueue(new MockResponse());
        // Enabling again posts the stored event without another pause.
        service.setEnabled(true);
        JSONArray events = nextPost().getJSONArray("events");
        assertEquals(1, events.length());
        assertEquals("before_disable", events.getJSONObject(0).getString("event_name"));
    }

    @Test
    public void resetDiscardsTheQueuedEvents() throws Exception {
        // No mandatory properties are set, so nothing can be posted and the count changes only
        // through the reset.
        SelfHostedAnalyticsService service = bindTo(600000);
        service.logEvent("app_open", null);
        service.logEvent("level_start", null);
        await(() -> queued() == 2);
        service.resetAnalyticsData();
        // queued may read -1 while the database is replaced; await waits for the new empty table.
        await(() -> queued() == 0);
    }

    @Test
    public void sessionsChangeAfterFiveMinutesInTheBackgroundOrWithoutAPause() throws Exception {
        SelfHostedAnalyticsService service = bindTo(100);
        // Logged before any resume, so it stays in session 0.
        service.logEvent("s0", null);
        // The first resume starts session 1.
        service.resume();
        service.logEvent("s1", null);
        service.pause();
        // A pause followed at once by a resume stays in session 1.
        service.resume();
        service.logEvent("s1_again", null);
        service.pause();
        // Backdating the stored background time by 301000 ms, just past five minutes (300000 ms),
        // makes the next resume start session 2.
        app.getSharedPreferences("analytics_config", Context.MODE_PRIVATE).edit()
                .putLong("sh_last_background", System.currentTimeMillis() - 301000).commit();
        service.resume();
        service.logEvent("s2", null);
        await(() -> queued() == 4);

        collector.enqueue(new MockResponse());
        // The mandatory values are set only after all four events are queued, and setting them
        // triggers the post.
        setMandatoryProperties(service);
        JSONArray events = nextPost().getJSONArray("events");
        JSONObject sessions = new JSONObject();
        for (int i = 0; i < events.length(); i++) {
            sessions.put(events.getJSONObject(i).getString("event_name"), events.getJSONObject(i).getInt("session_number"));
        }
        assertEquals("{\"s0\":0,\"s1\":1,\"s1_again\":1,\"s2\":2}", sessions.toString());
    }

    @Test
    public void aNewInstanceKeepsWhatWasStored() throws Exception {
        // The first pause sends a post that the collector holds, since no response is queued until
        // after the install id is read.
        SelfHostedAnalyticsService first = bindTo(500);
        setMandatoryProperties(first);
        first.setUserProperty("favorite_animal", "cat");
        first.setUserProperty("pet", "pet");
        first.setDefaultEventParameters(bundleOf("build", "beta"));
        first.logEvent("app_open", null);
        first.pause();
        String installId = nextPost().getString("user_install_id");
        // A flush while the batch is sent; destroy must still stop the sending thread
        first.pause();
        collector.enqueue(new MockResponse());
        await(() -> queued() == 0);
        // Destroyed by hand before binding again; bind then replaces controller, so @After
        // destroys the second instance.
        controller.destroy();

        // A fresh instance over the same app storage.
        SelfHostedAnalyticsService second = bind();
        second.logEvent("app_open", null);
        await(() -> queued() == 1);
        second.pause();
        // The destroyed instance sends no more, and the user id is not kept
        assertNull(collector.takeRequest(1, TimeUnit.SECONDS));
        collector.enqueue(new MockResponse());
        // Setting only the user id is enough for the post, so the other three mandatory values
        // came back from storage.
        second.setUserId("bini-1");
        JSONObject payload = nextPost();
        // The install id, pseudo id, default event parameters and user properties with their
        // timestamps all survive the new instance.
        assertEquals(installId, payload.getString("user_install_id"));
        assertEquals("pseudo-1", payload.getString("user_pseudo_id"));
        assertEquals("beta", payload.getJSONArray("events").getJSONObject(0).getJSONObject("event_params").getString("build"));
        Set<String> properties = new HashSet<>();
        JSONArray userProperties = payload.getJSONArray("user_properties");
        for (int i = 0; i < userProperties.length(); i++) {
            JSONObject property = userProperties.getJSONObject(i);
            assertTrue(property.getLong("set_timestamp") > 0);
            properties.add(property.getString("key") + "=" + property.getString("value"));
        }
        // Comparing as sets ignores the order of the user properties.
        assertEquals(Set.of("favorite_animal=cat", "pet=pet"), properties);
    }
}
