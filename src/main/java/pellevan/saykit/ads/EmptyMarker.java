/*
 * Declares no fields or methods; an instance holds no data.
 */
package pellevan.saykit.ads;

public final class EmptyMarker {
}
