/*
 * Wraps a UMP FormError so that equality and hashing follow the wrapped error alone. toString
 * prints its error code and message for logs and tracking.
 */
package pellevan.saykit.ads

import com.google.android.ump.FormError

internal class GoogleConsentError(val formError: FormError) {
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is GoogleConsentError) return false

        if (formError != other.formError) return false

        return true
    }

    override fun hashCode(): Int {
        return formError.hashCode()
    }

    override fun toString(): String {
        return "GoogleConsentError(code=${formError.errorCode}, message=${formError.message})"
    }
}
