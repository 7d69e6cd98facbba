/*
 * Holds a first-start timestamp and two lists, stored events and analyzed event names, with plain
 * getters and setters; both lists start empty, and the setters replace them outright.
 */
package pellevan.saykit.ads;

import java.util.ArrayList;
import java.util.List;

public class AnalyticsState {

  /**
   * Stays 0 until a setter assigns it.
   */
  private int FirstStartTimestamp;
  private List<StoredEvent> Data = new ArrayList<>();
  private List<String> AnalyzedEvents = new ArrayList();

  public final List<String> getAnalyzedEvents() {
    return this.AnalyzedEvents;
  }

  public final List<StoredEvent> getData() {
    return this.Data;
  }

  public final int getFirstStartTimestamp() {
    return this.FirstStartTimestamp;
  }

  public final void setAnalyzedEvents(List<String> analyzedEvents) {
    this.AnalyzedEvents = analyzedEvents;
  }

  public final void setData(List<StoredEvent> data) {
    this.Data = data;
  }

  public final void setFirstStartTimestamp(int firstStartTimestamp) {
    this.FirstStartTimestamp = firstStartTimestamp;
  }

}
