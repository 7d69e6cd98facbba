/*
 * Wraps a Facebook AppEventsLogger for event reporting. The constructor initializes the Facebook
 * SDK before it creates the logger. Every logged event carries a "version" parameter of "a2", and
 * the context and SDK state come from the container.
 */
package pellevan.saykit.ads;

import android.content.Context;
import android.os.Bundle;

import com.facebook.FacebookSdk;
import com.facebook.appevents.AppEventsLogger;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class FacebookEventLogger implements FacebookDependencies {
    @NotNull
    public final FacebookDependencies source;

    @NotNull
    public final AppEventsLogger logger;

    public FacebookEventLogger(@NotNull SayKitContainer source) {
        this.source = source;
        this.logger = createLogger();
    }

    public final AppEventsLogger createLogger() {
        FacebookSdkState state = source.getSdkState();
        // Locks the shared SDK state so that concurrent callers cannot interleave initialization
        // and the flag update. The initialized flag turns true only after sdkInitialize returns.
        synchronized(state) {
            Context context = state.contextSource.getContext();
            FacebookSdk.sdkInitialize(context);
            state.initialized.setValue(true);
        }
        
        return AppEventsLogger.Companion.newLogger(source.getContext());
    }

    /**
     * The caller's Bundle is changed in place: the version key is added to it, replacing any
     * "version" entry already there.
     */
    public void logEvent(@Nullable Bundle parameters, @NotNull String event) {
        Bundle parameters1 = parameters;
        if (parameters == null) {
            parameters1 = new Bundle();
        }

        parameters1.putString("version", "a2");
        logger.logEvent(event, parameters1);
    }

    /**
     * Same as logEvent, but value is also passed to the logger as the amount to sum for the event.
     */
    public void logValueEvent(@NotNull String event, double value, @Nullable Bundle parameters) {
        Bundle parameters1 = parameters;
        if (parameters == null) {
            parameters1 = new Bundle();
        }

        parameters1.putString("version", "a2");
        logger.logEvent(event, value, parameters1);
    }

    @Override
    @NotNull
    public FacebookSdkState getSdkState() {
        return source.getSdkState();
    }

    /**
     * Asks the logger to send its queued events now.
     */
    public void flushEvents() {
        logger.flush();
    }
    @Override
    @NotNull
    public Context getContext() {
        return source.getContext();
    }

}
