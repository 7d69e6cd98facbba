/*
 * Opens the store's subscription management page for one product in the browser. openSubscription
 * logs the product id and returns at once for null. Otherwise it builds an HTTPS URL carrying the
 * app's package name and the product id as query parameters. The other getters forward to the
 * given SdkDependencies.
 */
package pellevan.saykit.ads;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

import okhttp3.HttpUrl;

import pellevan.shared.common.AppInfo;

public final class SubscriptionsOpener implements SubscriptionsComponent, SubscriptionsDependencies {
    public final SubscriptionsDependencies delegate;

    public SubscriptionsOpener(SdkDependencies sdkDependencies) {
        this.delegate = sdkDependencies;
    }

    @Override
    public final BrowserLauncher getBrowserLauncher() {
        return this.delegate.getBrowserLauncher();
    }

    @Override
    public final LogProvider getLogger() {
        return this.delegate.getLogger();
    }

    @Override
    public final AppInfo getAppInfo() {
        return this.delegate.getAppInfo();
    }

    public final Object openSubscription(String productId, Continuation<? super Unit> continuation) {
        ((Logger) this.delegate.getLogger()).log("[GooglePlaySubscriptions][open] productId=" + productId);
        if (productId == null) {
            return Unit.INSTANCE;
        }
        // HttpUrl.Builder encodes the query values, so a product id containing spaces or
        // ampersands stays a single sku parameter.
        String httpUrl = new HttpUrl.Builder()
                .scheme("https")
                .host("play.google.com")
                .addPathSegment("store")
                .addPathSegment("account")
                .addPathSegment("subscriptions")
                .addQueryParameter(
                        "package", this.delegate.getAppInfo().getPackageName())
                .addQueryParameter("sku", productId)
                .build()
                .toString();
        ((BrowserLauncherImpl) this.delegate.getBrowserLauncher()).openUrl(httpUrl);
        // The browser launcher's boolean result is ignored and nothing suspends, so the method
        // returns Unit whether or not the page opened.
        return Unit.INSTANCE;
    }
}
