/*
 * Holds an immutable name, integer code and value; the constructor takes name first.
 */
package pellevan.saykit.ads;

public final class SessionInfo {
  public final int code;
  public final String name;
  public final String value;

  public SessionInfo(String name, int code, String value) {
    this.code = code;
    this.name = name;
    this.value = value;
  }
}
