// Stand-in for the SDK's backend at https://live.example: a small JDK HttpServer on this machine that
// answers the config (v1 JSON and v2 blocks), migrate, live-update, live-server and event endpoints
// from the documents in a folder, and stores the events and requests it receives.
package pellevan.backend;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.GZIPOutputStream;

import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;

public final class BackendStandIn implements Closeable {

  private static final String HOST = "live.example";
  private static final int GZIP = 1;
  private static final int BROTLI = 2;

  private final File documents;
  private final HttpServer server;
  private final ExecutorService executor = Executors.newFixedThreadPool(4);
  private final OkHttpClient client;
  // Both guarded by themselves.
  private final List<JsonObject> events = new ArrayList<>();
  private final List<Request> requests = new ArrayList<>();

  private BackendStandIn(File documents) throws IOException {
    this.documents = documents;
    server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
    server.createContext("/", this::handle);
    server.setExecutor(executor);
    server.start();
    String localHost = server.getAddress().getAddress().getHostAddress();
    client = new OkHttpClient.Builder().addInterceptor(chain -> {
      okhttp3.Request request = chain.request();
      if (!request.url().host().equals(HOST)) {
        return chain.proceed(request);
      }
      HttpUrl local = request.url().newBuilder().scheme("http").host(localHost).port(port()).build();
      return chain.proceed(request.newBuilder().url(local).build());
    }).build();
  }

  /** Starts the backend on this machine's loopback address, on a free port, serving from documents. */
  public static BackendStandIn start(File documents) throws IOException {
    return new BackendStandIn(documents);
  }

  public int port() {
    return server.getAddress().getPort();
  }

  /** A client that sends every request for live.example to this backend, same path and query. */
  public OkHttpClient client() {
    return client;
  }

  /** Every event received on /live/events, in arrival order. */
  public List<JsonObject> events() {
    synchronized (events) {
      return new ArrayList<>(events);
    }
  }

  /** Every request received, in order. */
  public List<Request> requests() {
    synchronized (requests) {
      return new ArrayList<>(requests);
    }
  }

  @Override
  public void close() {
    server.stop(0);
    executor.shutdownNow();
  }

  private void handle(HttpExchange exchange) throws IOException {
    try (exchange) {
      String path = exchange.getRequestURI().getPath();
      Request request = new Request(exchange.getRequestMethod(), path,
          exchange.getRequestURI().getRawQuery(), exchange.getRequestBody().readAllBytes());
      synchronized (requests) {
        requests.add(request);
      }
      if (!request.method.equals("POST")) {
        text(exchange, 405, "POST only");
        return;
      }
      JsonElement body;
      try {
        body = JsonParser.parseString(request.bodyText());
      } catch (RuntimeException ex) {
        text(exchange, 400, "Malformed body: " + ex.getMessage());
        return;
      }
      if (path.equals("/live/attribution")) {
        config(exchange, body);
      } else if (path.equals("/live/migrate")) {
        document(exchange, new File(documents, "migrate.json"));
      } else if (path.equals("/live/updates")) {
        document(exchange, new File(documents, "live_updates.json"));
      } else if (path.startsWith("/live/server/")) {
        document(exchange, new File(documents, "live_server/" + path.substring("/live/server/".length()) + ".json"));
      } else if (path.equals("/live/events")) {
        events(exchange, body);
      } else {
        text(exchange, 404, "No endpoint " + path);
      }
    }
  }

  // The session payload's "v" and "hash" choose the answer: v2 blocks for v == 2 with a hash, else the v1 JSON.
  private void config(HttpExchange exchange, JsonElement body) throws IOException {
    int v;
    String hash;
    try {
      JsonObject payload = body.getAsJsonObject();
      v = payload.get("v").getAsInt();
      JsonElement hashElement = payload.get("hash");
      hash = hashElement == null || hashElement.isJsonNull() ? "" : hashElement.getAsString();
    } catch (RuntimeException ex) {
      text(exchange, 400, "Malformed session payload");
      return;
    }
    if (v != 2 || hash.isEmpty()) {
      document(exchange, new File(documents, "config.json"));
      return;
    }
    File[] files = new File(documents, "v2").listFiles(
        file -> file.getName().endsWith(".gzip.json") || file.getName().endsWith(".br.json"));
    if (files == null) {
      text(exchange, 404, "No document v2");
      return;
    }
    Arrays.sort(files);
    // Layout (ints 4 bytes big-endian): block count, then per block: compression type, data length, data.
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    DataOutputStream out = new DataOutputStream(bytes);
    out.writeInt(files.length);
    for (File file : files) {
      byte[] raw = Files.readAllBytes(file.toPath());
      boolean gzip = file.getName().endsWith(".gzip.json");
      byte[] data = gzip ? gzip(raw) : brotli(raw);
      out.writeInt(gzip ? GZIP : BROTLI);
      out.writeInt(data.length);
      out.write(data);
    }
    answer(exchange, 200, "application/octet-stream", bytes.toByteArray());
  }

  private void events(HttpExchange exchange, JsonElement body) throws IOException {
    List<JsonObject> received = new ArrayList<>();
    try {
      for (JsonElement event : body.getAsJsonArray()) {
        received.add(event.getAsJsonObject());
      }
    } catch (RuntimeException ex) {
      text(exchange, 400, "Events must be a JSON array of objects");
      return;
    }
    synchronized (events) {
      events.addAll(received);
    }
    answer(exchange, 200, "application/json", "{}".getBytes(StandardCharsets.UTF_8));
  }

  private void document(HttpExchange exchange, File file) throws IOException {
    if (!file.isFile()) {
      text(exchange, 404, "No document " + file.getName());
      return;
    }
    answer(exchange, 200, "application/json", Files.readAllBytes(file.toPath()));
  }

  private static void text(HttpExchange exchange, int status, String message) throws IOException {
    answer(exchange, status, "text/plain", message.getBytes(StandardCharsets.UTF_8));
  }

  private static void answer(HttpExchange exchange, int status, String contentType, byte[] body) throws IOException {
    exchange.getResponseHeaders().set("Content-Type", contentType);
    exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
    try (OutputStream out = exchange.getResponseBody()) {
      out.write(body);
    }
  }

  private static byte[] gzip(byte[] data) throws IOException {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    try (GZIPOutputStream out = new GZIPOutputStream(bytes)) {
      out.write(data);
    }
    return bytes.toByteArray();
  }

  // A minimal Brotli stream (RFC 7932) with no compression: the data as uncompressed meta-blocks of at
  // most 65536 bytes, then an empty last meta-block. Bits are packed from the low bit of each byte up.
  private static byte[] brotli(byte[] data) {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    long bits = 0;
    int count = 1; // stream header: a single 0 bit, window bits 16
    for (int at = 0; at < data.length; at += 65536) {
      int length = Math.min(65536, data.length - at);
      // ISLAST 0, MNIBBLES 0 (four nibbles), MLEN-1 in 16 bits, ISUNCOMPRESSED 1, then zeros to the byte boundary.
      bits |= (long) (length - 1) << (count + 3) | 1L << (count + 19);
      writeBits(out, bits, count + 20);
      out.write(data, at, length);
      bits = 0;
      count = 0;
    }
    writeBits(out, bits | 3L << count, count + 2); // ISLAST 1, ISLASTEMPTY 1
    return out.toByteArray();
  }

  private static void writeBits(ByteArrayOutputStream out, long bits, int count) {
    for (int i = 0; i < count; i += 8) {
      out.write((int) (bits >>> i) & 0xFF);
    }
  }

  /** One request as received: method, path, raw query (null when none) and body. */
  public static final class Request {
    public final String method;
    public final String path;
    public final String query;
    public final byte[] body;

    Request(String method, String path, String query, byte[] body) {
      this.method = method;
      this.path = path;
      this.query = query;
      this.body = body;
    }

    public String bodyText() {
      return new String(body, StandardCharsets.UTF_8);
    }
  }
}
