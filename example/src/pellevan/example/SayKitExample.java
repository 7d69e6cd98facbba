/*
 * The host's part, run under Robolectric (the Android host): the game's app (example/app: the manifest's SayKit
 * metadata and the bundled config) starts the SDK with an OkHttpClient that points https://live.example at the backend
 * stand-in on this machine, then calls a few jobs and prints what they give back.
 * Run: mvn -q test -Dtest=SayKitExample -Dsurefire.failIfNoSpecifiedTests=false
 */
package pellevan.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import pellevan.backend.BackendStandIn;
import pellevan.saykit.SayKit;
import pellevan.saykit.ads.AnalyticsEvents;
import pellevan.saykit.ads.RemoteConfigManager;
import pellevan.saykit.ads.SayKitContainer;

@RunWith(RobolectricTestRunner.class)
public class SayKitExample {
    @Test
    public void run() throws Exception {
        try (BackendStandIn backend = BackendStandIn.start(new File("example/backend"))) {
            Application app = RuntimeEnvironment.getApplication();
            SayKitContainer sdk = SayKit.start(app, backend.client());
            System.out.println("started: appKey=" + sdk.metadata.appKey + " saykit=" + sdk.metadata.version
                    + " app=" + sdk.appInfo.getVersion().getName() + " session=" + sdk.analyticsState.getSessionId());

            waitFor(() -> RemoteConfigManager.INSTANCE.getConfigReady());
            System.out.println("remote config: hash=" + RemoteConfigManager.config.getRuntime().getHash()
                    + " experiments=" + RemoteConfigManager.config.getRuntime().getApplied_experiments()
                    + " interstitial_timeout=" + RemoteConfigManager.config.getAds_settings().getInterstitial_timeout()
                    + " game_settings=" + RemoteConfigManager.config.getGameSettingsJson());

            sdk.analyticsState.setCurrencyHard(5_000_000_000L);
            AnalyticsEvents.sendEvent(sdk.eventSender, "level_start", true, false, null, null, 1, 12, 0, 0, "forest", null, null, 0);
            waitFor(() -> backend.events().stream().anyMatch(e -> e.get("event").getAsString().equals("level_start")));
            backend.events().forEach(e -> System.out.println("backend received: " + e));
        }
    }

    private static void waitFor(java.util.function.BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
    }
}
