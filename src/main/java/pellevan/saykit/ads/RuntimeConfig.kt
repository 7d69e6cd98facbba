package pellevan.saykit.ads

/**
 * The runtime block of the remote config: config hash and v2 switch, request timeout, experiments, debug
 * switches, waterfall check and analytic segment. A merge replaces it whole.
 */
class RuntimeConfig {
    var disable_rc_v2: Int = 0
    var hash: String = ""
    var request_config_timeout: Int = 0
    var applied_experiments: String = ""
    var debug: Int = 0
    var debugMode: Boolean = false
    var waterfall_check: Int = 0
    var segment: Int = 0
}
