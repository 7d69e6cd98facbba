/*
 * Stand-in for the Facebook SDK's FacebookSdk: initialisation state, debug flag and enabled logging
 * behaviours. AppEventsLogger refuses to make a logger before sdkInitialize.
 */
package com.facebook;

import android.content.Context;

import java.util.EnumSet;
import java.util.Set;

public final class FacebookSdk {
    private static final Set<LoggingBehavior> loggingBehaviors = EnumSet.noneOf(LoggingBehavior.class);
    private static volatile Context applicationContext;
    private static volatile boolean initialized;
    private static volatile boolean debugEnabled;

    private FacebookSdk() {
    }

    /**
     * Keeps the context exactly as passed, with no null check, unlike the Facebook SDK, which
     * rejects null and stores the application context.
     */
    public static void sdkInitialize(Context context) {
        applicationContext = context;
        initialized = true;
    }

    public static boolean isInitialized() {
        return initialized;
    }

    public static void addLoggingBehavior(LoggingBehavior behavior) {
        synchronized (loggingBehaviors) {
            loggingBehaviors.add(behavior);
        }
    }

    public static void removeLoggingBehavior(LoggingBehavior behavior) {
        synchronized (loggingBehaviors) {
            loggingBehaviors.remove(behavior);
        }
    }

    public static boolean isLoggingBehaviorEnabled(LoggingBehavior behavior) {
        synchronized (loggingBehaviors) {
            return loggingBehaviors.contains(behavior);
        }
    }

    public static void setIsDebugEnabled(boolean enabled) {
        debugEnabled = enabled;
    }

    public static boolean isDebugEnabled() {
        return debugEnabled;
    }
}
