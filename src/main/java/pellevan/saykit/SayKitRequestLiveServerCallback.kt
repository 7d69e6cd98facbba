package pellevan.saykit

/**
 * Answers a game's own request to the live server: the answer's text, or what went wrong.
 */
interface SayKitRequestLiveServerCallback {
    fun onResponse(response: String)

    fun onError(error: String)
}
