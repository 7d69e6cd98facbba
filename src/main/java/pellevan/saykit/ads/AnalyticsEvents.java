/*
 * Forwards analytics events to the EventJsonBuilder behind an EventSender's delegate. A flags
 * bitmask swaps chosen arguments for their defaults before trackEvent is called.
 */
package pellevan.saykit.ads;

public abstract class AnalyticsEvents {
  public static void sendEvent(EventSender eventSender, String name, boolean technical, boolean fast, String session, String time, int value, int value1, int value2, int value3, String extra1, String extra2, String extra3, int flags) {
    // Each set bit replaces one argument with false, null or 0: 0x2 technical, 0x4 fast, 0x8
    // session, 0x10 time, 0x20 to 0x100 the four ints, and 0x200 to 0x800 the three extras. For
    // example, flags 0x60 send value and value1 as 0.
    boolean technical2 = (flags & 2) != 0 ? false : technical;
    boolean fast2 = (flags & 4) != 0 ? false : fast;
    String session2 = (flags & 8) != 0 ? null : session;
    String time2 = (flags & 0x10) != 0 ? null : time;
    int param1 = (flags & 0x20) != 0 ? 0 : value;
    int param2 = (flags & 0x40) != 0 ? 0 : value1;
    int param3 = (flags & 0x80) != 0 ? 0 : value2;
    int param4 = (flags & 0x100) != 0 ? 0 : value3;
    String extra12 = (flags & 0x200) != 0 ? null : extra1;
    String extra22 = (flags & 0x400) != 0 ? null : extra2;
    String extra32 = (flags & 0x800) != 0 ? null : extra3;
    ((EventJsonBuilder)eventSender.delegate.getEventBuilder()).trackEvent(param1, param2, param3, param4, name, extra12, extra22, extra32, session2, time2, technical2, fast2);
  }

  /**
   * Only bits 0x20 to 0x100, 0x400 and 0x800 apply here. extra1 always passes through, the session
   * and time strings are null, and technical and fast are false.
   */
  public static void sendTimedEvent(EventSender eventSender, String name, long duration, long appDuration, long sysDuration, long time, String extra1, String extra2, String extra3, int flags) {
    // The four longs fill trackEvent's numeric slots in order: duration, appDuration, sysDuration,
    // then time.
    long duration2_ = (flags & 0x20) != 0 ? 0L : duration;
    long appDuration2_ = (flags & 0x40) != 0 ? 0L : appDuration;
    long sysDuration2_ = (flags & 0x80) != 0 ? 0L : sysDuration;
    long time_ = (flags & 0x100) != 0 ? 0L : time;
    String extra2_ = (flags & 0x400) != 0 ? null : extra2;
    String extra3_ = (flags & 0x800) != 0 ? null : extra3;
    ((EventJsonBuilder)eventSender.delegate.getEventBuilder()).trackEvent(duration2_, appDuration2_, sysDuration2_, time_, name, extra1, extra2_, extra3_, null, null, false, false);
  }
}
