/*
 * Reports a consent error to the tracker once the owner's state flow emits a value that
 * ConsentStateCheck accepts; invoke suspends until such a value arrives, so the event may be sent
 * much later or never.
 */
package pellevan.saykit.ads

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.first

internal class ConsentErrorNotifier(
    private val owner: ConsentManager,
    private val eventName: String,
    private val error: String,
    private val arisenIn: String
) {
    suspend operator fun invoke(scope: CoroutineScope) {
        owner.state.first { ConsentStateCheck()(it) }
        owner.dependencies.tracker().track(eventName, message = error, details = arisenIn)
    }
}
