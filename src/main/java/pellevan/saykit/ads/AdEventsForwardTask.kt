/*
 * Suspends for as long as it collects the ad platform's adEvents into a ForwardingCollector built
 * on the owner's showEvents.
 */
package pellevan.saykit.ads

class AdEventsForwardTask(
    private val owner: AdEventsMediator,
) {
    suspend operator fun invoke() {
        with(owner.dependencies.adPlatform) {
            adEvents.collect(ForwardingCollector(owner.showEvents))
        }
    }
}
