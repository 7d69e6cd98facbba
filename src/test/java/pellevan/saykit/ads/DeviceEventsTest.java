/*
 * Checks device and lifecycle reporting through a started SDK. Activity setup and stop send
 * sk_app_minimized with 0 and then 1, a power-save broadcast updates powerSaveOwner, and a volume
 * broadcast sends sk_volume. A start given the resumed activity shows the consent dialog in that
 * activity and ties the playing-time tracker to the foreground. The Facebook logger is initialised
 * at start and puts its own version value on each logged event.
 */
package pellevan.saykit.ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.PowerManager;

import com.facebook.appevents.AppEventsLogger;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import pellevan.saykit.Host;
import pellevan.saykit.SayKit;

/** J6 lifecycle, power and volume; J7 Facebook events through the container's logger. */
@RunWith(RobolectricTestRunner.class)
public class DeviceEventsTest extends CoreTest {
    @Test
    public void theAppGoingAwayAndBackPowerSaveAndVolumeChangesAreReported() {
        SayKitContainer sdk = host.start();
        ActivityController<Activity> activity = Robolectric.buildActivity(Activity.class).setup();
        // Setting up the activity sends param1 0; stopping it sends a second event with 1.
        assertEquals(0, param(event("sk_app_minimized"), 1));
        activity.stop();
        assertEquals(1, param(events("sk_app_minimized", 2).get(1), 1));

        shadowOf((PowerManager) host.app.getSystemService(Context.POWER_SERVICE)).setIsPowerSaveMode(true);
        host.app.sendBroadcast(new Intent(PowerManager.ACTION_POWER_SAVE_MODE_CHANGED));
        Host.waitFor(() -> sdk.powerSaveOwner.getPowerSaveMode().getValue());

        AudioManager audio = (AudioManager) host.app.getSystemService(Context.AUDIO_SERVICE);
        // Sets the music stream to volume 0 and muted before the broadcast that reports it.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 0, 0);
        shadowOf(audio).setIsStreamMute(AudioManager.STREAM_MUSIC, true);
        // Waits for the volume receiver to be registered, since a broadcast sent earlier would
        // reach no receiver.
        Host.waitFor(() -> shadowOf(host.app).getRegisteredReceivers().stream()
                .anyMatch(r -> r.getIntentFilter().hasAction("android.media.VOLUME_CHANGED_ACTION")));
        host.app.sendBroadcast(new Intent("android.media.VOLUME_CHANGED_ACTION"));
        assertEquals(List.of("1", "0"), texts(event("sk_volume"), "param1", "param2"));
    }

    @Test
    public void aStartFromTheResumedActivityShowsIntoItAndCountsTheForeground() {
        ActivityController<Activity> activity = Robolectric.buildActivity(Activity.class).setup();
        // The activity is passed to start before any lifecycle callback reaches the SDK, and the
        // dialog's base context shows the SDK used it.
        SayKitContainer sdk = host.start(activity.get());
        assertTrue(sdk.playingTimeTracker.enabled);
        SayKit.showConsentPopup("Privacy", "We ask", "Accept", "Decline", "https://example.com/privacy", answer -> { });
        Host.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertSame(activity.get(), ((ContextWrapper) ShadowAlertDialog.getLatestAlertDialog().getContext()).getBaseContext());
        activity.stop();
        // Stopping this activity both reports the minimize and disables the playing-time tracker.
        assertEquals(1, param(event("sk_app_minimized"), 1));
        assertFalse(sdk.playingTimeTracker.enabled);
    }

    @Test
    public void facebookIsInitialisedAtTheStartAndItsEventsCarryTheVersion() {
        FacebookEventLogger facebook = host.start().facebookEventLogger;
        assertTrue(host.sdk.facebookSdkState.initialized.getValue());
        Bundle parameters = new Bundle();
        // The caller's version value game is replaced: both logged events carry version=a2.
        parameters.putString("version", "game");
        parameters.putInt("level", 3);
        facebook.logEvent(parameters, "level_up");
        facebook.logValueEvent("purchase", 1.5, null);
        // Only events sent after this point are compared, because sentEvents also holds earlier
        // ones.
        int before = AppEventsLogger.sentEvents().size();
        facebook.flushEvents();
        List<String> sent = AppEventsLogger.sentEvents();
        assertEquals(List.of("level_up {level=3, version=a2}", "purchase 1.5 {version=a2}"), sent.subList(before, sent.size()));
    }
}
