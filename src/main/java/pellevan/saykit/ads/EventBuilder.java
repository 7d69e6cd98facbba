package pellevan.saykit.ads;

/**
 * The builder that turns events into JSON; EventJsonBuilder is the one implementation.
 */
public interface EventBuilder {
}
