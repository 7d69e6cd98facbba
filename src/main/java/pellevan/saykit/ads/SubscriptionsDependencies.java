package pellevan.saykit.ads;

import pellevan.shared.common.AppInfo;

/**
 * What the subscriptions opener takes from the container.
 */
public interface SubscriptionsDependencies {
    BrowserLauncher getBrowserLauncher();

    LogProvider getLogger();

    AppInfo getAppInfo();
}
