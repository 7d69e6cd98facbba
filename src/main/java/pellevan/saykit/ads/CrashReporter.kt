package pellevan.saykit.ads

/**
 * Caught exceptions the SDK reports: each one is logged with its stack trace, and a network error with its status.
 */
class CrashReporter(private val logger: Logger) : Reporter {
    val crashlytics: CrashReporter
        get() = this

    fun recordException(error: Throwable) = logger.error("[CrashReporter] ${error.message}", error)

    fun report(error: pellevan.saykit.util.NetworkError) = logger.error("[CrashReporter] network error ${error.code} for ${error.url}")
}
