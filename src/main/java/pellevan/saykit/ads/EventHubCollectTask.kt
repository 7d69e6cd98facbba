/*
 * Suspends for as long as it collects every EventHub event into EventHubCollector.
 */
package pellevan.saykit.ads

class EventHubCollectTask {
    suspend operator fun invoke() {
        EventHub.events
            .collect(EventHubCollector)
    }
}
