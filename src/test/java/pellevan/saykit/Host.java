package pellevan.saykit;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import java.io.File;
import java.io.IOException;
import java.util.function.BooleanSupplier;

import kotlinx.coroutines.CoroutineScopeKt;

import org.junit.rules.ExternalResource;
import org.robolectric.RuntimeEnvironment;

import pellevan.backend.BackendStandIn;
import pellevan.saykit.ads.RemoteConfig;
import pellevan.saykit.ads.RemoteConfigManager;
import pellevan.saykit.ads.SayKitContainer;

/**
 * The host's part for tests: the backend stand-in on a documents folder (example/backend unless a test gives its own),
 * the SDK started as a game starts it, and a clean remote config before each test.
 */
public class Host extends ExternalResource {
    public final Application app = RuntimeEnvironment.getApplication();
    public BackendStandIn backend;
    public SayKitContainer sdk;
    private File documents = new File("example/backend");

    public Host documents(File folder) {
        this.documents = folder;
        return this;
    }

    @Override
    protected void before() throws IOException {
        RemoteConfigManager manager = RemoteConfigManager.INSTANCE;
        RemoteConfigManager.config = new RemoteConfig();
        manager.setInitialized(false);
        manager.setConfigReady(false);
        manager.setHasRemoteConfig(false);
        backend = BackendStandIn.start(documents);
    }

    /** Starts (or starts again, on the same app data) the SDK, stopping the one before. */
    public SayKitContainer start() {
        stopSdk();
        sdk = SayKit.start(app, backend.client());
        return sdk;
    }

    /** Starts the SDK and waits until its first config refresh is done. */
    public SayKitContainer startAndLoad() {
        start();
        waitFor(RemoteConfigManager.INSTANCE::getConfigReady);
        return sdk;
    }

    /** Runs the main looper until the condition holds (at most 10 s). */
    public static void waitFor(BooleanSupplier condition) {
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        if (!condition.getAsBoolean()) throw new AssertionError("timed out waiting");
    }

    private void stopSdk() {
        if (sdk != null) CoroutineScopeKt.cancel(sdk.scope, null);
    }

    @Override
    protected void after() {
        stopSdk();
        backend.close();
    }
}
