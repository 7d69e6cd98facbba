package pellevan.saykit.ads;

/**
 * What EventJsonBuilder offers: it is the event builder.
 */
public interface EventComponents extends EventBuilder {
}
