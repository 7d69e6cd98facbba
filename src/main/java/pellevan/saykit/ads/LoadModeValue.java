/*
 * Declares an empty final class with no fields or methods.
 */
package pellevan.saykit.ads;

public final class LoadModeValue {}
