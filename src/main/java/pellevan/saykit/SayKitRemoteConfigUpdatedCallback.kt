package pellevan.saykit

/**
 * Set by the game to hear when a refreshed remote config has been applied.
 */
fun interface SayKitRemoteConfigUpdatedCallback {
    fun onRemoteConfigUpdated()
}
