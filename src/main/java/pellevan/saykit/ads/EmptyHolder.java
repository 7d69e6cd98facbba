/*
 * Declares no fields or methods, so its instances carry no state.
 */
package pellevan.saykit.ads;

public final class EmptyHolder {
}
