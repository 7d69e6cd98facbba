// Stand-in for the id table of the maker's event-sending library (by.pellevan): the ids of the urls
// SayEndpoint sends to. The ids are this stand-in's own; the short names are the library's.
package by.pellevan;

public final class r {
  /** The event endpoint, https://live.example/live/events. */
  public static final int a = 1;

  private r() {
  }
}
