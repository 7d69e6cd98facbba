/*
 * Sends one live-updates request through the interactor's API and applies the response, holding
 * the interactor's mutex so that requests run one at a time. Each payload field comes from
 * whichever request interface the request implements, falling back to null or false otherwise.
 * Response parts are applied in a fixed order, then onUpdatesApplied runs, then any bids are
 * emitted.
 */
package pellevan.saykit.ads

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.sync.withLock

class LiveUpdateRequestLambda(
    private val interactor: LiveUpdatesInteractor,
    private val request: LiveUpdatesRequest
) : suspend (CoroutineScope) -> Unit {
    /**
     * The scope is ignored. This override lets the object be passed wherever a suspend
     * (CoroutineScope) -> Unit block is expected.
     */
    override suspend fun invoke(scope: CoroutineScope) = invoke()

    suspend operator fun invoke() = interactor.mutex.withLock {

        // The check runs inside the lock, so nothing is sent unless justLoaded is true at the
        // moment this request holds the mutex.
        if (!interactor.justLoaded) {
            return@withLock
        }

        interactor.logger.log("[LiveUpdates][Interactor][request] kind=${request.kind()} adInfo=${request.adInfo()}")
        val adType = when (request) {
            is AdTypeRequest -> request.adType()
            is AdTypeTestGroupsRequest -> request.adType()
            is AdTypeChangeRequest -> request.adType()
            else -> null
        }
        val testGroups = (request as? AdTypeTestGroupsRequest)?.testGroups()
        val abGroup = (request as? AbGroupRequest)?.abGroup()
        val gotIronSourceId = when (request) {
            is IronSourceIdRequest -> request.gotIronSourceId()
            is IronSourceRequest -> request.gotIronSourceId()
            else -> false
        }
        val adInfo = request.adInfo()
        val defaultAdsGroup = interactor.configProvider.config.findDefaultAdsGroup()
        // A null response returns early, leaving all settings untouched and emitting no bids.
        val response = interactor.api.requestLiveUpdatesV3(
            LiveUpdatesPayload(
                kind = request.kind(),
                adInfo = adInfo,
                gotIronSourceId = gotIronSourceId,
                adType = adType?.asText(),
                defaultTimers = defaultAdsGroup?.timers,
                testGroups = testGroups,
                abGroup = abGroup,
                session = (request as? LiveUpdateParams)?.sessionId,
                label = (request as? LiveUpdateParams)?.sessionLabel,
            )
        ) ?: return@withLock

        interactor.applyUpdate(response.settings)
        interactor.applyUpdate(response.timers)
        interactor.applyUpdate(response.flags)
        interactor.applyUpdate(response.groups)
        interactor.onUpdatesApplied()
        // Bids are emitted one by one while the mutex is still held, so a slow collector of bids
        // delays the next request.
        response.bids?.forEach { interactor.bids.emit(it) }
    }
}
