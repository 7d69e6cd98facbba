/*
 * Declares access to the config store and the request factory.
 */
package pellevan.saykit.ads;

public interface ConfigProvider {

  ConfigStore getConfigStore();

  RequestFactory getRequestFactory();

}
