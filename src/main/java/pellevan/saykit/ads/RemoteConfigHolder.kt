package pellevan.saykit.ads

/**
 * The settings the SDK's parts are given: the remote config currently in use.
 */
class RemoteConfigHolder : Settings {
    val config: RemoteConfig
        get() = RemoteConfigManager.config
}

/**
 * An analytics event kept in the stored analytics state.
 */
class StoredEvent(val name: String, val json: String)
