/*
 * Stand-in for the Facebook SDK's AppEventsLogger: queues logged events and, on flush, moves them to
 * a list of sent events (there is no Facebook server offline). sentEvents is the stand-in's own, so
 * the host can see what was sent, one line an event: "name [valueToSum] {key=value, ...}".
 */
package com.facebook.appevents;

import android.content.Context;
import android.os.Bundle;

import com.facebook.FacebookSdk;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;

public final class AppEventsLogger {
    public static final Companion Companion = new Companion();

    private static final List<String> sent = new ArrayList<>();

    private final List<String> queue = new ArrayList<>();

    private AppEventsLogger() {
    }

    public void logEvent(String eventName, Bundle parameters) {
        enqueue(eventName + " " + describe(parameters));
    }

    public void logEvent(String eventName, double valueToSum, Bundle parameters) {
        enqueue(eventName + " " + valueToSum + " " + describe(parameters));
    }

    public void flush() {
        List<String> flushed;
        synchronized (queue) {
            flushed = new ArrayList<>(queue);
            queue.clear();
        }
        synchronized (sent) {
            sent.addAll(flushed);
        }
    }

    public static List<String> sentEvents() {
        synchronized (sent) {
            return new ArrayList<>(sent);
        }
    }

    private void enqueue(String event) {
        synchronized (queue) {
            queue.add(event);
        }
    }

    @SuppressWarnings("deprecation")
    private static String describe(Bundle parameters) {
        StringBuilder text = new StringBuilder("{");
        if (parameters != null) {
            for (String key : new TreeSet<>(parameters.keySet())) {
                if (text.length() > 1) {
                    text.append(", ");
                }
                text.append(key).append('=').append(parameters.get(key));
            }
        }
        return text.append('}').toString();
    }

    public static final class Companion {
        private Companion() {
        }

        public AppEventsLogger newLogger(Context context) {
            if (!FacebookSdk.isInitialized()) {
                throw new IllegalStateException("The Facebook SDK has not been initialized, call FacebookSdk.sdkInitialize first");
            }
            return new AppEventsLogger();
        }
    }
}
