// Stand-in for the maker's event-sending library (by.pellevan.SayEndpoint): it queues event JSON
// objects and POSTs them in batches, as one JSON array, with the OkHttpClient its caller supplies.
// Only the members the SDK calls; their short names are the library's and stay as they are.
package by.pellevan;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kotlin.jvm.functions.Function0;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public final class SayEndpoint {

  private static final int BATCH_SIZE = 20;
  private static final long PERIOD_MS = 10_000L;
  private static final MediaType JSON = MediaType.get("application/json; charset=utf-8");
  private static Handler sharedHandler;

  private final Handler handler;
  private final Function0<OkHttpClient> client;
  // Guarded by itself.
  private final Deque<Event> queue = new ArrayDeque<>();
  private volatile boolean started;

  private final Runnable periodicSend = new Runnable() {
    @Override
    public void run() {
      send();
      handler.postDelayed(this, PERIOD_MS);
    }
  };

  /** The one shared Handler, on a background thread named "SayEndpoint", created on first use. */
  public static synchronized Handler f() {
    if (sharedHandler == null) {
      HandlerThread thread = new HandlerThread("SayEndpoint");
      thread.start();
      sharedHandler = new Handler(thread.getLooper());
    }
    return sharedHandler;
  }

  /** The context is not needed by the stand-in; the client is fetched from the supplier on every send. */
  public SayEndpoint(Context context, Handler handler, Function0<OkHttpClient> client) {
    this.handler = handler;
    this.client = client;
  }

  /** Starts the endpoint: nothing is sent before. */
  public void g() {
    started = true;
  }

  /** Schedules the periodic batch send. */
  public void a() {
    handler.postDelayed(periodicSend, PERIOD_MS);
  }

  /** Queues one event (a JSON object text) for the url of urlId; fast events are kept when a send fails. */
  public void a(String json, int urlId, boolean fast) {
    int size;
    synchronized (queue) {
      queue.addLast(new Event(json, url(urlId), fast));
      size = queue.size();
    }
    if (size >= BATCH_SIZE) {
      handler.post(this::send);
    }
  }

  /** Sends everything queued now. */
  public void e() {
    handler.post(this::send);
  }

  private static String url(int urlId) {
    if (urlId == r.a) {
      return "https://live.example/live/events";
    }
    throw new IllegalArgumentException("Unknown url id " + urlId);
  }

  // Runs on the handler thread: one POST per url, the events as one JSON array.
  private void send() {
    if (!started) {
      return;
    }
    Map<String, List<Event>> byUrl = new LinkedHashMap<>();
    synchronized (queue) {
      for (Event event : queue) {
        byUrl.computeIfAbsent(event.url, key -> new ArrayList<>()).add(event);
      }
      queue.clear();
    }
    List<Event> kept = new ArrayList<>();
    for (Map.Entry<String, List<Event>> batch : byUrl.entrySet()) {
      StringBuilder body = new StringBuilder("[");
      for (Event event : batch.getValue()) {
        body.append(body.length() > 1 ? "," : "").append(event.json);
      }
      Request request = new Request.Builder()
          .url(batch.getKey())
          .post(RequestBody.create(body.append(']').toString(), JSON))
          .build();
      boolean sent;
      try (Response response = client.invoke().newCall(request).execute()) {
        sent = response.isSuccessful();
      } catch (Exception ex) {
        sent = false;
      }
      // A failed send keeps only the fast (important) events.
      if (!sent) {
        for (Event event : batch.getValue()) {
          if (event.fast) {
            kept.add(event);
          }
        }
      }
    }
    synchronized (queue) {
      for (int i = kept.size() - 1; i >= 0; i--) {
        queue.addFirst(kept.get(i));
      }
    }
  }

  private static final class Event {
    final String json;
    final String url;
    final boolean fast;

    Event(String json, String url, boolean fast) {
      this.json = json;
      this.url = url;
      this.fast = fast;
    }
  }
}
