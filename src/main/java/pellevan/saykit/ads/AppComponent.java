/*
 * Declares getters through which SDK code reaches shared services such as settings, device and
 * identifier providers, playing time, session, user state and referrer; it holds no logic, so
 * whoever implements it decides where each object comes from.
 */
package pellevan.saykit.ads;

import pellevan.shared.common.AppInfo;
import pellevan.shared.common.CurrentDateTime;

public interface AppComponent {
    AdsSettings getAdsSettings();

    NetworkInfo getNetworkInfo();

    Settings getSettings();

    PlayingTimeStore getPlayingTimeStore();

    AppInfo getAppInfo();

    CurrentDateTime getCurrentDateTime();

    DeviceIdProvider getDeviceIdProvider();

    IdfaProvider getIdfaProvider();

    SdkVersionProvider getSdkVersionProvider();

    EdidProvider getEdidProvider();

    TotalTimeProvider getTotalTimeProvider();

    DeviceInfoProvider getDeviceInfoProvider();

    ProcessInfo getProcessInfo();

    SessionProvider getSessionProvider();

    UserStateSource getUserState();

    /**
     * Same return type as getDeviceIdProvider, just as getIdfa and getEdid match their Provider
     * counterparts; whether each pair yields one object is up to the implementer.
     */
    DeviceIdProvider getDeviceId();

    DeviceInfo getDeviceNames();

    IdfaProvider getIdfa();

    LanguageProvider getLanguage();

    MemoryInfoProvider getMemoryInfo();

    PlayingTimeSupplier getPlayingTime();

    SaykitInfoProvider getSaykitInfo();

    EdidProvider getEdid();

    ReferrerProvider getReferrerProvider();
}
