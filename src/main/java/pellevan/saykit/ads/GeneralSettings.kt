package pellevan.saykit.ads

/**
 * The settings section of the remote config: event pinging and the ANR service switches.
 */
class GeneralSettings {
    var ping_events: String = ""
    var anr_service_enabled: Int = 0
    var anr_service_timeout: Int = 0
    var anr_service_type: Int = 0
}
