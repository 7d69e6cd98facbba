package pellevan.saykit.ads

/**
 * The kind of ad an event or setting is about.
 */
enum class AdType {
    Interstitial,
    Rewarded,
    None,
}

/**
 * Whether an ad was loaded with a floor price (Floor) or without one (Default).
 */
enum class FloorType {
    Default,
    Floor,
}

/**
 * Why show() picked the ad it showed.
 */
enum class ShowReason {
    NothingElse,
    Priority,
    HighestRevenue,
}
