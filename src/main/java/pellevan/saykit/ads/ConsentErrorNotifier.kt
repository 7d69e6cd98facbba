package pellevan.saykit.ads

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.first

internal class ConsentErrorNotifier(
    private val owner: ConsentManager,
    private val title: String,
    private val message: String,
    private val buttonLabel: String
) {
    suspend operator fun invoke(scope: CoroutineScope) {
        // This suspends until a state passes ConsentStateCheck, then tracks the event exactly
        // once.
        owner.state.first { ConsentStateCheck()(it) }
        owner.dependencies.tracker().track(title, message = message, details = buttonLabel)
    }
}
