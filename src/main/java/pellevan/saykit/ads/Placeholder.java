/*
 * An empty final class with no fields and only a no-argument constructor.
 */
package pellevan.saykit.ads;

public final class Placeholder {
    public Placeholder() {
    }

}
