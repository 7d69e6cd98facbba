package pellevan.saykit.ads;

/**
 * Takes each built event JSON; EndpointClient sends it through the event endpoint.
 */
public interface EventQueue {
  void send(boolean isTechnical, boolean fast, String json);
}
