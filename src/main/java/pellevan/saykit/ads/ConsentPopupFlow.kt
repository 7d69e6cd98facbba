/*
 * Shows the consent popup on the main coroutine context from the dependencies, and its results are
 * sent through the producer channel it is handed. Closing that channel calls hide, which only
 * writes a debug log.
 */
package pellevan.saykit.ads

import kotlinx.coroutines.withContext
import kotlinx.coroutines.channels.ProducerScope

internal class ConsentPopupFlow(
    private val owner: UnityConsentPopup,
    private val title: String,
    private val message: String,
    private val acceptLabel: String,
    private val declineLabel: String,
    private val policyUrl: String
) {
    private fun hide(cause: Throwable?) {
        owner.dependencies.logger().debug("[UnityConsentPopup][hide]")
    }

    suspend operator fun invoke(channel: ProducerScope<Any>) {
        // The handler is registered before the popup starts, so hide runs however the channel
        // closes. A channel accepts only one such handler, so a second invoke on the same channel
        // would throw IllegalStateException.
        channel.invokeOnClose(::hide)
        withContext(owner.dependencies.coroutineContexts.main()) {
            ShowConsentPopup(owner, channel, title, message, acceptLabel, declineLabel, policyUrl)()
        }
    }
}
