/*
 * Tests the Analytics singleton through the events the backend receives. Version and app-update
 * events are sent once a stored version exists. Tutorial steps are sent once each, even across a
 * restart. Interstitial offers are throttled per ad unit for five seconds. A rewarded offer's
 * first parameter depends on ad availability. The local start() mimics a new process by reloading
 * Analytics' tutorial history and step from Prefs after each host start, and freshAdsState resets
 * shared ad state around every test.
 */
package pellevan.saykit.ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.SystemClock;

import com.applovin.mediation.MaxFillTable;
import com.google.gson.JsonObject;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import pellevan.backend.BackendStandIn;
import pellevan.saykit.Host;

/** J10 game analytics: version and app updates, tutorial steps, throttled ad offers. */
@RunWith(RobolectricTestRunner.class)
public class AnalyticsTest extends CoreTest {
    private Analytics analytics;

    /** A start on the app data, with Analytics reading its persisted state as it does in a new process. */
    private SayKitContainer start() {
        // Only on a restart, when a container already exists, is the old container's endpoint
        // called before the new start.
        if (host.sdk != null) host.sdk.endpointClient.endpoint.e();
        SayKitContainer sdk = host.start();
        analytics = Analytics.INSTANCE;
        // Analytics outlives host.start, so its in-memory tutorial state is replaced with the
        // stored values, as a fresh process would read them.
        analytics.setTutorialHistory(Prefs.INSTANCE.getString(Analytics.TUTORIAL_HISTORY_KEY));
        analytics.setTutorialStep(Prefs.INSTANCE.getInt(Analytics.TUTORIAL_STEP_KEY));
        return sdk;
    }

    /**
     * Runs both before and after each test because these ad values are static and would carry into
     * the next test.
     */
    @Before
    @After
    public void freshAdsState() {
        AdsManager.INSTANCE.getRewardedEnabled().setValue(false);
        InterstitialManager.isLoadFailed = false;
        MaxFillTable.clear();
    }

    private static List<String> texts(List<JsonObject> events) {
        List<String> texts = new ArrayList<>();
        // Each event becomes param1:extra>extra2, for example 0:1.4>1.5.
        for (JsonObject e : events) texts.add(param(e, 1) + ":" + text(e, "extra") + ">" + text(e, "extra2"));
        return texts;
    }

    @Test
    public void versionAndAppUpdatesAreSentFromTheSecondVersionOn() {
        start();
        // No earlier version is stored on the first start, so nothing is sent and only 1.4.12 is
        // saved.
        analytics.trackVersionUpdate();
        analytics.trackAppUpdate();
        assertEquals("1.4.12", Prefs.INSTANCE.getString(Analytics.APP_VERSION_KEY));
        // Restarting with versionName 1.5 makes the stored and current versions differ, which
        // gives exactly one version_update 1.4>1.5 and one app_update 1.4.12>1.5.12.
        shadowOf(host.app.getPackageManager()).getInternalMutablePackageInfo(host.app.getPackageName()).versionName = "1.5";
        start();
        analytics.trackVersionUpdate();
        analytics.trackAppUpdate();
        assertEquals("1.5.12", Prefs.INSTANCE.getString(Analytics.APP_VERSION_KEY));
        assertEquals(List.of("0:1.4>1.5"), texts(events("version_update", 1)));
        assertEquals(List.of("0:1.4.12>1.5.12"), texts(events("app_update", 1)));

        // A failure inside the tracking is reported, not thrown.
        host.app.getSharedPreferences("saykit_prefs", Context.MODE_PRIVATE).edit().putInt(Analytics.UPDATE_APP_VERSION_KEY, 1).commit();
        // The int written under that key makes this call fail, and the failure arrives as an
        // sk_exception event naming trackVersionUpdate.
        analytics.trackVersionUpdate();
        assertTrue(text(events("sk_exception", 2).get(1), "extra").startsWith("AnalyticsEvent.trackVersionUpdate exc: "));
    }

    @Test
    public void eachTutorialStepIsSentOnceAcrossARestart() {
        start();
        // Steps already sent are skipped, whether repeated in the same run or after the restart.
        // New steps are numbered in order and the count continues after the restart: tap 1, swipe
        // 2, end 3.
        analytics.trackTutorialStep("intro", "tap");
        analytics.trackTutorialStep("intro", "tap");
        analytics.trackTutorialStep("intro", "swipe");
        start();
        analytics.trackTutorialStep("intro", "tap");
        analytics.trackTutorialStep("intro", "end");
        assertEquals(List.of("1:intro>tap", "2:intro>swipe", "3:intro>end"), texts(events("tutorial_step", 3)));
    }

    @Test
    public void offersAreThrottledPerAdUnitForFiveSeconds() {
        start();
        analytics.getThrottleTimestamps().clear();
        // i1 is sent at 100 s. At 103 s, 3 s later, i1 is held back but i2 is sent. At 105 s, 5 s
        // after i1's first offer, i1 is sent again. param1 turns from 1 to 0 once isLoadFailed is
        // set, and param2 is the internet flag.
        SystemClock.setCurrentTimeMillis(100_000);
        analytics.trackThrottled("i1", "menu", analytics.getThrottleTimestamps(), false);
        SystemClock.setCurrentTimeMillis(103_000);
        analytics.trackThrottled("i1", "menu", analytics.getThrottleTimestamps(), false);
        analytics.trackThrottled("i2", "menu", analytics.getThrottleTimestamps(), false);
        SystemClock.setCurrentTimeMillis(105_000);
        InterstitialManager.isLoadFailed = true;
        analytics.trackThrottled("i1", "menu", analytics.getThrottleTimestamps(), false);
        int internet = host.sdk.networkInfo.hasInternet() ? 1 : 0;
        List<String> offers = new ArrayList<>();
        for (JsonObject e : events("interstitial_offer", 3)) offers.add(param(e, 1) + "" + param(e, 2) + text(e, "extra"));
        assertEquals(List.of("1" + internet + "i1", "1" + internet + "i2", "0" + internet + "i1"), offers);

        // A null unit is sent with an empty extra and a blank one as given, both with param1 0.
        analytics.trackOffer(null, "shop", true);
        analytics.trackOffer(" ", "shop", true);
        assertEquals(List.of("0:>shop", "0: >shop"), texts(events("rewarded_offer", 2)));
    }

    @Test
    public void aRewardedOfferSucceedsWhenTheFallbackHoldsAnAdForAServedUnit() throws Exception {
        // Restarts the backend on a temporary documents folder that holds a rewarded config with
        // waterfall unit r1, post-bidding unit rp and post_bidding_times 1.
        File documents = Files.createTempDirectory("ads").toFile();
        new File(documents, "v2").mkdir();
        Files.writeString(new File(documents, "v2/01-ads.gzip.json").toPath(), "{\"ads_settings\": {\"maxsdk_enabled\": 1,"
                + " \"maxsdk_rewarded_ids\": [\"r1\"], \"maxsdk_rewarded_post_id\": \"rp\", \"post_bidding_times\": 1}}");
        host.backend.close();
        host.backend = BackendStandIn.start(documents);
        MaxFillTable.fill("r1", "net", 0.5);
        MaxFillTable.fill("rp", "net", 1.0);
        start();
        Robolectric.buildActivity(Activity.class).setup();
        event("rewarded_loaded");
        // A load with the waterfall ad in hand: the post-bidding fallback tries to beat it.
        host.sdk.rewardedLoader.load();
        // Waits until AdsManager reports that the fallback is in use.
        Host.waitFor(AdsManager.INSTANCE::isUsingFallback);
        // r1 is a configured unit and the fallback holds an ad, so its offer has param1 1; r2 is
        // not configured and gets 0.
        analytics.trackOffer("r1", "shop", true);
        analytics.trackOffer("r2", "shop", true);
        assertEquals(List.of("1:r1>shop", "0:r2>shop"), texts(events("rewarded_offer", 2)));
    }
}
