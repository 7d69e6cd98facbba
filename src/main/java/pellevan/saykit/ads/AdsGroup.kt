package pellevan.saykit.ads

/**
 * One entry of the config's ads_groups, matched by its group when configs are merged, with its timers.
 */
class AdsGroup(var group: String = "", var timers: Map<String, Int> = emptyMap())
