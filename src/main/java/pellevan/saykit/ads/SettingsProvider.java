/*
 * Declares access to the settings and the app info.
 */
package pellevan.saykit.ads;

import pellevan.shared.common.AppInfo;

public interface SettingsProvider {

  Settings getSettings();

  AppInfo getAppInfo();

}
