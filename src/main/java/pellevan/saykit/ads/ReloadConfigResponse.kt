package pellevan.saykit.ads

/**
 * The answer to a manual config reload (migrate) request: ReloadConfigHolder, whose reloadConfig Gson fills.
 */
typealias ReloadConfigResponse = ReloadConfigHolder
