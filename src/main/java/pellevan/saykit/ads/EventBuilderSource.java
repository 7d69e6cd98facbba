package pellevan.saykit.ads;

/**
 * Supplies the event builder used to send analytics events.
 */
public interface EventBuilderSource {

  EventBuilder getEventBuilder();

}
