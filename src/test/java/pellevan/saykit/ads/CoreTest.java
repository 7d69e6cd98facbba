package pellevan.saykit.ads;

import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Rule;

import pellevan.saykit.Host;

/** The host of the core tests, and the events the backend stand-in received. */
abstract class CoreTest {
    @Rule
    public final Host host = new Host();

    /** The events of this name that reached the backend, in order. */
    List<JsonObject> events(String name) {
        return host.backend.events().stream().filter(e -> e.get("event").getAsString().equals(name)).collect(Collectors.toList());
    }

    /** Has the endpoint send what is queued until count events of this name reached the backend; returns them. */
    List<JsonObject> events(String name, int count) {
        Host.waitFor(() -> {
            host.sdk.endpointClient.endpoint.e();
            return events(name).size() >= count;
        });
        return events(name);
    }

    JsonObject event(String name) {
        return events(name, 1).get(0);
    }

    static int param(JsonObject event, int n) {
        return event.get("param" + n).getAsInt();
    }

    static String text(JsonObject event, String key) {
        return event.get(key).getAsString();
    }

    static List<String> texts(JsonObject event, String... keys) {
        List<String> texts = new ArrayList<>();
        for (String key : keys) texts.add(text(event, key));
        return texts;
    }
}
