/*
 * Checks the player and analytics state and the playing time that SayKit stores, by starting the
 * SDK, changing the values and starting again on the same app data. Hard and soft currencies are
 * also copied as ints into the older saykit_analytics preferences. These tests check how that copy
 * is clamped and that the state falls back to it. The playing-time test drives the system clock
 * and an activity's lifecycle to show which time counts and what survives a restart.
 */
package pellevan.saykit.ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.SystemClock;

import com.google.gson.JsonParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import pellevan.saykit.Host;

/** J2 stored player and analytics state, J3 playing time: through the start, and again on the same app data. */
@RunWith(RobolectricTestRunner.class)
public class StoredStateTest extends CoreTest {
    /**
     * The older int store that the currencies are copied into and fall back to.
     */
    private SharedPreferences legacy() {
        return host.app.getSharedPreferences("saykit_analytics", Context.MODE_PRIVATE);
    }

    @Test
    public void aRestartOnTheSameAppDataKeepsTheStoredState() {
        StoredAnalyticsState state = host.start().analyticsState;
        assertEquals(1, state.getStartCount());
        assertTrue(state.firstStart);
        // 5_000_000_000 is above Integer.MAX_VALUE, so it can only be kept in full outside the int
        // copy.
        state.setCurrencyHard(5_000_000_000L);
        state.setCurrencySoft(42);
        state.setSessionId("s-1");
        host.sdk.sessionStore.setLastSession("s-1");
        // A blank last time is expected to come back as null after the restart.
        host.sdk.sessionStore.setLastTime("  ");
        String installId = state.getInstallId();

        SayKitContainer sdk = host.start();
        state = sdk.analyticsState;
        assertEquals(2, state.getStartCount());
        assertFalse(state.firstStart);
        assertEquals(5_000_000_000L, state.getCurrencyHard());
        // The int copy is clamped to Integer.MAX_VALUE, while the state above still returns the
        // full long.
        assertEquals(Integer.MAX_VALUE, legacy().getInt("SAYKIT_ANALYTIC_HCURRENCY", 0));
        assertEquals(42, state.getCurrencySoft());
        assertEquals("s-1", sdk.sessionStore.lastSession);
        assertNull(sdk.sessionStore.lastTime);
        assertEquals(installId, state.getInstallId());
    }

    @Test
    public void currenciesClampTheLegacyCopyAndFallBackToIt() {
        // Only the old copy holds a hard currency, so the state falls back to 77.
        legacy().edit().putInt("SAYKIT_ANALYTIC_HCURRENCY", 77).commit();
        StoredAnalyticsState state = host.start().analyticsState;
        assertEquals(77, state.getCurrencyHard());
        // Never stored: 0 and null, no crash.
        assertEquals(0, state.getCurrencySoft());
        assertNull(state.getExperimentDeviceId());
        assertNull(host.sdk.sessionStore.lastSession);
        // Prefs returns "" for a key that was never stored.
        assertEquals("", Prefs.INSTANCE.getString("SAYKIT_NEVER_STORED"));

        state.setCurrencyHard(-3_000_000_000L);
        state.setCurrencySoft(12);
        assertEquals(-3_000_000_000L, state.getCurrencyHard());
        // -3_000_000_000 is below Integer.MIN_VALUE, so the int copy is clamped to it.
        assertEquals(Integer.MIN_VALUE, legacy().getInt("SAYKIT_ANALYTIC_HCURRENCY", 0));
        assertEquals(12, legacy().getInt("SAYKIT_ANALYTIC_SCURRENCY", 0));
    }

    /**
     * Turns the tracker's duration value into whole milliseconds.
     */
    private static long millis(long duration) {
        return Durations.getInWholeMilliseconds_impl(duration);
    }

    @Test
    public void playingTimeCountsWholeSecondStepsInTheForegroundAndContinuesAfterARestart() {
        // The start time is fixed at 4_200 ms before the tracker starts.
        SystemClock.setCurrentTimeMillis(4_200);
        PlayingTimeTracker tracker = host.start().playingTimeTracker;
        ActivityController<Activity> activity = Robolectric.buildActivity(Activity.class).setup();
        Host.waitFor(() -> tracker.enabled);
        SystemClock.setCurrentTimeMillis(4_900);
        // 4_900 falls in the same whole second as the 4_200 start, so nothing has counted yet.
        assertEquals(0, millis(tracker.getTotalTime()));
        SystemClock.setCurrentTimeMillis(5_100);
        // Once the clock passes into the next second (5_100), the full 900 ms since the start
        // counts.
        assertEquals(900, millis(tracker.getTotalTime()));
        SystemClock.setCurrentTimeMillis(7_500);
        activity.stop();
        Host.waitFor(() -> !tracker.enabled);
        SystemClock.setCurrentTimeMillis(60_000);
        // Counting stopped when the activity stopped at 7_500: 7_500 - 4_200 = 3_300, and the time
        // after the stop adds nothing.
        assertEquals(3_300, millis(tracker.getTotalTime()));

        SayKitContainer sdk = host.start();
        // After the restart only whole seconds are restored, so 3_300 ms becomes 3_000.
        assertEquals(3_000, millis(sdk.playingTimeTracker.getTotalTime()));
        AnalyticsEvents.sendEvent(sdk.eventSender, "level_up", true, false, null, null, 0, 0, 0, 0, null, null, null, 0);
        // ptime is sent in seconds: 3_000 ms is 3, both in events and in the session payload.
        assertEquals(3, event("level_up").get("ptime").getAsInt());
        assertEquals(3, JsonParser.parseString(sdk.sessionPayloadBuilder.buildPayload(2)).getAsJsonObject().get("ptime").getAsInt());
    }
}
