package pellevan.saykit.ads

import kotlinx.coroutines.flow.Flow

/**
 * A source of ad events: an ad platform's MAX callbacks as events.
 */
interface AdProvider {
    val adEvents: Flow<AdEvent>
}
