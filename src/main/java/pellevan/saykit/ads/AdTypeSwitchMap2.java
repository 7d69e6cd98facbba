/*
 * Maps each AdType ordinal to a switch case number: Interstitial to 1, Rewarded to 2, and any
 * other constant stays 0.
 */
package pellevan.saykit.ads;

public abstract class AdTypeSwitchMap2 {
  public static final int[] $SwitchMap$pellevan$saykit$ads$AdType;

  static {
    int[] mapping = new int[AdType.values().length];
    try {
      mapping[AdType.Interstitial.ordinal()] = 1;
    } catch (NoSuchFieldError e) {}
    try {
      mapping[AdType.Rewarded.ordinal()] = 2;
    } catch (NoSuchFieldError e) {}
    $SwitchMap$pellevan$saykit$ads$AdType = mapping;
  }
}
