package pellevan.saykit.ads

/**
 * One entry of the config's game_messages, matched by its key when configs are merged.
 */
class GameMessage(var key: String = "")
