/*
 * Implements EventBuilderSource by returning the event builder of the SdkDependencies it wraps.
 */
package pellevan.saykit.ads;

public final class EventSender implements EventBuilderSource, EventClient {

  public final EventBuilderSource delegate;

  public EventSender(SdkDependencies sdk) {
    this.delegate = sdk;
  }

  @Override
  public final EventBuilder getEventBuilder() {
    return this.delegate.getEventBuilder();
  }

}
