/*
 * Builds a pair of store links for this app from its package name: a market-scheme link that is
 * tried first, and an HTTPS store page that AppUpdateClickCollector uses when the first fails. The
 * package name is read anew on every call.
 */
package pellevan.saykit.ads;

import pellevan.shared.common.AppInfo;

public final class StoreLinksBuilder implements StoreLinkMarker, AppInfoProvider {
    public final AppInfoProvider appInfoProvider;

    public StoreLinksBuilder(SdkDependencies sdkDependencies) {
        this.appInfoProvider = sdkDependencies;
    }

    @Override
    public final AppInfo getAppInfo() {
        return this.appInfoProvider.getAppInfo();
    }

    public final StoreLinks buildStoreLinks() {
        String packageName = this.appInfoProvider.getAppInfo().getPackageName();
        return new StoreLinks("market://details?id=" + packageName,
                "https://play.google.com/store/apps/details?id=" + packageName);
    }
}
