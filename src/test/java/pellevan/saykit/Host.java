package pellevan.saykit;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.os.Looper;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.function.BooleanSupplier;

import kotlinx.coroutines.CoroutineScopeKt;

import org.junit.rules.ExternalResource;
import org.robolectric.RuntimeEnvironment;

import pellevan.backend.BackendStandIn;
import pellevan.saykit.ads.RemoteConfig;
import pellevan.saykit.ads.RemoteConfigManager;
import pellevan.saykit.ads.SayKitContainer;

/**
 * The host's part for tests: the backend stand-in on a copy of example/backend that a test may change (docs), the SDK
 * started as a game starts it, and on each start a fresh remote config state, as in a new process.
 */
public class Host extends ExternalResource {
    public final Application app = RuntimeEnvironment.getApplication();
    public BackendStandIn backend;
    public SayKitContainer sdk;
    public File docs;

    @Override
    protected void before() throws IOException {
        Path from = new File("example/backend").toPath();
        Path to = Files.createTempDirectory("backend");
        try (var files = Files.walk(from)) {
            for (Path path : (Iterable<Path>) files::iterator) {
                Files.copy(path, to.resolve(from.relativize(path).toString()), StandardCopyOption.REPLACE_EXISTING);
            }
        }
        docs = to.toFile();
        backend = BackendStandIn.start(docs);
    }

    /** Starts (or starts again, on the same app data) the SDK, stopping the one before. */
    public SayKitContainer start() {
        return start(app);
    }

    /** Starts the SDK from this context (the app or a game's activity). */
    public SayKitContainer start(Context context) {
        stopSdk();
        RemoteConfigManager manager = RemoteConfigManager.INSTANCE;
        RemoteConfigManager.config = new RemoteConfig();
        manager.setInitialized(false);
        manager.setConfigReady(false);
        manager.setHasRemoteConfig(false);
        sdk = SayKit.start(context, backend.client());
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
