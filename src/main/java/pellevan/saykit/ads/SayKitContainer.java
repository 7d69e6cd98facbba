/*
 * The SDK's one container: it creates every real class once, in dependency order, and is what each of them takes as
 * its dependencies. The start (pellevan.saykit.SayKit) builds it with the game's context (its Activity or Application) and OkHttpClient.
 */
package pellevan.saykit.ads;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.File;

import kotlinx.coroutines.CoroutineScope;
import kotlinx.coroutines.CoroutineScopeKt;
import kotlinx.coroutines.SupervisorKt;

import okhttp3.OkHttpClient;

import org.jetbrains.annotations.NotNull;

import pellevan.shared.common.AppInfo;
import pellevan.shared.common.CurrentDateTime;
import pellevan.shared.common.TimeDiffer;
import pellevan.shared.platform.CurrentDuration;

/**
 * Each interface it implements is one consumer's view of the same object, so a class built with
 * this sees only the getters its interface declares; where two interfaces name the same need
 * (getDeviceId and getDeviceIdProvider, getLogger and getLogProvider, and others), both getters
 * return the same field, so every consumer shares one instance.
 */
public final class SayKitContainer implements SdkDependencies, AnalyticsStateDependencies, FacebookDependencies,
        MetadataDependencies, SessionStoreDependencies, VolumeDependencies, ContextProvider {
    /**
     * The application context when getApplicationContext() gives one, else the context passed in;
     * the preference files, the files folder and the system services are all reached through it.
     */
    public final Context context;
    public final OkHttpClient httpClient;
    /**
     * The "saykit" preferences file, wrapped; the device id provider is given it and keeps
     * device_id there.
     */
    public final SdkPreferences preferences;
    public final SharedPreferences analyticsPreferences;
    public final SharedPreferences sessionPreferences;
    /**
     * The "saykit_prefs" file that Prefs reads and writes through Locator.container, so Prefs only
     * works once this container has been assigned there.
     */
    public final SharedPreferences prefsStore;
    /**
     * Field initializers run before the constructor body, so this, the clock, the time differ and
     * the other initialized fields exist before the constructor's first assignment.
     */
    public final CoroutineContexts coroutineContexts = new CoroutineContexts();
    /**
     * Built on a SupervisorJob with no parent, so one failing child, such as a PlatformImpl
     * bidding or show coroutine, does not cancel the others; it runs on the io context of
     * coroutineContexts.
     */
    public final CoroutineScope scope;
    /**
     * One clock for the whole container: TimeDiffer is handed this same instance, and PlatformImpl
     * stamps request and load times from it, so all durations come from one source.
     */
    public final CurrentDuration currentDuration = new CurrentDuration();
    public final TimeDiffer timeDiffer = new TimeDiffer(currentDuration);
    public final CurrentDateTime currentDateTime = new CurrentDateTime();
    public final SayKitMetadata metadata;
    public final AppInfo appInfo;
    public final StoredAnalyticsState analyticsState;
    public final SessionStore sessionStore;
    public final EventSender eventSender;
    public final EventTracker eventTracker;
    public final EventJsonBuilder eventJsonBuilder;
    public final EndpointClient endpointClient;
    public final SequenceCounter sequenceCounter = new SequenceCounter();
    public final PlayerIdHolderImpl playerIdHolder = new PlayerIdHolderImpl();
    public final OverrideConfigImpl overrideConfig = new OverrideConfigImpl();
    public final DeviceIdProviderImpl deviceIdProvider;
    public final DeviceInfoProviderImpl deviceInfoProvider = new DeviceInfoProviderImpl();
    public final IdfaProviderImpl idfaProvider;
    public final EdidProviderImpl edidProvider;
    public final SdkVersionProviderImpl sdkVersionProvider;
    public final UserState userState;
    public final LanguageInfo languageInfo;
    public final ReferrerInfo referrerInfo;
    public final MemoryInfoProvider memoryInfo;
    public final NetworkInfo networkInfo;
    public final SdkStorage sdkStorage;
    public final FileStorage fileStorage = new FileStorage();
    public final RemoteConfigHolder settings = new RemoteConfigHolder();
    public final PlayingTimeTracker playingTimeTracker;
    public final SessionPayloadBuilder sessionPayloadBuilder;
    public final RequestFactory requestFactory;
    public final ConfigVersionProvider configVersionProvider = new ConfigVersionProvider();
    public final VendorIdProvider vendorIdProvider;
    public final InstallTimeProvider installTimeProvider;
    public final VersionProvider versionProvider;
    public final CrashReporter crashReporter;
    public final AttributionUrlBuilder attributionUrlBuilder = new AttributionUrlBuilder();
    public final SdkContextWrapper sdkContextWrapper;
    public final FacebookSdkState facebookSdkState;
    public final AudioSettings audioSettings;
    public final VolumeMonitor volumeMonitor;
    public final BrowserLauncherImpl browserLauncher;
    public final UrlOpenerImpl urlOpener;
    public final StoreLinksBuilder storeLinksBuilder;
    public final SubscriptionsOpener subscriptionsOpener;
    public final ActivityProviderImpl activityProvider;
    public final BidCache bidCache;
    public final AmazonAdsImpl amazonAds;
    public final CustomDataBuilder customDataBuilder = new CustomDataBuilder();
    public final RewardedPostBiddingLoader rewardedPlatform;
    public final InterstitialPostBiddingLoader interstitialPlatform;
    public final InterstitialLoader interstitialLoader;
    public final RewardedAdLoader rewardedLoader;
    public final StoreLinkHandler storeLinkHandler;
    public final AppUpdateManager appUpdateManager;
    public final LiveUpdatesInteractor liveUpdatesInteractor;
    public final ConsentManager consentManager;
    public final UnityConsentPopup consentPopup;
    public final PowerSaveOwner powerSaveOwner;
    public final VolumeAwareDelegate volumeAwareDelegate;
    public final FacebookEventLogger facebookEventLogger;
    public final InAppReview inAppReview;
    public final ConfigService configService;
    public final DisplaySchedule displaySchedule;
    public final StateHolder stateHolder = new StateHolder();
    public final AdEventsMediator adEventsMediator;

    /**
     * Fields are assigned in dependency order, and each constructor given this can only rely on
     * fields already assigned before it; a field not yet assigned still reads null at that point,
     * so moving an assignment earlier can hand a dependency a null.
     */
    public SayKitContainer(@NotNull Context context, @NotNull OkHttpClient httpClient) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        this.httpClient = httpClient;
        // Four separate private preference files keep SDK settings, analytics state, session data
        // and Prefs values apart, so one can be cleared without touching the others.
        this.preferences = new SdkPreferences(this.context.getSharedPreferences("saykit", Context.MODE_PRIVATE));
        this.analyticsPreferences = this.context.getSharedPreferences("saykit_analytics", Context.MODE_PRIVATE);
        this.sessionPreferences = this.context.getSharedPreferences("saykit_session", Context.MODE_PRIVATE);
        this.prefsStore = this.context.getSharedPreferences("saykit_prefs", Context.MODE_PRIVATE);
        this.scope = CoroutineScopeKt.CoroutineScope(SupervisorKt.SupervisorJob(null).plus(coroutineContexts.io()));
        // metadata.version is read further down for the SDK version provider, so metadata is built
        // early.
        this.metadata = new SayKitMetadata(this);
        this.appInfo = new AppInfo(this.context);
        // Published here, before the analytics state, so objects from this point on that go
        // through Locator, as Prefs and the HTTP helpers do, find the container; httpClient and
        // the preference files are already set, but later fields are still null.
        Locator.container = this;
        this.analyticsState = new StoredAnalyticsState(this);
        this.sessionStore = new SessionStore(this);
        this.eventSender = new EventSender(this);
        this.eventTracker = new EventTracker(eventSender);
        this.eventJsonBuilder = new EventJsonBuilder(this);
        this.endpointClient = new EndpointClient(this);
        // Constructing the provider writes device_id back, so on a fresh install the random UUID
        // is made and stored at this point and reused on every later start.
        this.deviceIdProvider = new DeviceIdProviderImpl(preferences);
        this.idfaProvider = new IdfaProviderImpl(analyticsState);
        this.edidProvider = new EdidProviderImpl(analyticsState);
        this.sdkVersionProvider = new SdkVersionProviderImpl(metadata.version);
        // UserState, LanguageInfo and ReferrerInfo copy their values out of the analytics state
        // once, here; a later change in the analytics state does not reach them.
        this.userState = new UserState(analyticsState.firstStart);
        this.languageInfo = new LanguageInfo(analyticsState.getLanguage());
        this.referrerInfo = new ReferrerInfo(analyticsState.attributionData.value);
        this.memoryInfo = new MemoryInfoProvider(this.context);
        this.networkInfo = new NetworkInfo(this.context);
        // The folder itself is not made here; FileStorage.write creates it as the parent of the
        // first file written.
        this.sdkStorage = new SdkStorage(new File(this.context.getFilesDir(), "saykit"));
        this.playingTimeTracker = new PlayingTimeTracker(this);
        this.sessionPayloadBuilder = new SessionPayloadBuilder(this);
        this.requestFactory = new RequestFactory(sessionPayloadBuilder);
        this.vendorIdProvider = new VendorIdProvider(analyticsState);
        this.installTimeProvider = new InstallTimeProvider(this.context);
        this.versionProvider = new VersionProvider(appInfo);
        this.crashReporter = new CrashReporter(SayKitLog.INSTANCE.logger());
        this.sdkContextWrapper = new SdkContextWrapper(this);
        this.facebookSdkState = new FacebookSdkState(this);
        this.audioSettings = new AudioSettings(this.context);
        this.volumeMonitor = new VolumeMonitor(this.context);
        this.browserLauncher = new BrowserLauncherImpl(this.context);
        this.urlOpener = new UrlOpenerImpl(browserLauncher);
        this.storeLinksBuilder = new StoreLinksBuilder(this);
        this.subscriptionsOpener = new SubscriptionsOpener(this);
        // Given the constructor's argument, not the application context, so when the game passes
        // its Activity the activity provider receives that Activity.
        this.activityProvider = new ActivityProviderImpl(context);
        this.bidCache = new BidCache(this);
        this.amazonAds = new AmazonAdsImpl(this.context);
        // Both post-bidding platforms are built before the waterfall loaders; platform() hands out
        // the rewarded one, which the rewarded tasks cast to PlatformImpl.
        this.rewardedPlatform = new RewardedPostBiddingLoader(this);
        this.interstitialPlatform = new InterstitialPostBiddingLoader(this);
        this.interstitialLoader = new InterstitialLoader(this);
        this.rewardedLoader = new RewardedAdLoader(this);
        this.storeLinkHandler = new StoreLinkHandler(this);
        this.appUpdateManager = new AppUpdateManager(this);
        this.liveUpdatesInteractor = new LiveUpdatesInteractor(this);
        this.consentManager = new ConsentManager(this);
        this.consentPopup = new UnityConsentPopup(this);
        this.powerSaveOwner = new PowerSaveOwner(this.context);
        this.volumeAwareDelegate = new VolumeAwareDelegate(this);
        this.facebookEventLogger = new FacebookEventLogger(this);
        this.inAppReview = new InAppReview(this);
        // Needs liveUpdatesInteractor already built, since its API is read right here.
        this.configService = new ConfigService(liveUpdatesInteractor.getApi());
        this.displaySchedule = new DisplaySchedule(this);
        // Built last, on EventHub's events flow, the same flow the rewarded listener emits
        // RewardedLoadEvent to.
        this.adEventsMediator = new AdEventsMediator(this, EventHub.INSTANCE.getEvents());
    }

    /**
     * A third name for the event sender, next to getEventSender and getClient.
     */
    public EventSender getEventLogger() {
        return eventSender;
    }

    public StoreLinksBuilder getStoreLinksBuilder() {
        return storeLinksBuilder;
    }

    public StoreLinkHandler getStoreLinkHandler() {
        return storeLinkHandler;
    }

    public UrlOpener getUrlOpener() {
        return urlOpener;
    }

    public LiveUpdatesInteractor getLiveUpdateInteractor() {
        return liveUpdatesInteractor;
    }

    /**
     * The interstitial post-bidding platform, while platform() gives the rewarded one; callers of
     * the two get different objects.
     */
    public AdPlatform getAdPlatform() {
        return interstitialPlatform;
    }

    /**
     * The container is its own context provider, so this and getContext give the same context.
     */
    public ContextProvider getContextOwner() {
        return this;
    }

    @Override
    public Context getContext() {
        return context;
    }

    /**
     * The client from the caller; the HTTP helpers derive per-call clients from it through
     * newBuilder with their own call timeout, leaving this one unchanged.
     */
    @Override
    public OkHttpClient getHttpClient() {
        return httpClient;
    }

    @Override
    public SdkPreferences getPreferences() {
        return preferences;
    }

    @Override
    public SharedPreferences getAnalyticsPreferences() {
        return analyticsPreferences;
    }

    @Override
    public SharedPreferences getSessionPreferences() {
        return sessionPreferences;
    }

    @Override
    public CoroutineScope getScope() {
        return scope;
    }

    @Override
    public CoroutineContexts getCoroutineContexts() {
        return coroutineContexts;
    }

    @Override
    public AppInfo getAppInfo() {
        return appInfo;
    }

    @Override
    public CurrentDateTime getCurrentDateTime() {
        return currentDateTime;
    }

    @Override
    public CurrentDuration getCurrentDuration() {
        return currentDuration;
    }

    @Override
    public TimeDiffer getTimeDiffer() {
        return timeDiffer;
    }

    @Override
    public DeviceIdProvider getDeviceId() {
        return deviceIdProvider;
    }

    @Override
    public DeviceIdProvider getDeviceIdProvider() {
        return deviceIdProvider;
    }

    @Override
    public IdfaProvider getIdfa() {
        return idfaProvider;
    }

    @Override
    public IdfaProvider getIdfaProvider() {
        return idfaProvider;
    }

    @Override
    public SaykitInfoProvider getSaykitInfo() {
        return sdkVersionProvider;
    }

    @Override
    public SdkVersionProvider getSdkVersionProvider() {
        return sdkVersionProvider;
    }

    @Override
    public NetworkInfo getNetworkInfo() {
        return networkInfo;
    }

    @Override
    public EdidProvider getEdid() {
        return edidProvider;
    }

    @Override
    public EdidProvider getEdidProvider() {
        return edidProvider;
    }

    @Override
    public EventSender getEventSender() {
        return eventSender;
    }

    @Override
    public SessionInfoProvider getSession() {
        // The session store is the session info provider, while getSessionProvider returns the
        // analytics state; the two are different objects.
        return sessionStore;
    }

    @Override
    public FirstStartProvider getFirstStart() {
        return userState;
    }

    @Override
    public UserStateSource getUserState() {
        return userState;
    }

    @Override
    public DeviceInfo getDeviceNames() {
        return deviceInfoProvider;
    }

    @Override
    public DeviceInfoProvider getDeviceInfoProvider() {
        return deviceInfoProvider;
    }

    @Override
    public Settings getSettings() {
        return settings;
    }

    /**
     * Read from RemoteConfigManager at each call, never stored, so callers get the settings of
     * whatever config is current at that moment; getConfig and remoteConfig work the same way.
     */
    @Override
    public AdsSettings getAdsSettings() {
        return RemoteConfigManager.config.getAds_settings();
    }

    /**
     * The analytics state serves both as playing-time store and, through getSessionProvider, as
     * session provider.
     */
    @Override
    public PlayingTimeStore getPlayingTimeStore() {
        return analyticsState;
    }

    @Override
    public TotalTimeProvider getTotalTimeProvider() {
        return playingTimeTracker;
    }

    /**
     * The playing-time tracker answers both getTotalTimeProvider and getPlayingTime.
     */
    @Override
    public PlayingTimeSupplier getPlayingTime() {
        return playingTimeTracker;
    }

    @Override
    public ProcessInfo getProcessInfo() {
        return memoryInfo;
    }

    @Override
    public MemoryInfoProvider getMemoryInfo() {
        return memoryInfo;
    }

    @Override
    public SessionProvider getSessionProvider() {
        return analyticsState;
    }

    @Override
    public LanguageProvider getLanguage() {
        return languageInfo;
    }

    @Override
    public ReferrerProvider getReferrerProvider() {
        return referrerInfo;
    }

    @Override
    public OverrideConfig getOverrideConfig() {
        return overrideConfig;
    }

    /**
     * The endpoint client serves as the event queue, separate from the event sender.
     */
    @Override
    public EventQueue getEventQueue() {
        return endpointClient;
    }

    @Override
    public PlayerIdHolder getPlayerIdHolder() {
        return playerIdHolder;
    }

    /**
     * Fetched from SayKitLog at each call; getLogProvider and logger() do the same.
     */
    @Override
    public LogProvider getLogger() {
        return SayKitLog.INSTANCE.logger();
    }

    @Override
    public LogProvider getLogProvider() {
        return SayKitLog.INSTANCE.logger();
    }

    @Override
    public SequenceCounter getSequenceCounter() {
        return sequenceCounter;
    }

    @Override
    public EventTypes getEventTypes() {
        // EventTypes is a singleton object, handed out as is.
        return EventTypes.INSTANCE;
    }

    @Override
    public EventBuilder getEventBuilder() {
        return eventJsonBuilder;
    }

    @Override
    public SdkStorage getSdkStorage() {
        return sdkStorage;
    }

    @Override
    public ConfigStore getConfigStore() {
        return fileStorage;
    }

    @Override
    public RequestFactory getRequestFactory() {
        return requestFactory;
    }

    @Override
    public BrowserLauncher getBrowserLauncher() {
        return browserLauncher;
    }

    @Override
    public FacebookSdkState getSdkState() {
        return facebookSdkState;
    }

    /**
     * The event sender again, here as the event client.
     */
    @Override
    public EventClient getClient() {
        return eventSender;
    }

    @Override
    public AudioSettings getAudioSettings() {
        return audioSettings;
    }

    @Override
    public VolumeMonitor getVolumeMonitor() {
        return volumeMonitor;
    }

    @Override
    public RemoteConfig getConfig() {
        return RemoteConfigManager.config;
    }

    @Override
    public Logger logger() {
        return SayKitLog.INSTANCE.logger();
    }

    @Override
    public EventTracker tracker() {
        return eventTracker;
    }

    @Override
    public RemoteConfig remoteConfig() {
        return RemoteConfigManager.config;
    }

    @Override
    public ActivityProvider activityProvider() {
        return activityProvider;
    }

    /**
     * The bid cache serves as the bid provider.
     */
    @Override
    public BidProvider bidProvider() {
        return bidCache;
    }

    /**
     * The rewarded post-bidding platform; RewardedTasks casts what this returns to PlatformImpl,
     * so it has to remain one.
     */
    @Override
    public RewardedPlatform platform() {
        return rewardedPlatform;
    }

    @Override
    public CustomDataBuilder customDataBuilder() {
        return customDataBuilder;
    }

    @Override
    public AmazonAds amazonAds() {
        return amazonAds;
    }
}
