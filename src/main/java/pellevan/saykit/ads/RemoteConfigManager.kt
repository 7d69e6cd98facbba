/*
 * Loads, refreshes and applies the SDK's remote configuration, keeping one current RemoteConfig in
 * the shared config field and caching it as JSON under the storage directory. loadInitialConfig
 * seeds config at startup from the cached file or, failing that, from a bundled asset that it then
 * copies into the cache. refreshConfig later picks one of two network paths, a plain JSON response
 * or a compressed multi-block response, based on the current config's runtime flags. Each
 * successful path replaces config, applies its logging settings, reports timing and experiment
 * events, rewrites the cache and only then sets initialized. Every I/O step turns failures into
 * null and logs them, so callers stop early instead of throwing; coroutine cancellation is the
 * only exception rethrown.
 */
package pellevan.saykit.ads

import android.content.res.AssetManager

import com.facebook.FacebookSdk
import com.facebook.LoggingBehavior
import com.google.gson.reflect.TypeToken

import java.io.ByteArrayInputStream
import java.io.File
import java.io.IOException
import java.nio.ByteBuffer
import java.util.concurrent.CancellationException

import kotlin.time.Duration
import kotlin.time.Duration.Companion.seconds

import kotlinx.coroutines.withContext

import okhttp3.HttpUrl

import okio.GzipSource
import okio.source

import org.brotli.dec.BrotliInputStream
import org.json.JSONObject

import pellevan.saykit.SayKitRemoteConfigUpdatedCallback
import pellevan.saykit.util.NetworkError
import pellevan.shared.util.asString

object RemoteConfigManager {

    /**
     * Set only after a config has been applied and, for the network paths, written to the cache;
     * awaitInitialized depends on it.
     */
    var initialized = false
    /**
     * Becomes true once any network response with a non-empty body arrives, even if parsing it
     * later fails; it is never reset to false.
     */
    var hasRemoteConfig: Boolean = false
    var counter = 0

    internal var updatedCallback: SayKitRemoteConfigUpdatedCallback? = null
    /**
     * Set after every refreshConfig, whether or not the fetch succeeded, so it means "a refresh
     * was attempted" rather than "new data arrived".
     */
    var configReady = false
    const val DEFAULT_TIMEOUT_SECONDS = 5
    /**
     * Exposed to Java as a plain field; it is replaced as a whole object rather than edited, so
     * readers see either the old or the new config.
     */
    @JvmField
    var config: RemoteConfig = RemoteConfig()

    /**
     * Runs a refresh first, so initialized may come from this fetch or from an earlier
     * loadInitialConfig; it throws only if neither succeeded.
     */
    suspend fun awaitInitialized(){
        refreshConfig()

        if(!initialized){
            throw IllegalStateException("Remote config has not been initialized")
        }
    }

    /**
     * The callback is invoked on the IO dispatcher after the refresh, even when the refresh left
     * config unchanged.
     */
    suspend fun dispatchUpdate() {
        refreshConfig()

        withContext(Locator.dispatcherProvider.value.io()) {
            updatedCallback?.onRemoteConfigUpdated()
        }
    }

    private fun getLogger(): Logger = Locator.logger.value
    private fun getEventLogger(): EventSender = Locator.eventSender.value

    private fun getCrashReporter(): CrashReporter = Locator.crashReporter.value

    /**
     * Uses the plain JSON path when the v2 flag is 1 or no hash is known yet, e.g. on a config
     * with an empty hash; otherwise it uses the compressed block path.
     */
    suspend fun refreshConfig() {
        if (config.runtime.disable_rc_v2 == 1 || config.runtime.hash.isEmpty()) {
            fetchRemoteConfig()
        } else {
            loadCompressedConfig()
        }
        configReady = true
    }

    /**
     * Prefers the cached file written by earlier runs; if it is missing, unreadable or unparsable,
     * it falls back to the bundled asset.
     */
    suspend fun loadInitialConfig(appKey: String, version: String) {
        val fileName = buildConfigFileName(appKey, version)
        val cachedFile = File(
            storageDirectory(),
            fileName
        )

        // The local config shadows the field, which is why the assignments below use this.config.
        var config = if (cachedFile.exists()) readFileFromStorage(cachedFile)?.let { parseConfig(it) } else null
        if (config != null) {
            this.config = config
            applyConfig(config)

            initialized = true

            getLogger().debug("[RemoteConfigManager] Init from storage")
            getEventLogger().sendEvent(
                "config_loaded",
                value = "cached"
            )

            return
        }

        // The asset path also writes the asset JSON into cachedFile, so the next start takes the
        // storage branch.
        config = loadConfigFromAssets(buildAssetFileName(appKey, version), cachedFile)
        // A null here also covers an asset that parsed but could not be cached; in that case
        // config keeps its previous value and initialized stays false.
        if (config == null) {
            val message = "[RemoteConfigManager] RemoteConfig cannot be loaded from assets/storage"
            getLogger().warning(message)
            getEventLogger().sendEvent("sk_warning", value = message)
            return
        }

        this.config = config
        applyConfig(config)

        initialized = true

        getLogger().debug("[RemoteConfigManager] Init from assets")
        getEventLogger().sendEvent(
            "config_loaded",
            value = "embedded"
        )
    }

    suspend fun loadCompressedConfig() {
        val url = Locator.configUrlProvider.value.buildAttributionUrl()
        val startTs = currentDuration().value.inWholeMilliseconds
        // A non-positive runtime timeout falls back to DEFAULT_TIMEOUT_SECONDS, e.g. 0 gives a 5
        // second request.
        val timeout = if (config.runtime.request_config_timeout > 0)
            config.runtime.request_config_timeout
        else DEFAULT_TIMEOUT_SECONDS
        val requestJson = Locator.configRequestFactory.value.create(2)

        val data =
            getBytesWithPost(timeout.seconds, requestJson, url) ?: return

        if (data.isNotEmpty()) {
            hasRemoteConfig = true
        }

        val previousAppliedExperiments = config.runtime.applied_experiments
        val decompressionStartTs = currentDuration().value.inWholeMilliseconds
        // Blocks are merged into a copy so that a block failing halfway leaves the live config
        // untouched.
        val updatedConfig: RemoteConfig = config.deepCopy()

        // A response shorter than 4 bytes or with a bad header makes the parser throw, which lands
        // here and ends the refresh without changes; a block count of 0 or less returns 0, so the
        // unchanged copy is still applied, cached and marks the manager initialized.
        val numOfBlocks = try {
            deserializeConfigBlocks(
                data,
                updatedConfig
            )
        } catch (ex: Throwable) {
            val methodName = "[RemoteConfigManager][deserializeConfigBlocks]"
            getLogger().error(methodName, ex)
            getEventLogger().sendEvent("sk_exception", value = methodName, extra = ex.message)
            getCrashReporter().crashlytics.recordException(ex)
            null
        } ?: return

        config = updatedConfig
        applyConfig(config)

        val now = currentDuration().value.inWholeMilliseconds
        // The first duration covers the whole request and parse, the second only the block
        // decoding; both are narrowed to Int milliseconds.
        ConfigEventLogger.logEvent(
            "config_loaded",
            (now - startTs).toInt(),
            numOfBlocks,
            (currentDuration().value.inWholeMilliseconds - decompressionStartTs).toInt(),
            "network",
            config.runtime.hash
        )

        val appliedExperiments = config.runtime.applied_experiments
        if (appliedExperiments.isNotEmpty()) {
            // The previous list is reported only when it existed and differs, e.g. "a" then "b"
            // sends extra "a", "a" then "a" sends null, and an empty new list sends no event at
            // all.
            val prevExperiments: String? =
                if (previousAppliedExperiments.isNotEmpty() &&
                    (previousAppliedExperiments != appliedExperiments)
                ) {
                    previousAppliedExperiments
                } else {
                    null
                }

            getEventLogger().sendEvent(
                "sk_experiments",
                value = appliedExperiments,
                extra = prevExperiments
            )
        }

        val cacheFileName = buildConfigFileName(
            Locator.appKeyProvider.value.appKey,
            Locator.appInfo.value.version.name
        )

        val cacheFile = File(
            storageDirectory(),
            cacheFileName
        )

        // The cache stores the merged config re-serialized, not the raw compressed bytes, so
        // loadInitialConfig can read it as plain JSON.
        val serializedConfig = try {
            ConfigJsonHelper.toJson(config)
        } catch (ex: Throwable) {
            val methodName = "[RemoteConfigManager][serializeConfig]"
            getLogger().error(methodName, ex)
            getEventLogger().sendEvent("sk_exception", value = methodName, extra = ex.message)
            getCrashReporter().crashlytics.recordException(ex)
            null
        } ?: return

        writeFileToStorage(
            cacheFile,
            serializedConfig
        ) ?: return

        // Reached only after the cache write succeeds; a failed write leaves config applied but
        // initialized unchanged.
        initialized = true
    }

    // Layout: block count, then per block a compression type, a length and the compressed JSON (ints are 4 bytes)
    @Throws(IOException::class)
    fun deserializeConfigBlocks(
        data: ByteArray,
        updatedConfig: RemoteConfig,
    ): Int {
        // ByteBuffer reads big-endian, so bytes 00 00 00 02 give a count of 2.
        val blockNum = ByteBuffer.wrap(data.copyOfRange(0, 4)).int
        if (blockNum <= 0) {
            return 0
        }
        // Example: after the count, block one's type sits at 4..8, its length at 8..12, and with a
        // length of 10 its data at 12..22, so the next block header starts at 22.
        var offset = 4
        for (blockIndex in 0 until blockNum) {
            val compressorVal = ByteBuffer.wrap(data.copyOfRange(offset, offset + 4)).int
            offset += 4

            // Any unknown type value aborts the whole parse, including blocks already merged into
            // the copy.
            val compressor = CompressionType.create(compressorVal)
                ?: throw IllegalArgumentException("Compression is not detected")

            val blockLen: Int = ByteBuffer.wrap(data.copyOfRange(offset, offset + 4)).int
            offset += 4

            // copyOfRange throws when the length runs past the end of data or is negative, which
            // also aborts the parse.
            val blockData: ByteArray = data.copyOfRange(offset, offset + blockLen)

            val jsonBlock: String = when (compressor) {
                CompressionType.Brotli ->
                    SourceReader.readString(BrotliInputStream(ByteArrayInputStream(blockData)).source())
                CompressionType.GZIP ->
                    SourceReader.readString(GzipSource(ByteArrayInputStream(blockData).source()))
            }

            // Blocks are merged into the same object in the order they appear in the response.
            ConfigJsonHelper.mergeJson(
                updatedConfig,
                jsonBlock
            )

            offset += blockLen
        }
        return blockNum
    }

    suspend fun getBytesWithPost(
        requestTimeout: Duration,
        requestBody: String,
        url: HttpUrl,
    ): ByteArray? {
        val methodName =
            "[RemoteConfigManager][getBytesWithPost] url=$url"
        getLogger().debug(methodName)
        return try {
            withContext(Locator.dispatcherProvider.value.io()) {
                getBytesRequest(requestTimeout, requestBody, url)
            }
        } catch (ex: CancellationException) {
            // Cancellation is rethrown so that cancelling the calling coroutine still stops it
            // rather than being logged as a failed request.
            throw ex
        } catch (ex: Throwable) {
            getLogger().error(methodName, ex)
            getEventLogger().sendEvent("sk_exception", value = methodName, extra = ex.message)
            // Every failure is logged and sent as an event, but only NetworkError goes to the
            // crash reporter, and any failure yields null.
            if (ex is NetworkError) {
                getCrashReporter().report(ex)
            }
            null
        }
    }

    fun buildConfigFileName(appKey: String, version: String) = "config_${appKey}_${version}.json"

    /**
     * Streams the asset from the app context's AssetManager; any failure other than cancellation
     * becomes null after logging.
     */
    suspend fun readAssetFile(fileName: String): String? {
        val methodName = "[RemoteConfigManager][readFileFromAssets]"
        return try {
            SourceReader.readStringAsync(
                Locator.contextProvider.value.contextOwner.context.resources.assets
                    .open(fileName, AssetManager.ACCESS_STREAMING).source()
            )
        } catch (ex: CancellationException) {
            throw ex
        } catch (ex: Throwable) {
            getLogger().error(methodName, ex)
            getEventLogger().sendEvent("sk_exception", value = methodName, extra = ex.message)
            getCrashReporter().crashlytics.recordException(ex)
            null
        }
    }

    /**
     * Not a suspend function, so the read runs on the caller's thread; a missing file yields null
     * without logging.
     */
    private fun readFileFromStorage(jsonFile: File): String? {
        val methodName =
            "[RemoteConfigManager][readFileFromStorage]"
        return try {
            if (jsonFile.exists()) SourceReader.readString(jsonFile.source()) else null
        } catch (ex: Throwable) {
            getLogger().error(methodName, ex)
            getEventLogger().sendEvent("sk_exception", value = methodName, extra = ex.message)
            getCrashReporter().crashlytics.recordException(ex)
            null
        }
    }

    /**
     * Returns Unit on success and null on failure so callers can chain it with ?: return.
     */
    fun writeFileToStorage(jsonFile: File, data: String): Unit? {
        val methodName =
            "[RemoteConfigManager][writeFileToStorage]"
        return try {
            Locator.fileStorage.value.write(jsonFile, data)
            Unit
        } catch (ex: Throwable) {
            getLogger().error(methodName, ex)
            getEventLogger().sendEvent("sk_exception", value = methodName, extra = ex.message)
            getCrashReporter().crashlytics.recordException(ex)
            null
        }
    }

    fun buildAssetFileName(appKey: String, version: String) =
        "saykit_${appKey}_${version}.json"

    /**
     * Returns null when the asset is missing, does not parse, or cannot be copied into cachedFile,
     * so a successful result always leaves a cache file behind.
     */
    suspend fun loadConfigFromAssets(fileName: String, cachedFile: File): RemoteConfig? {
        val configJson = readAssetFile(fileName) ?: return null

        val parsedConfig = parseConfig(configJson) ?: return null


        writeFileToStorage(
            cachedFile,
            configJson
        ) ?: return null

        return parsedConfig
    }

    suspend fun reloadConfigManually(source: String) {
        val url: HttpUrl = HttpUrl.Builder()
            .scheme("https")
            .host("live.example")
            .addPathSegment("live")
            .addPathSegment("migrate")
            .addQueryParameter("appKey", Locator.appKeyProvider.value.appKey)
            .addQueryParameter("config_version", Locator.configVersionProvider.value.configVersion())
            .addQueryParameter("idfa", Locator.advertisingIdProvider.value.advertisingId)
            .addQueryParameter("idfv", Locator.vendorIdProvider.value.vendorId)
            .addQueryParameter("installTs", Locator.installTimeProvider.value.installTime().inWholeSeconds.asString)
            .addQueryParameter("saykit", Locator.sdkVersionProvider.value.sdkVersion.asString)
            .addQueryParameter("ts", Locator.currentDuration.value.value.inWholeSeconds.asString)
            .addQueryParameter("version", Locator.appInfo.value.version.name)
            .apply {
                // client_time and edid are added only when their providers return non-null values;
                // all other parameters are always present.
                Locator.currentDateTime.value.valueWithTimezone?.let { addQueryParameter("client_time", it) }
            }
            .apply { Locator.edidProvider.value.edid?.let { addQueryParameter("edid", it) } }
            .build()
        // JSONObject.quote escapes and wraps the source, e.g. a"b becomes "a\"b", which keeps the
        // body valid JSON.
        val migrateRequestBody = """{"source": ${JSONObject.quote(source)}}"""
        // The migration event is logged before the request, so it is sent even when the request
        // fails.
        ConfigEventLogger.logEvent("config_migration", 0, 0, 0, source, null)

        val data =
            postJsonToNetwork(
                DEFAULT_TIMEOUT_SECONDS.seconds,
                migrateRequestBody,
                url
            ) ?: return

        // A response that does not parse is logged and treated as null, which skips the reload.
        val holder =
            runCatching {
                SayKitLog.log("SayKit: ReloadConfigManually: $data")
                JsonParser.fromJson<ReloadConfigResponse>(data, object : TypeToken<ReloadConfigResponse>() {}.type)
            }.onFailure { SayKitLog.log("SayKit: ReloadConfigManually error: ${it.message}") }
                .getOrNull()
        // Only a reloadConfig value of exactly 1 triggers the refresh and callback, the same
        // sequence as dispatchUpdate.
        if (holder?.reloadConfig == 1) {
            SayKitLog.log("SayKit: ReloadConfigManually: Reload Config")
            refreshConfig()
            withContext(Locator.dispatcherProvider.value.io()) {
                updatedCallback?.onRemoteConfigUpdated()
            }
        }
    }

    private fun storageDirectory(): File = Locator.storageDirectoryProvider.value.directory


    /**
     * The plain JSON path; unlike the compressed path, it builds a fresh config from the response
     * instead of merging into a copy of the current one.
     */
    suspend fun fetchRemoteConfig() {
        val url = Locator.configUrlProvider.value.buildAttributionUrl()
        val startTsMilli: Long = currentDuration().value.inWholeMilliseconds
        val timeout = if (config.runtime.request_config_timeout > 0)
            config.runtime.request_config_timeout
        else DEFAULT_TIMEOUT_SECONDS
        val requestJson = Locator.configRequestFactory.value.create(1)

        val data =
            postJsonToNetwork(
                timeout.seconds,
                requestJson,
                url
            ) ?: return

        if (data.isNotEmpty()) {
            hasRemoteConfig = true
        }

        val previousAppliedExperiments = config.runtime.applied_experiments
        // A parse failure returns here, leaving the current config and the initialized flag as
        // they were.
        val updatedConfig = parseConfig(data) ?: return

        config = updatedConfig
        applyConfig(config)

        val nowTsMilli: Long = currentDuration().value.inWholeMilliseconds
        // The block count and decoding time are sent as 0 and "v1" replaces the hash, because this
        // path has no blocks.
        ConfigEventLogger.logEvent(
            "config_loaded",
            (nowTsMilli - startTsMilli).toInt(),
            0,
            0,
            "network",
            "v1"
        )

        val appliedExperiments = config.runtime.applied_experiments
        if (appliedExperiments.isNotEmpty()) {
            val prevExperiments: String? =
                if (previousAppliedExperiments.isNotEmpty() &&
                    (previousAppliedExperiments != appliedExperiments)
                ) {
                    previousAppliedExperiments
                } else {
                    null
                }

            getEventLogger().sendEvent(
                "sk_experiments",
                value = appliedExperiments,
                extra = prevExperiments
            )
        }

        val cacheFileName = buildConfigFileName(
            Locator.appKeyProvider.value.appKey,
            Locator.appInfo.value.version.name
        )
        val cacheFile = File(storageDirectory(), cacheFileName)
        // The raw response text is cached as it came, since it is already the JSON that
        // parseConfig reads.
        writeFileToStorage(cacheFile, data) ?: return

        initialized = true
    }

    /**
     * Builds a new RemoteConfig and merges the JSON into it; any exception, including malformed
     * JSON, becomes null after being logged and reported.
     */
    fun parseConfig(json: String): RemoteConfig? {
        val methodName =
            "[RemoteConfigManager][deserializeConfig]"
        return try {
            val config = RemoteConfig()
            ConfigJsonHelper.mergeJson(config, json)
            config
        } catch (ex: Throwable) {
            getLogger().error(methodName, ex)
            getEventLogger().sendEvent("sk_exception", value = methodName, extra = ex.message)
            getCrashReporter().crashlytics.recordException(ex)
            null
        }
    }

    suspend fun postJsonToNetwork(
        requestTimeout: Duration,
        requestBody: String,
        url: HttpUrl,
    ): String? {
        val methodName =
            "[RemoteConfigManager][postJsonToNetwork] url=$url"
        getLogger().debug(methodName)
        return try {
            // The request runs on the IO dispatcher; errors follow the same rules as
            // getBytesWithPost.
            withContext(Locator.dispatcherProvider.value.io()) {
                postRequest(requestTimeout, requestBody, url)
            }
        } catch (ex: CancellationException) {
            throw ex
        } catch (ex: Throwable) {
            getLogger().error(methodName, ex)
            getEventLogger().sendEvent("sk_exception", value = methodName, extra = ex.message)
            if (ex is NetworkError) {
                getCrashReporter().report(ex)
            }
            null
        }
    }

    /**
     * Runs after every config replacement; SDK logging is switched on only when the runtime debug
     * value is non-zero and logging is also enabled.
     */
    fun applyConfig(config: RemoteConfig) {
        val debug = config.runtime.debug
        SayKitLog.debugEnabled = (debug != 0)
        DebugLevelRegistry.setLevel(SayKitLog.tag, debug)
        SayKitLog.logger().enabled = SayKitLog.logEnabled && SayKitLog.debugEnabled
        // Both branches set the Facebook logging state explicitly, so a later config with
        // debugMode off turns it back off.
        if (config.runtime.debugMode) {
            FacebookSdk.addLoggingBehavior(LoggingBehavior.APP_EVENTS)
            FacebookSdk.setIsDebugEnabled(true)
        } else {
            FacebookSdk.removeLoggingBehavior(LoggingBehavior.APP_EVENTS)
            FacebookSdk.setIsDebugEnabled(false)
        }
    }

}
