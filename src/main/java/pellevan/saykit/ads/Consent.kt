package pellevan.saykit.ads

import android.app.AlertDialog
import android.text.Html
import android.text.TextUtils
import android.text.method.LinkMovementMethod
import android.widget.TextView
import com.google.android.ump.FormError
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.ProducerScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.callbackFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume

/**
 * Where the player's consent stands: RequiredState, NotRequiredState or ObtainedState.
 */
interface ConsentStatus

/**
 * True once the SDK may track: the player's consent is not required, or it is obtained.
 */
class ConsentStateCheck {
    operator fun invoke(state: ConsentStatus): Boolean = state != RequiredState.INSTANCE
}

/**
 * The consent state of the player and what the consent parts use from the container.
 */
class ConsentManager(@JvmField val dependencies: SdkDependencies) {
    val state = MutableStateFlow<ConsentStatus>(NotRequiredState.INSTANCE)

    /**
     * Shows the consent popup and waits for the answer: consent is Required while it is asked, Obtained once it is
     * accepted; a decline leaves it Required.
     */
    suspend fun ask(popup: UnityConsentPopup, title: String, message: String, acceptLabel: String, declineLabel: String, policyUrl: String): Boolean {
        state.value = RequiredState.INSTANCE
        val accepted = popup.show(title, message, acceptLabel, declineLabel, policyUrl).first() as Boolean
        if (accepted) state.value = ObtainedState.INSTANCE
        return accepted
    }

    /**
     * A UMP form error, as the game's plug-in hands it on: logged as a GoogleConsentError, and tracked once as
     * sk_consent_error (its text, and the consent state it arose in) as soon as the SDK may track.
     */
    fun onFormError(error: FormError): Job {
        val consentError = GoogleConsentError(error)
        dependencies.logger().error("[ConsentManager][formError] $consentError")
        val arisenIn = state.value.toString()
        return dependencies.scope.launch { ConsentErrorNotifier(this@ConsentManager, "sk_consent_error", consentError.toString(), arisenIn)(this) }
    }
}

/**
 * The consent popup a game's plug-in shows: a dialog on the current activity whose answer (true for accept, false for
 * decline) arrives on the returned flow, which ends with it.
 */
class UnityConsentPopup(@JvmField val dependencies: SdkDependencies) {
    fun show(title: String, message: String, acceptLabel: String, declineLabel: String, policyUrl: String): Flow<Any> = callbackFlow {
        ConsentPopupFlow(this@UnityConsentPopup, title, message, acceptLabel, declineLabel, policyUrl)(this)
    }
}

/**
 * Builds and shows the consent dialog and waits for a button: it sends the answer and closes the channel. A cancelled
 * wait dismisses the dialog.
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
            val url = TextUtils.htmlEncode(policyUrl)
            text = Html.fromHtml("${TextUtils.htmlEncode(message)}<br><a href=\"$url\">$url</a>", 0)
            movementMethod = LinkMovementMethod.getInstance()
        }
        suspendCancellableCoroutine { continuation ->
            val dialog = AlertDialog.Builder(activity)
                .setTitle(title)
                .setView(text)
                .setCancelable(false)
                .setPositiveButton(acceptLabel) { _, _ -> answer(true, continuation) }
                .setNegativeButton(declineLabel) { _, _ -> answer(false, continuation) }
                .show()
            continuation.invokeOnCancellation { dialog.dismiss() }
        }
    }

    private fun answer(accepted: Boolean, continuation: Continuation<Unit>) {
        channel.trySend(accepted)
        channel.channel.close()
        continuation.resume(Unit)
    }
}
