/*
 * Holds one mutable int setting, 0 until set, with a getter and a setter.
 */
package pellevan.saykit.ads;

public final class ReloadConfigHolder {

  private int reloadConfig;

  public final int getReloadConfig() {
    return this.reloadConfig;
  }

  public final void setReloadConfig(int reloadConfig) {
    this.reloadConfig = reloadConfig;
  }

}
