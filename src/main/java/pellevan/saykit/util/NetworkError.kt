package pellevan.saykit.util

import java.io.IOException

/**
 * An HTTP answer that is not a success: the status code and the request's url.
 */
class NetworkError(val code: Int, val url: String) : IOException("HTTP $code for $url")
