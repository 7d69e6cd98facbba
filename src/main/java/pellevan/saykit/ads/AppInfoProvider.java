/*
 * Exposes the app's AppInfo, read by StoreLinksBuilder for the package name.
 */
package pellevan.saykit.ads;

import pellevan.shared.common.AppInfo;

public interface AppInfoProvider {
    AppInfo getAppInfo();
}
