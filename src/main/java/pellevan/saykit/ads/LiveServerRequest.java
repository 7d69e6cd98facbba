/*
 * Holds the URL, JSON body and callback of one request as immutable fields set in the constructor,
 * with no checks on them.
 */
package pellevan.saykit.ads;

import com.google.gson.JsonElement;

import pellevan.saykit.SayKitRequestLiveServerCallback;

public final class LiveServerRequest {
  public final String url;
  public final JsonElement body;
  public final SayKitRequestLiveServerCallback callback;

  public LiveServerRequest(String url, JsonElement body, SayKitRequestLiveServerCallback callback) {
    this.url = url;
    this.body = body;
    this.callback = callback;
  }
}
