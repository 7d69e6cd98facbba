package pellevan.saykit.ads;

/**
 * Everything the SDK's classes take from the container: the container (SayKitContainer) implements it.
 */
public interface SdkDependencies extends ConfigProvider, HttpClientProvider, EventDependencies, PlayingTimeSource, SdkContext, AppComponent, AppInfoProvider,
        SubscriptionsDependencies, EventBuilderSource, RewardedLoaderDependencies, LoaderDependencies {
}
