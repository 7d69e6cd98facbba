/*
 * Builds the same HTTPS attribution URL on every call, with the fixed path live/attribution and no
 * query parameters.
 */
package pellevan.saykit.ads;

import okhttp3.HttpUrl;

public final class AttributionUrlBuilder {
    public final HttpUrl buildAttributionUrl() {
        return new HttpUrl.Builder().scheme("https").host("live.example").addPathSegment("live")
                .addPathSegment("attribution").build();
    }
}
