package pellevan.saykit.ads;

public abstract class FeSwitchMap {
  public static final int[] $SwitchMap$pellevan$saykit$ads$LoadMode;

  static {
    // Index 1 maps to case 1 and index 0 to case 2. All other slots stay 0.
    int[] mapping = new int[LoadMode.allValues().length];
    try {
      LoadModeValue companion = LoadMode.Companion;
      mapping[1] = 1;
    } catch (NoSuchFieldError e) {}
    try {
      LoadModeValue companion = LoadMode.Companion;
      mapping[0] = 2;
    } catch (NoSuchFieldError e) {}
    $SwitchMap$pellevan$saykit$ads$LoadMode = mapping;
  }
}
