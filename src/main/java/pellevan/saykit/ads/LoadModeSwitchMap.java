/*
 * Gives each LoadMode ordinal a case number for switches on LoadMode. If a lookup in the static
 * block throws NoSuchFieldError, that slot stays 0.
 */
package pellevan.saykit.ads;

public abstract class LoadModeSwitchMap {
  public static final int[] $SwitchMap$pellevan$saykit$ads$LoadMode;

  static {
    // Always maps to case 1 and Default to case 2.
    int[] mapping = new int[LoadMode.allValues().length];
    try {
      mapping[LoadMode.Always.ordinal()] = 1;
    } catch (NoSuchFieldError e) {}
    try {
      mapping[LoadMode.Default.ordinal()] = 2;
    } catch (NoSuchFieldError e) {}
    $SwitchMap$pellevan$saykit$ads$LoadMode = mapping;
  }
}
