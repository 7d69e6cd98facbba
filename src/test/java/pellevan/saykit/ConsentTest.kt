/*
 * Drives the SDK's consent popup and consent-error tracking under Robolectric, through the Host
 * rule that starts the SDK against the test backend. The popup helper clears the shadow dialog
 * registry, asks SayKit for the popup and runs the main looper until the newest alert dialog
 * shows, so each call returns the dialog it just opened. The first test checks the popup's texts,
 * its link and the consent state after each answer. The second holds a form error back while the
 * state is Required and expects exactly one tracked event once the state allows it.
 */
package pellevan.saykit

import android.app.Activity
import android.app.AlertDialog
import android.content.DialogInterface
import android.text.Spanned
import android.text.style.URLSpan
import android.widget.TextView
import com.google.android.ump.FormError
import java.util.concurrent.CopyOnWriteArrayList
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLog
import pellevan.saykit.Host.waitFor
import pellevan.saykit.ads.DebugLevelRegistry
import pellevan.saykit.ads.GoogleConsentError
import pellevan.saykit.ads.NotRequiredState
import pellevan.saykit.ads.ObtainedState
import pellevan.saykit.ads.RequiredState
import pellevan.saykit.ads.SayKitLog

/** J15: the consent popup, the consent states and the UMP error notice. */
@RunWith(RobolectricTestRunner::class)
class ConsentTest {
    @get:Rule val host = Host()

    private fun popup(answers: MutableList<Boolean>): AlertDialog {
        // Clearing the registry keeps getLatestAlertDialog from returning an earlier dialog; the
        // second popup in the first test relies on this.
        ShadowDialog.reset()
        SayKit.showConsentPopup("Privacy", "We ask <first>", "Accept", "Decline", "https://example.com/privacy") { answers.add(it) }
        // The popup appears only after the main looper runs, so the looper is idled until the new
        // dialog reports it is showing.
        waitFor { ShadowAlertDialog.getLatestAlertDialog()?.isShowing == true }
        return ShadowAlertDialog.getLatestAlertDialog()
    }

    @Test
    fun thePopupShowsItsTextsAndSendsEachAnswerToTheCaller() {
        val sdk = host.startAndLoad()
        // Logging is turned on at level 1 so that the popup's hide message reaches ShadowLog,
        // which the test waits for after the first answer.
        SayKitLog.logger().enabled = true
        DebugLevelRegistry.setLevel(SayKitLog.tag, 1)
        // The intent opened by the link click is read from this activity's shadow.
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val answers = CopyOnWriteArrayList<Boolean>()

        val dialog = popup(answers)
        assertEquals("Privacy", shadowOf(dialog).title)
        assertEquals("Accept", dialog.getButton(DialogInterface.BUTTON_POSITIVE).text)
        assertEquals("Decline", dialog.getButton(DialogInterface.BUTTON_NEGATIVE).text)
        val text = shadowOf(dialog).view as TextView
        // The check is startsWith because the message may carry more text after it, such as the
        // link. The angle brackets must come through as written and not be read as markup.
        assertTrue(text.text.toString(), text.text.startsWith("We ask <first>"))
        // Before any answer the consent state is Required.
        assertEquals(RequiredState.INSTANCE, sdk.consentManager.state.value)
        (text.text as Spanned).getSpans(0, text.text.length, URLSpan::class.java).single().onClick(text)
        assertEquals("https://example.com/privacy", shadowOf(activity).nextStartedActivity.dataString)
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // The answer reaches the callback only after the looper runs, so the test waits for it.
        waitFor { answers == listOf(true) }
        assertEquals(ObtainedState.INSTANCE, sdk.consentManager.state.value)
        waitFor { ShadowLog.getLogsForTag(SayKitLog.tag).any { it.msg == "[UnityConsentPopup][hide]" } }

        // The same list collects both answers, so [true, false] is expected; declining sets the
        // state back to Required.
        popup(answers).getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        waitFor { answers == listOf(true, false) }
        assertEquals(RequiredState.INSTANCE, sdk.consentManager.state.value)
    }

    @Test
    fun aFormErrorIsTrackedOnceAndOnlyWhenTheSdkMayTrack() {
        // The config need not be loaded here, so start() is enough.
        val sdk = host.start()
        val manager = sdk.consentManager
        val error = FormError(2, "timeout")
        // GoogleConsentError compares by value, and its text form is what the tracked event
        // carries in extra.
        assertEquals(GoogleConsentError(error), GoogleConsentError(error))
        assertEquals("GoogleConsentError(code=2, message=timeout)", GoogleConsentError(error).toString())

        manager.state.value = RequiredState.INSTANCE
        val notifier = manager.onFormError(error)
        // After 200 ms under Required the notifier must still be active, which means nothing has
        // been tracked yet.
        Thread.sleep(200)
        assertTrue(notifier.isActive)
        // Obtained is a state that lets the notifier finish.
        manager.state.value = ObtainedState.INSTANCE
        waitFor { notifier.isCompleted }
        // Later state changes must not track the error again; the count of one below covers this.
        manager.state.value = RequiredState.INSTANCE
        manager.state.value = NotRequiredState.INSTANCE
        sdk.endpointClient.endpoint.e()
        waitFor { host.backend.events().any { it["event"].asString == "sk_consent_error" } }
        val tracked = host.backend.events().filter { it["event"].asString == "sk_consent_error" }
        assertEquals(1, tracked.size)
        // extra2 reads Required, the state at the time the error was raised.
        assertEquals("GoogleConsentError(code=2, message=timeout)", tracked[0]["extra"].asString)
        assertEquals("Required", tracked[0]["extra2"].asString)
    }
}
