package pellevan.saykit.ads

import kotlin.time.Duration
import kotlin.time.toJavaDuration
import okhttp3.HttpUrl
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import pellevan.saykit.util.NetworkError

private fun post(timeout: Duration, body: String, url: HttpUrl): ByteArray {
    val client: OkHttpClient = Locator.container.httpClient.newBuilder().callTimeout(timeout.toJavaDuration()).build()
    val request = Request.Builder().url(url).post(body.toRequestBody("application/json; charset=utf-8".toMediaType())).build()
    client.newCall(request).execute().use { response ->
        if (!response.isSuccessful) throw NetworkError(response.code, url.toString())
        return response.body?.bytes() ?: ByteArray(0)
    }
}

/**
 * POSTs the JSON body and gives the answer's bytes; a non-2xx answer throws NetworkError.
 */
fun getBytesRequest(timeout: Duration, body: String, url: HttpUrl): ByteArray? = post(timeout, body, url)

/**
 * POSTs the JSON body and gives the answer's text; a non-2xx answer throws NetworkError.
 */
fun postRequest(timeout: Duration, body: String, url: HttpUrl): String? = String(post(timeout, body, url), Charsets.UTF_8)

/**
 * After an app update the cached config belongs to the old version: fetch the new version's config.
 */
suspend fun handleAppUpdate() = RemoteConfigManager.refreshConfig()

/**
 * The ads group marked "default", or the first group.
 */
fun RemoteConfig.findDefaultAdsGroup(): AdsGroup? = ads_groups.firstOrNull { it.group == "default" } ?: ads_groups.firstOrNull()
