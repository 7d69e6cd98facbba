/*
 * Declares accessors for the shared services an SDK component needs: app and device info,
 * identifiers, clocks, coroutine contexts, session and first-start data, settings, preferences and
 * the event sender.
 */
package pellevan.saykit.ads;

import pellevan.shared.common.AppInfo;
import pellevan.shared.common.CurrentDateTime;
import pellevan.shared.common.TimeDiffer;
import pellevan.shared.platform.CurrentDuration;

public interface SdkComponents {

  AppInfo getAppInfo();

  CoroutineContexts getCoroutineContexts();

  CurrentDateTime getCurrentDateTime();

  CurrentDuration getCurrentDuration();

  TimeDiffer getTimeDiffer();

  DeviceIdProvider getDeviceId();

  IdfaProvider getIdfa();

  SaykitInfoProvider getSaykitInfo();

  NetworkInfo getNetworkInfo();

  EdidProvider getEdid();

  EventSender getEventSender();

  SessionInfoProvider getSession();

  FirstStartProvider getFirstStart();

  DeviceInfo getDeviceNames();

  Settings getSettings();

  SdkPreferences getPreferences();

}
