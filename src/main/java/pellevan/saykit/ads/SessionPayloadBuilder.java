/*
 * Builds the JSON session payload from device, app, user, timing and referrer data reached through
 * SdkDependencies, and forwards each AppComponent getter to that delegate unchanged. buildPayload
 * reads each source once and casts several of them to their concrete implementations. It has two
 * side effects: it calls accumulate on the playing-time tracker, and on a first start with a
 * referrer it marks the referrer as sent.
 */
package pellevan.saykit.ads;

import com.google.gson.JsonObject;

import kotlin.time.Duration;

import pellevan.shared.common.AppInfo;
import pellevan.shared.common.CurrentDateTime;
import pellevan.shared.util.AnyKt;

public final class SessionPayloadBuilder implements AppComponent {

  public final AppComponent delegate;

  /**
   * This and the other overridden getters return the delegate's object as is.
   */
  @Override
  public final AppInfo getAppInfo() {
    return this.delegate.getAppInfo();
  }

  @Override
  public final CurrentDateTime getCurrentDateTime() {
    return this.delegate.getCurrentDateTime();
  }

  public final String buildPayload(int v) {
    JsonObject jsonObject = new JsonObject();
    // Read once and used both for the first_start property and to gate the install referrer below.
    boolean firstStart = ((UserState) this.delegate.getUserState()).firstStart;
    // These casts to concrete provider classes throw ClassCastException if the delegate returns
    // another implementation.
    jsonObject.addProperty("device_id", ((DeviceIdProviderImpl) this.delegate.getDeviceId()).id);
    jsonObject.addProperty("device_name", ((DeviceInfoProviderImpl) this.delegate.getDeviceNames()).name);
    jsonObject.addProperty("device_os", ((DeviceInfoProviderImpl) this.delegate.getDeviceNames()).os);
    jsonObject.addProperty("first_start", firstStart);
    // Always written as 0.
    jsonObject.addProperty("graphics_memory", 0);
    ((RemoteConfigHolder) this.delegate.getSettings()).getClass();
    // The settings holder above is only dereferenced; the hash comes from the static
    // RemoteConfigManager.config runtime section.
    jsonObject.addProperty("hash", RemoteConfigManager.config.getRuntime().getHash());
    jsonObject.addProperty("idfa", ((IdfaProviderImpl) this.delegate.getIdfa()).getIdfa());
    jsonObject.addProperty("lng", ((LanguageInfo) this.delegate.getLanguage()).language.getCode());
    // Total RAM is integer-divided by 1048576 (1024 * 1024) and cast to int; e.g. 4294967296 gives
    // 4096.
    jsonObject.addProperty("memory", Integer.valueOf((int) (this.delegate.getMemoryInfo().platform.getSystemInfo().calculateRam().getTotal() / 1048576)));
    PlayingTimeTracker playingTimeTracker = (PlayingTimeTracker) this.delegate.getPlayingTime();
    long playingTime;
    // Locking the tracker makes accumulate and the read of accumulatedTime one step for any other
    // code that synchronizes on the same tracker.
    synchronized (playingTimeTracker) {
      playingTimeTracker.accumulate();
      playingTime = playingTimeTracker.accumulatedTime;
    }
    // accumulatedTime holds a Kotlin Duration as a long, so it is converted to whole seconds
    // before writing.
    jsonObject.addProperty("ptime", Long.valueOf(Durations.getInWholeSeconds_impl(playingTime)));
    // The integer SDK version is turned into a string before it is added.
    jsonObject.addProperty("saykit", AnyKt.getAsString(Integer.valueOf(((SdkVersionProviderImpl) this.delegate.getSaykitInfo()).version)));
    // Written exactly as the caller passes it.
    jsonObject.addProperty("v", v);
    jsonObject.addProperty("version", this.delegate.getAppInfo().getVersion().getName());
    // client_time and edid are left out when null rather than written as JSON null.
    String timezone = this.delegate.getCurrentDateTime().getValueWithTimezone();
    if (timezone != null) {
      jsonObject.addProperty("client_time", timezone);
    }
    String edid = ((EdidProviderImpl) this.delegate.getEdid()).getEdid();
    if (edid != null) {
      jsonObject.addProperty("edid", edid);
    }
    jsonObject.addProperty("session_id", this.delegate.getSessionProvider().getSessionId());
    // install_referrer is added only on a first start with a non-null referrer.
    if (firstStart) {
      String referrer = ((ReferrerInfo) this.delegate.getReferrerProvider()).installReferrer;
      if (referrer != null) {
        jsonObject.addProperty("install_referrer", referrer);
        ((StoredAnalyticsState) this.delegate.getPlayingTimeStore()).markInstallReferrerSent();
      }
    }
    // JsonObject.toString yields compact JSON with properties in insertion order.
    return jsonObject.toString();
  }

  /**
   * The same SdkDependencies object backs buildPayload and every forwarding getter.
   */
  public SessionPayloadBuilder(SdkDependencies sdk) {
    this.delegate = sdk;
  }

  @Override
  public final DeviceIdProvider getDeviceId() {
    return this.delegate.getDeviceId();
  }

  @Override
  public final IdfaProvider getIdfa() {
    return this.delegate.getIdfa();
  }

  @Override
  public final LanguageProvider getLanguage() {
    return this.delegate.getLanguage();
  }

  @Override
  public final DeviceInfo getDeviceNames() {
    return this.delegate.getDeviceNames();
  }

  @Override
  public final MemoryInfoProvider getMemoryInfo() {
    return this.delegate.getMemoryInfo();
  }

  @Override
  public final PlayingTimeSupplier getPlayingTime() {
    return this.delegate.getPlayingTime();
  }

  @Override
  public final SessionProvider getSessionProvider() {
    return this.delegate.getSessionProvider();
  }

  @Override
  public final Settings getSettings() {
    return this.delegate.getSettings();
  }

  @Override
  public final UserStateSource getUserState() {
    return this.delegate.getUserState();
  }

  @Override
  public final SaykitInfoProvider getSaykitInfo() {
    return this.delegate.getSaykitInfo();
  }

  @Override
  public final EdidProvider getEdid() {
    return this.delegate.getEdid();
  }

  @Override
  public final ReferrerProvider getReferrerProvider() {
    return this.delegate.getReferrerProvider();
  }

  @Override
  public final AdsSettings getAdsSettings() {
    return this.delegate.getAdsSettings();
  }

  @Override
  public final NetworkInfo getNetworkInfo() {
    return this.delegate.getNetworkInfo();
  }

  @Override
  public final PlayingTimeStore getPlayingTimeStore() {
    return this.delegate.getPlayingTimeStore();
  }

  @Override
  public final DeviceIdProvider getDeviceIdProvider() {
    return this.delegate.getDeviceIdProvider();
  }

  @Override
  public final IdfaProvider getIdfaProvider() {
    return this.delegate.getIdfaProvider();
  }

  @Override
  public final SdkVersionProvider getSdkVersionProvider() {
    return this.delegate.getSdkVersionProvider();
  }

  @Override
  public final EdidProvider getEdidProvider() {
    return this.delegate.getEdidProvider();
  }

  @Override
  public final TotalTimeProvider getTotalTimeProvider() {
    return this.delegate.getTotalTimeProvider();
  }

  @Override
  public final DeviceInfoProvider getDeviceInfoProvider() {
    return this.delegate.getDeviceInfoProvider();
  }

  @Override
  public final ProcessInfo getProcessInfo() {
    return this.delegate.getProcessInfo();
  }
}
