/*
 * Implements ConfigProvider by forwarding both getters to the SdkDependencies passed in, which the
 * constructor stores as a ConfigProvider.
 */
package pellevan.saykit.ads;

public final class ConfigProviderWrapper implements ConfigProvider {

  public final ConfigProvider delegate;

  public ConfigProviderWrapper(SdkDependencies sdk) {
    this.delegate = sdk;
  }

  @Override
  public final ConfigStore getConfigStore() {
    return this.delegate.getConfigStore();
  }

  @Override
  public final RequestFactory getRequestFactory() {
    return this.delegate.getRequestFactory();
  }

}
