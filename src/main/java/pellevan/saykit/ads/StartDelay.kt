/*
 * Suspends the caller through DelayService with fixed arguments, then returns.
 */
package pellevan.saykit.ads

import kotlin.time.Duration.Companion.seconds

internal suspend fun awaitStartDelay() {
    DelayService.delay(15, 2.seconds)
}
