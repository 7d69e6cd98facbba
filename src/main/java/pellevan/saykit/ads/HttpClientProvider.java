/*
 * Supplies an Android Context and an OkHttpClient to the code that depends on it.
 */
package pellevan.saykit.ads;

import android.content.Context;

import okhttp3.OkHttpClient;

public interface HttpClientProvider {
    Context getContext();

    OkHttpClient getHttpClient();
}
