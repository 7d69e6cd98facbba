/*
 * Checks the events the SDK builds and sends, and the session payload it posts. Events are sent
 * through AnalyticsEvents, EventsKt or the event tracker, then read back from what the backend
 * received, so each check covers building, queueing and delivery together. A client whose
 * interceptor fails the events path shows which events a failed batch keeps. The payload test
 * seeds stored attribution data and device memory before the start, then compares the first start
 * with a second start on the same app data.
 */
package pellevan.saykit.ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.Context;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import okhttp3.OkHttpClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import pellevan.backend.BackendStandIn;
import pellevan.saykit.Host;
import pellevan.saykit.SayKit;

/** J4 events built, queued and sent to the backend stand-in; J5 the session payload. */
@RunWith(RobolectricTestRunner.class)
public class EventsTest extends CoreTest {
    /**
     * Gives every optional argument a value that can be seen in the output (params 7 to 10,
     * strings a, b, c), so the flags mask shows which ones it resets.
     */
    private static void send(EventSender to, String name, boolean technical, int flags) {
        AnalyticsEvents.sendEvent(to, name, technical, true, "g", "m", 7, 8, 9, 10, "a", "b", "c", flags);
    }

    /**
     * The plain form: no flags, with every optional argument empty or zero.
     */
    private static void send(EventSender to, String name, boolean technical) {
        AnalyticsEvents.sendEvent(to, name, technical, false, null, null, 0, 0, 0, 0, null, null, null, 0);
    }

    @Test
    public void anEventCarriesTheDeviceTheStoredStateAndTheVersionSegment() {
        // Stored before the start, so the analytic level 4 is read at start and comes back as the
        // event's level field.
        host.app.getSharedPreferences("saykit_prefs", Context.MODE_PRIVATE).edit().putInt("SAYKIT_ANALYTIC_LEVEL", 4).commit();
        SayKitContainer sdk = host.startAndLoad();
        sdk.analyticsState.setCurrencyHard(5);
        sdk.analyticsState.setCurrencySoft(42);
        // param1 is -5 but is expected to arrive as "0", while param2 12 is kept as it was.
        AnalyticsEvents.sendEvent(sdk.eventSender, "level_up", true, false, null, null, -5, 12, 0, 0, null, null, null, 0);
        JsonObject e = event("level_up");
        assertEquals(List.of(sdk.deviceIdProvider.id, sdk.deviceInfoProvider.name, sdk.deviceInfoProvider.os, "", "2",
                sdk.analyticsState.getSessionId(), "1.4.3", "0", "12", "", "5", "42", "4", "0", "1"), texts(e, "device_id",
                "device_name", "device_os", "idfa", "saykit", "session", "version", "param1", "param2", "extra", "hcurrency",
                "scurrency", "level", "ptime", "sequence"));
        // Local time in the yyyy-MM-dd HH:mm:ss shape, without a zone or milliseconds.
        assertTrue(text(e, "time").matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d"));
        // Neither field is sent until a player id or an experiment device id has been stored.
        assertFalse(e.has("player_id") || e.has("edid"));

        sdk.playerIdHolder.setPlayerId("p1");
        sdk.analyticsState.setExperimentDeviceId("e1");
        // With the override segment set to 0 the version loses its third part, so 1.4.3 becomes
        // 1.4.
        sdk.overrideConfig.config.setOverrideAnalyticSegment(0);
        AnalyticsEvents.sendEvent(sdk.eventSender, "level_up", true, false, null, null, 1, 0, 0, 0, null, null, null, 0);
        // The second level_up gets sequence 2 and now carries the stored player id and edid.
        assertEquals(List.of("1.4", "p1", "e1", "2"), texts(events("level_up", 2).get(1), "version", "player_id", "edid", "sequence"));
    }

    @Test
    public void flagMasksResetTheirArgumentsAndEveryFormEndsInTheOneBuilder() {
        SayKitContainer sdk = host.start();
        // Both masks keep only param1 (7). Only the second mask keeps the extra "a".
        send(sdk.eventSender, "f", true, 4062);
        send(sdk.eventSender, "f", true, 3550);
        // This mask drops param2 and one of the three strings, so 1034 and "ac" remain.
        AnalyticsEvents.sendTimedEvent(sdk.eventSender, "f", 1, 2, 3, 4, "a", "b", "c", 0x40 | 0x400);
        EventsKt.sendEvent(sdk.eventSender, "f", "msg", null, "x");
        sdk.eventTracker.track("f", 1, 2, 3, 4, null, null, "s3", "msg", "details");
        List<JsonObject> f = events("f", 5);
        List<String> seen = new ArrayList<>();
        for (JsonObject e : f) {
            // Builds one string per event from the sequence, the four params and the three text
            // fields, in send order.
            seen.add(e.get("sequence") + ":" + param(e, 1) + param(e, 2) + param(e, 3) + param(e, 4)
                    + text(e, "extra") + text(e, "extra2") + text(e, "tag"));
        }
        assertEquals(List.of("1:7000", "2:7000a", "3:1034ac", "4:0000msgx", "5:1234msgdetailss3"), seen);
        // gid stands for the session: reset, it falls back to the current one.
        assertEquals(sdk.analyticsState.getSessionId(), text(f.get(0), "session"));
    }

    @Test
    public void technicalEventsGoAtOnceOthersInBatchesAndImportantNamesSurviveAFailedSend() {
        AtomicBoolean offline = new AtomicBoolean(true);
        AtomicInteger failed = new AtomicInteger();
        // While offline is set, every POST to /live/events fails with an IOException and is
        // counted; all other paths reach the backend.
        OkHttpClient client = host.backend.client().newBuilder().addInterceptor(chain -> {
            if (offline.get() && chain.request().url().encodedPath().equals("/live/events")) {
                failed.incrementAndGet();
                throw new IOException("offline");
            }
            return chain.proceed(chain.request());
        }).build();
        // The SDK is restarted with this client so that its event sends go through the
        // interceptor.
        host.sdk = SayKit.start(host.app, client);
        EventSender to = host.sdk.eventSender;
        send(to, "level_start", false);
        send(to, "app_update", false);
        // The technical sk_ping sends the queue at once, and that send fails while offline.
        send(to, "sk_ping", true);
        // Waits for the failed send before going online; otherwise the first three events could be
        // delivered.
        Host.waitFor(() -> failed.get() > 0);
        offline.set(false);
        send(to, "level_end", false);
        // Being technical, sk_pong sends the queue at once, so its arrival means the last batch
        // has been received.
        send(to, "sk_pong", true);
        Host.waitFor(() -> !events("sk_pong").isEmpty());
        List<String> batch = new ArrayList<>();
        for (BackendStandIn.Request request : host.backend.requests()) {
            if (request.path.equals("/live/events")) {
                // Each /live/events request replaces the list, so only the last batch is left.
                batch.clear();
                for (var e : JsonParser.parseString(request.bodyText()).getAsJsonArray()) batch.add(text(e.getAsJsonObject(), "event"));
            }
        }
        // The last batch: what the failed send kept, then what was queued since, up to the technical event.
        batch.retainAll(List.of("level_start", "app_update", "sk_ping", "level_end", "sk_pong"));
        // app_update is the only one that survives the failure. The technical sk_ping is lost with
        // level_start, so being technical does not make an event survive.
        assertEquals(List.of("app_update", "level_end", "sk_pong"), batch);
        assertTrue(events("level_start").isEmpty() && events("sk_ping").isEmpty());
    }

    @Test
    public void theSessionPayloadSendsTheReferrerOnlyOnTheFirstStart() {
        host.app.getSharedPreferences("saykit", Context.MODE_PRIVATE).edit().putString("attribution_data", "utm_source=ads").commit();
        ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
        // 4_294_967_296 bytes is 2^32, which is 4096 MiB (divided by 1_048_576); the payload is
        // expected to report memory as "4096".
        memory.totalMem = 4_294_967_296L;
        shadowOf((ActivityManager) host.app.getSystemService(Context.ACTIVITY_SERVICE)).setMemoryInfo(memory);
        SayKitContainer sdk = host.startAndLoad();
        JsonObject sent = JsonParser.parseString(host.backend.requests().stream()
                .filter(r -> r.path.equals("/live/attribution")).findFirst().get().bodyText()).getAsJsonObject();
        assertEquals("utm_source=ads", text(sent, "install_referrer"));
        // Stored once the referrer has been sent; the second start below checks it and leaves
        // install_referrer out.
        assertEquals(1, Prefs.INSTANCE.getInt("SAYKIT_INSTALL_REFERRER_SENT"));
        // Set after the attribution request has gone, so the payload carries edid e1 but the sent
        // request has no edid.
        sdk.analyticsState.setExperimentDeviceId("e1");
        JsonObject p = JsonParser.parseString(sdk.sessionPayloadBuilder.buildPayload(2)).getAsJsonObject();
        assertEquals(List.of(sdk.deviceIdProvider.id, "true", "0", "4096", "2", "2", "1.4", "e1", "en", sdk.analyticsState.getSessionId()),
                texts(p, "device_id", "first_start", "graphics_memory", "memory", "saykit", "v", "version", "edid", "lng", "session_id"));
        assertTrue(p.has("client_time") && p.has("hash") && p.has("idfa") && p.has("ptime"));
        assertFalse(sent.has("edid"));

        // A second start on the same app data: first_start is false and the referrer is not sent
        // again.
        p = JsonParser.parseString(host.start().sessionPayloadBuilder.buildPayload(1)).getAsJsonObject();
        assertEquals("false", text(p, "first_start"));
        assertFalse(p.has("install_referrer"));
    }
}
