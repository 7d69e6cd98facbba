package pellevan.saykit.ads;

/**
 * Declares no methods; EventJsonBuilder casts it to EventQueueImpl to enqueue.
 */
public interface EventQueue {
}
