package pellevan.saykit.ads;

/**
 * Opens the store's subscription management; SubscriptionsOpener is the implementation.
 */
public interface SubscriptionsComponent {
}
