package pellevan.saykit.ads

/**
 * One entry of the config's ads_places, matched by its place when configs are merged.
 */
class AdsPlace(var place: String = "")
