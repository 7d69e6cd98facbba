package pellevan.saykit.ads

/**
 * An on/off switch that FlagJsonAdapter writes and reads as the number 1 or 0.
 */
enum class Flag(@JvmField val enabled: Boolean) {
    ON(true),
    OFF(false)
}
