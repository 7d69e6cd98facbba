/*
 * Sends event JSON through a SayEndpoint built from the SDK's Android context and HTTP client. The
 * client and context getters are forwarded to SdkDependencies.
 */
package pellevan.saykit.ads;

import android.content.Context;
import android.os.Handler;

import by.pellevan.SayEndpoint;

import okhttp3.OkHttpClient;

public final class EndpointClient implements EventQueue, HttpClientProvider {

  public final HttpClientProvider delegate;
  public final SayEndpoint endpoint;

  public EndpointClient(SdkDependencies sdk) {
    // Assigned first because getContext() and the client supplier below both read delegate.
    this.delegate = sdk;
    Handler handler = SayEndpoint.f();
    // The lambda reads the delegate's client each time it is invoked rather than capturing one
    // here.
    SayEndpoint sayendpoint = new SayEndpoint(getContext(), handler, () -> getClient(this));
    this.endpoint = sayendpoint;
    sayendpoint.g();
    sayendpoint.a();
  }

  @Override
  public final OkHttpClient getHttpClient() {
    return delegate.getHttpClient();
  }

  public static final OkHttpClient getClient(EndpointClient endpointClient) {
    return endpointClient.delegate.getHttpClient();
  }

  @Override
  public final Context getContext() {
    return delegate.getContext();
  }

  @Override
  public final void send(boolean isTechnical, boolean fast, String json) {
    int urlId = by.pellevan.r.a;
    endpoint.a(json, urlId, fast);
    if (isTechnical) {
      endpoint.e();
    }
  }

}
