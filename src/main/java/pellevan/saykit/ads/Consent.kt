package pellevan.saykit.ads

import android.app.AlertDialog
import android.text.method.LinkMovementMethod
import android.widget.TextView
import kotlinx.coroutines.channels.ProducerScope
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.callbackFlow

/**
 * Where the player's consent stands: RequiredState, NotRequiredState or ObtainedState.
 */
interface ConsentStatus

/**
 * True for a state that needs the player's consent.
 */
class ConsentStateCheck {
    operator fun invoke(state: ConsentStatus): Boolean = state == RequiredState.INSTANCE
}

/**
 * The consent state of the player and what the consent parts use from the container.
 */
class ConsentManager(@JvmField val dependencies: SdkDependencies) {
    val state = MutableStateFlow<ConsentStatus>(NotRequiredState.INSTANCE)
}

/**
 * The consent popup a game's plug-in shows: a dialog on the current activity whose answer (true for accept, false for
 * decline) arrives on the returned flow.
 */
class UnityConsentPopup(@JvmField val dependencies: SdkDependencies) {
    fun show(title: String, message: String, acceptLabel: String, declineLabel: String, policyUrl: String): Flow<Any> = callbackFlow {
        ConsentPopupFlow(this@UnityConsentPopup, title, message, acceptLabel, declineLabel, policyUrl)(this)
        awaitClose()
    }
}

/**
 * Builds and shows the consent dialog; its buttons send the answer and close the channel.
 */
internal class ShowConsentPopup(
    private val owner: UnityConsentPopup,
    private val channel: ProducerScope<Any>,
    private val title: String,
    private val message: String,
    private val acceptLabel: String,
    private val declineLabel: String,
    private val policyUrl: String,
) {
    suspend operator fun invoke() {
        val activity = (owner.dependencies.activityProvider() as ActivityProviderImpl).awaitActivity()
        val text = TextView(activity).apply {
            text = android.text.Html.fromHtml("$message<br><a href=\"$policyUrl\">$policyUrl</a>", 0)
            movementMethod = LinkMovementMethod.getInstance()
        }
        AlertDialog.Builder(activity)
            .setTitle(title)
            .setView(text)
            .setCancelable(false)
            .setPositiveButton(acceptLabel) { _, _ -> answer(true) }
            .setNegativeButton(declineLabel) { _, _ -> answer(false) }
            .show()
    }

    private fun answer(accepted: Boolean) {
        channel.trySend(accepted)
        channel.channel.close()
    }
}
