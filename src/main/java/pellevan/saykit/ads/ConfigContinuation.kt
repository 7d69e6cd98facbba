/*
 * Holds the suspended state of ConfigService.load; when resumed it stores the resumed value, sets
 * the top bit of i and calls load again with itself as the continuation.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE", "EXPOSED_SUPER_CLASS")

package pellevan.saykit.ads

import kotlin.coroutines.Continuation
import kotlin.coroutines.jvm.internal.ContinuationImpl

// Resumes ConfigService.load after a suspension point.
class ConfigContinuation(
    val owner: ConfigService,
    completion: Continuation<Any?>?
) : ContinuationImpl(completion) {
    var result: Any? = null
    var client: ConfigService? = null
    var key: String? = null
    var i = 0

    override fun invokeSuspend(result: Result<Any?>): Any? {
        // getOrThrow rethrows a failed resumption here, so load is not called again on error.
        this.result = result.getOrThrow()
        i = i or Int.MIN_VALUE
        return owner.load(null, this)
    }
}
