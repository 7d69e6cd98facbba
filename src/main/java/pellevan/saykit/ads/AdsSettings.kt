/*
 * Holds the ads_settings section of the remote config as plain mutable fields that Gson fills by
 * name, with AdsSettingsJsonType as its type token. Gson creates the object with the no-argument
 * constructor first, so any key missing from the config keeps the starting value here: an empty
 * string, zero, an empty list or map, or null for the two nullable ids.
 */
package pellevan.saykit.ads

/**
 * The ads_settings section of the remote config: ad unit ids, placements, timeouts, floors and feature switches.
 */
class AdsSettings {
    /**
     * Gson matches each property by its exact name. Renaming one makes it read a different JSON
     * key, and it then quietly keeps its default.
     */
    var banner_placement: String = ""
    var interstitial_placement: String = ""
    var rewarded_placement: String = ""
    var bidding_interstitial_placement: String = ""
    var bidding_rewarded_placement: String = ""
    var watchdog_interstitial: Int = 0
    var watchdog_rewarded: Int = 0
    /**
     * Switches such as this one are plain Int fields, not Flag. Gson reads them as numbers and
     * does not pass them through FlagJsonAdapter.
     */
    var banner_disabled: Int = 0
    var banner_bg_color: String = ""
    var banner_bg_padding: Int = 0
    var ping_events: String = ""
    var bidding_enabled: Int = 0
    var bidding_fb_enabled: Int = 0
    var bidding_fb_app: String = ""
    var bidding_fb_interstitial: String = ""
    var bidding_fb_rewarded: String = ""
    var bidding_al_enabled: Int = 0
    var bidding_sp_enabled: Int = 0
    var track_waterfall: Int = 0
    var saymed_enabled: Int = 0
    var saymed_banner_id: String = ""
    var saymed_interstitial_id: String = ""
    var saymed_rewarded_id: String = ""
    var maxsdk_enabled: Int = 0
    var maxsdk_key: String = ""
    var maxsdk_banner_id: String = ""
    /**
     * Gson takes the element type from the property's declared generic type, so these lists are
     * read as strings. A missing key leaves the list empty.
     */
    var maxsdk_banner_ids: List<String> = emptyList()
    var maxsdk_native_id: String = ""
    var maxsdk_native_ids: List<String> = emptyList()
    var maxsdk_interstitial_id: String = ""
    var maxsdk_interstitial_ids: List<String> = emptyList()
    var maxsdk_rewarded_id: String = ""
    var maxsdk_rewarded_ids: List<String> = emptyList()
    var disabled_networks: String = ""
    var amazon_aps_enabled: Int = 0
    var amazon_aps_app_id: String = ""
    var amazon_aps_banner_slot_id: String = ""
    var amazon_aps_banner_leader_slot_id: String = ""
    var amazon_aps_inter_slot_id: String = ""
    var amazon_aps_rewarded_slot_id: String = ""
    var interstitial_timeout: Int = 0
    var interstitial_timeout_hidden: Int = 0
    var interstitial_noads_hidden: Int = 0
    var interstitial_autoshow_disabled: Int = 0
    var banner_refresh_timeout: Int = 0
    var native_refresh_timeout: Int = 0
    var smart_interstitial_delay: Int = 0
    var smart_interstitial_max_sessions: Int = 0
    var native_max_cost: Int = 0
    var native_refresh_min_timeout: Int = 0
    var interstitial_reward_enabled: Int = 0
    var interstitial_reward_times: Int = 0
    /**
     * Floor lists hold Float, so Gson narrows each JSON number to a float as it reads it.
     */
    var maxsdk_banner_floor: List<Float> = emptyList()
    var maxsdk_native_floor: List<Float> = emptyList()
    var maxsdk_interstitial_floor: List<Float> = emptyList()
    var maxsdk_rewarded_floor: List<Float> = emptyList()
    /**
     * Read from a JSON object: each of its keys becomes a map key, and each value becomes a Float.
     */
    var maxsdk_interstitial_floor_extra: Map<String, Float> = emptyMap()
    var maxsdk_rewarded_floor_extra: Map<String, Float> = emptyMap()
    /**
     * Unlike the other text fields, these two default to null, so a missing key reads as null
     * rather than an empty string.
     */
    var tiktok_id: String? = null
    var tiktok_appId: String? = null
    var banner_floor_type: Int = 0
    var banner_floor_coef: Float = 0f
    var maxsdk_rewarded_post_id: String = ""
    var maxsdk_interstitial_post_id: String = ""
    var post_bidding_times: Int = 0
    var post_bidding_retry_delay: Float = 0f
    var post_bidding_frequency: Int = 0
    var post_bidding_coef: Float = 0f
    var post_bidding_fetch: Int = 0
    var interstitial_reward_timeout: Int = 0
}
