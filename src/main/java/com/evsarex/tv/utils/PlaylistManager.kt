/*
 * Loads live-channel lists over OkHttp and reports them through PlaylistCallback, either from a
 * player API that takes a username and password or from a PIN lookup that returns one or more M3U
 * source URLs. Each public fetch starts a new operation: it bumps a generation counter and cancels
 * the tracked calls, and every call it enqueues carries that generation as a token, so responses
 * from a superseded operation are dropped. The credential path chains an account check, a category
 * fetch and a stream fetch. The PIN path fetches its sources one after another and merges the
 * parsed channels. heartbeat runs apart from this and uses the client directly, with no tracking
 * or token.
 */
package com.evsarex.tv.utils

import com.evsarex.tv.model.Channel
import java.io.IOException
import java.util.LinkedHashSet
import java.util.concurrent.atomic.AtomicLong
import okhttp3.Call
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import org.json.JSONArray
import org.json.JSONObject

class PlaylistManager(
    private val client: OkHttpClient,
    private val deviceManager: DeviceManager
) {
    /**
     * Operation counter. A token matches it only until the next beginOperation or
     * cancelAllRequests call.
     */
    private val generation = AtomicLong(0)
    /**
     * Calls still in flight. It is guarded by locking on the set itself, because OkHttp callbacks
     * remove entries from its dispatcher threads while the caller's thread may be cancelling.
     */
    private val activeCalls = LinkedHashSet<Call>()

    companion object {
        // Errors that don't refuse the account; a saved session outlives them.
        const val ERROR_CONNECT = "Unable to connect to the server"
        // httpError returns this for any 5xx status, while failNetwork reports ERROR_CONNECT.
        const val ERROR_UNAVAILABLE = "The server is temporarily unavailable"
    }

    /**
     * At most one method fires per operation, and none when the operation is superseded or its
     * call was cancelled. An invalid address is reported at once on the caller's thread; all other
     * results arrive on OkHttp threads.
     */
    interface PlaylistCallback {
        fun onSuccess(channels: List<Channel>, categories: List<String>, epgUrl: String?)
        fun onError(message: String)
    }

    fun cancelAllRequests() {
        // The counter is bumped before cancelling, so a callback that races with the cancel
        // already sees a stale token and stays silent.
        generation.incrementAndGet()
        synchronized(activeCalls) {
            activeCalls.forEach(Call::cancel)
            activeCalls.clear()
        }
    }

    /**
     * Every public fetch calls this first, so starting a fetch cancels whatever fetch came before
     * it.
     */
    private fun beginOperation(): Long {
        cancelAllRequests()
        return generation.get()
    }

    private fun isCurrent(token: Long): Boolean = generation.get() == token

    private fun request(url: HttpUrl): Request = Request.Builder()
        .url(url)
        .header("X-Device-ID", deviceManager.getDeviceId())
        .header("X-Device-Name", deviceManager.getDeviceName())
        .header("X-Client-Type", "android")
        .build()

    // Results of calls started by an older operation are dropped.
    private fun enqueue(token: Long, request: Request, callback: okhttp3.Callback) {
        // This is checked again because the chained steps enqueue from inside an earlier callback,
        // and a newer operation may have begun by then.
        if (!isCurrent(token)) return
        val call = client.newCall(request)
        // The call is registered before it is enqueued, so a concurrent cancelAllRequests can
        // still reach it.
        synchronized(activeCalls) { activeCalls.add(call) }
        call.enqueue(object : okhttp3.Callback {
            override fun onFailure(call: Call, e: IOException) {
                // The call is removed whatever its token, so the set never keeps finished calls.
                synchronized(activeCalls) { activeCalls.remove(call) }
                if (isCurrent(token)) callback.onFailure(call, e)
            }

            override fun onResponse(call: Call, response: Response) {
                synchronized(activeCalls) { activeCalls.remove(call) }
                if (!isCurrent(token)) {
                    // A stale response is closed here because the inner callback, which would
                    // close it through use, is never reached.
                    response.close()
                    return
                }
                callback.onResponse(call, response)
            }
        })
    }

    /**
     * A malformed baseUrl fails at once. Otherwise the account check, categories and streams run
     * in order under one token, and the first failure ends the chain with onError.
     */
    fun fetchXtreamData(baseUrl: String, user: String, pass: String, callback: PlaylistCallback) {
        val token = beginOperation()
        val base = baseUrl.toHttpUrlOrNull()
        if (base == null) {
            callback.onError("Invalid server address")
            return
        }
        val loginUrl = apiUrl(base, user, pass)

        enqueue(token, request(loginUrl), object : okhttp3.Callback {
            override fun onFailure(call: Call, e: IOException) =
                failNetwork(callback, call, e)

            override fun onResponse(call: Call, response: Response) {
                response.use {
                    if (!it.isSuccessful) {
                        callback.onError(httpError(it.code))
                        return
                    }
                    val responseBody = it.body?.string().orEmpty()
                    // The account passes only when user_info.auth reads "1" and status is not
                    // "Expired" in any case. A body that isn't JSON or has no user_info counts as
                    // a failure.
                    val isAuthenticated = runCatching {
                        val userInfo = JSONObject(responseBody).optJSONObject("user_info")
                        userInfo?.optString("auth") == "1" &&
                            !userInfo.optString("status").equals("Expired", ignoreCase = true)
                    }.getOrDefault(false)
                    if (!isAuthenticated) {
                        // The body is parsed again only to extract a server message. A null result
                        // falls through to the default text in serverMessage.
                        val errorJson = runCatching { JSONObject(responseBody) }.getOrNull()
                        callback.onError(errorJson.serverMessage("Invalid, inactive, or expired account"))
                        return
                    }
                    fetchCategories(token, base, user, pass, callback)
                }
            }
        })
    }

    private fun fetchCategories(token: Long, base: HttpUrl, user: String, pass: String, callback: PlaylistCallback) {
        val url = apiUrl(base, user, pass, "get_live_categories")
        enqueue(token, request(url), object : okhttp3.Callback {
            override fun onFailure(call: Call, e: IOException) =
                failNetwork(callback, call, e)
            override fun onResponse(call: Call, response: Response) { response.use { resp ->
                if (!resp.isSuccessful) {
                    callback.onError(httpError(resp.code))
                    return
                }
                val body = resp.body?.string().orEmpty()
                // This maps category_id to category_name, and a missing name becomes "Other". A
                // duplicate id keeps the last name. Any element that isn't an object throws, and
                // the whole list is rejected.
                val categoryMap = runCatching {
                    val map = mutableMapOf<String, String>()
                    val arr = JSONArray(body)
                    for (i in 0 until arr.length()) {
                        val obj = arr.getJSONObject(i)
                        map[obj.optString("category_id")] = obj.optString("category_name", "Other")
                    }
                    map
                }.getOrNull()
                if (categoryMap == null) {
                    callback.onError("The server returned an invalid category list")
                    return
                }
                fetchStreams(token, base, user, pass, categoryMap, callback)
            } }
        })
    }

    private fun fetchStreams(token: Long, base: HttpUrl, user: String, pass: String, categoryMap: Map<String, String>, callback: PlaylistCallback) {
        val url = apiUrl(base, user, pass, "get_live_streams")
        enqueue(token, request(url), object : okhttp3.Callback {
            override fun onFailure(call: Call, e: IOException) =
                failNetwork(callback, call, e)
            override fun onResponse(call: Call, response: Response) { response.use { resp ->
                if (!resp.isSuccessful) {
                    callback.onError(httpError(resp.code))
                    return
                }
                val body = resp.body?.string().orEmpty()
                // A body that isn't an array, or an element that isn't an object, rejects the
                // whole list. An entry without stream_id is skipped on its own, because the parser
                // returns null for it.
                val channels = runCatching {
                    val channelList = mutableListOf<Channel>()
                    val streamsArray = JSONArray(body)
                    for (i in 0 until streamsArray.length()) {
                        parseXtreamChannel(
                            streamsArray.getJSONObject(i),
                            base,
                            user,
                            pass,
                            categoryMap
                        )?.let(channelList::add)
                    }
                    channelList
                }.getOrNull()
                if (channels == null) {
                    callback.onError("The server returned an invalid channel list")
                    return
                }
                if (channels.isEmpty()) {
                    callback.onError("No playable channels were found")
                    return
                }
                // Categories are the distinct groups in first-seen order. This path has no EPG
                // URL.
                callback.onSuccess(channels, channels.map { it.group }.distinct(), null)
            } }
        })
    }

    private fun parseXtreamChannel(
        item: JSONObject,
        base: HttpUrl,
        user: String,
        pass: String,
        categories: Map<String, String>
    ): Channel? {
        // A numeric stream_id is also returned as a string by optString. A blank id makes the
        // entry unplayable, so it is skipped.
        val streamId = item.optString("stream_id").takeIf { it.isNotBlank() } ?: return null
        val extension = item.optString("container_extension", "ts").ifBlank { "ts" }
        val constructedUrl = base.newBuilder()
            .addPathSegment("live").addPathSegment(user).addPathSegment(pass)
            .addPathSegment("$streamId.$extension")
            .addQueryParameter("device_id", deviceManager.getDeviceId())
            .build().toString()
        // An absolute http or https url from the server takes precedence. Any other value falls
        // back to the constructed address.
        val streamUrl = item.optString("url").takeIf {
            it.startsWith("http://") || it.startsWith("https://")
        } ?: constructedUrl
        val categoryId = item.optString("category_id")
        // Both the plain key and the underscore-prefixed key are accepted, and the plain one wins.
        val drm = item.optJSONObject("drm") ?: item.optJSONObject("_drm")
        val headers = item.optJSONObject("headers") ?: item.optJSONObject("_headers")

        return Channel(
            id = "xtream:$streamId",
            name = item.optString("name", "Unknown"),
            url = streamUrl,
            logoUrl = item.optString("stream_icon").takeIf { it.isNotBlank() },
            group = categories[categoryId] ?: "Other",
            tvgId = item.optString("epg_channel_id").ifBlank {
                item.optString("tvg_id")
            }.takeIf { it.isNotBlank() },
            tvgName = item.optString("tvg_name").takeIf { it.isNotBlank() },
            format = item.optString("format").takeIf { it.isNotBlank() },
            extension = extension,
            headers = jsonStringMap(headers),
            drmType = M3UParser.normalizeDrmType(drm?.optString("key_system")),
            drmLicenseUrl = drm?.optString("license_url")?.takeIf { it.isNotBlank() },
            drmKeyRequestHeaders = jsonStringMap(drm?.optJSONObject("license_headers")),
            drmClearKeys = drm?.optJSONObject("clear_keys")?.toString()
                ?: drm?.optString("clear_keys")?.takeIf { it.isNotBlank() },
            epgChannelId = item.optString("epg_channel_id")
                .ifBlank { item.optString("tvg_id") }
                .takeIf { it.isNotBlank() }
        )
    }

    /**
     * The PIN goes to the fixed PIN server as the username parameter, with no password.
     */
    fun loginWithPin(pin: String, callback: PlaylistCallback) {
        val token = beginOperation()
        val base = ServerConfig.DEFAULT_PIN_SERVER_URL.toHttpUrlOrNull()
        if (base == null) {
            callback.onError("PIN server configuration is invalid")
            return
        }
        val url = base.newBuilder()
            .addPathSegment("player_api.php")
            .addQueryParameter("username", pin)
            .build()

        enqueue(token, request(url), object : okhttp3.Callback {
            override fun onFailure(call: Call, e: IOException) =
                failNetwork(callback, call, e)

            override fun onResponse(call: Call, response: Response) {
                response.use {
                    if (!it.isSuccessful) {
                        callback.onError(httpError(it.code))
                        return
                    }
                    val body = it.body?.string().orEmpty()
                    val json = runCatching {
                        JSONObject(body)
                    }.getOrNull()
                    if (json == null) {
                        callback.onError("The PIN server returned an invalid response")
                        return
                    }
                    val userInfo = json.optJSONObject("user_info")
                    // Either a top-level status of "success" or user_info.auth of "1" counts as
                    // accepted.
                    val success = json.optString("status") == "success" ||
                        userInfo?.optString("auth") == "1"
                    if (!success) {
                        // The top-level status is read first, and user_info.status is used only
                        // when that key is absent. Either one equal to "expired" in any case gives
                        // the expiry message.
                        val isExpired = json.optString("status", userInfo?.optString("status").orEmpty())
                            .equals("expired", true)
                        callback.onError(
                            if (isExpired) "This PIN has expired"
                            else json.serverMessage("Invalid or inactive PIN")
                        )
                        return
                    }

                    // playlist_url may be a JSON array or a newline-separated string.
                    val sources = parseSourceUrls(json.opt("playlist_url"))
                    if (sources.isEmpty()) {
                        callback.onError("No playlist is available for this PIN")
                        return
                    }
                    // The EPG URL is kept only when it is an absolute http or https address;
                    // otherwise onSuccess receives null.
                    val epg = json.optString("epg_url")
                        .takeIf { value -> value.startsWith("http://") || value.startsWith("https://") }
                    fetchM3uSourcesSequentially(token, sources, epg, callback, 0, mutableListOf())
                }
            }
        })
    }

    /**
     * Sources are fetched one at a time, each step started from the previous call's callback. An
     * unparsable URL, a network failure, a non-2xx status or a parse error skips that source
     * without reporting it. For example, with three sources where the second fails, the channels
     * of the first and third are merged. onError fires only when no source yielded channels.
     */
    private fun fetchM3uSourcesSequentially(
        token: Long,
        sources: List<String>,
        epgUrl: String?,
        callback: PlaylistCallback,
        index: Int,
        collected: MutableList<Channel>
    ) {
        // A superseded operation stops here silently, so no result is delivered after a newer
        // fetch has started.
        if (!isCurrent(token)) return
        if (index >= sources.size) {
            if (collected.isEmpty()) callback.onError("Unable to load any playlist source")
            else callback.onSuccess(collected.toList(), collected.map { it.group }.distinct(), epgUrl)
            return
        }
        val url = sources[index].toHttpUrlOrNull()
        if (url == null) {
            fetchM3uSourcesSequentially(token, sources, epgUrl, callback, index + 1, collected)
            return
        }
        enqueue(token, request(url), object : okhttp3.Callback {
            override fun onFailure(call: Call, e: IOException) =
                fetchM3uSourcesSequentially(
                    token,
                    sources,
                    epgUrl,
                    callback,
                    index + 1,
                    collected
                )

            override fun onResponse(call: Call, response: Response) {
                response.use { currentResponse ->
                    if (currentResponse.isSuccessful) {
                        val body = currentResponse.body?.string().orEmpty()
                        runCatching {
                            // Each source gets its index as its key, such as source:1 for the
                            // second one.
                            M3UParser.parse(body, sourceKey = "source:$index")
                        }.getOrNull()?.let(collected::addAll)
                    }
                }
                // The next source is started only after the response has been closed by use.
                fetchM3uSourcesSequentially(
                    token,
                    sources,
                    epgUrl,
                    callback,
                    index + 1,
                    collected
                )
            }
        })
    }

    /**
     * Array entries and string lines are trimmed, and blank ones are dropped. Any other type,
     * including a missing key (null), gives an empty list.
     */
    private fun parseSourceUrls(value: Any?): List<String> = when (value) {
        is JSONArray -> (0 until value.length())
            .mapNotNull { value.optString(it).trim().takeIf(String::isNotBlank) }
        is String -> value.lineSequence()
            .map { it.trim() }
            .filter { it.isNotBlank() }
            .toList()
        else -> emptyList()
    }

    private fun apiUrl(
        base: HttpUrl,
        user: String,
        pass: String,
        action: String? = null
    ): HttpUrl {
        val builder = base.newBuilder()
            .addPathSegment("player_api.php")
            .addQueryParameter("username", user)
            .addQueryParameter("password", pass)
        action?.let { builder.addQueryParameter("action", it) }
        return builder.build()
    }

    private fun jsonStringMap(json: JSONObject?): Map<String, String> {
        if (json == null) return emptyMap()
        // Each value is read as a string with optString, and keys whose value is blank are
        // dropped.
        return json.keys().asSequence().mapNotNull { key ->
            json.optString(key).takeIf { it.isNotBlank() }?.let { key to it }
        }.toMap()
    }

    /**
     * A device limit is detected from the error code or from user_info.status. In both branches
     * the server's message is preferred, and only the fallback text differs.
     */
    private fun JSONObject?.serverMessage(default: String): String {
        val code = this?.optString("error").orEmpty()
        val status = this?.optJSONObject("user_info")?.optString("status").orEmpty()
        return when {
            code == "max_devices_reached" ||
                status.equals("Max Connections Reached", true) ->
                this?.optString("message")?.takeIf { it.isNotBlank() }
                    ?: "The simultaneous-device limit has been reached"
            else -> this?.optString("message")?.takeIf { it.isNotBlank() } ?: default
        }
    }

    fun heartbeat(baseUrl: String, user: String?, pass: String?, pin: String?, callback: (Boolean, String) -> Unit) {
        val base = baseUrl.toHttpUrlOrNull()
        if (base == null) {
            callback(false, "Invalid server address")
            return
        }
        val urlBuilder = base.newBuilder()
            .addPathSegments("api/device/heartbeat/")

        if (!pin.isNullOrBlank()) {
            urlBuilder.addQueryParameter("pin", pin)
        } else {
            // Missing credentials are sent as empty parameters rather than left out.
            urlBuilder.addQueryParameter("username", user ?: "")
            urlBuilder.addQueryParameter("password", pass ?: "")
        }

        val request = request(urlBuilder.build())
        client.newCall(request).enqueue(object : okhttp3.Callback {
            override fun onFailure(call: Call, e: IOException) { callback(false, "OFFLINE") }
            override fun onResponse(call: Call, response: Response) { response.use {
                if (it.code == 200) callback(true, "")
                else if (it.code == 403) callback(false, "LOGOUT")
                else callback(false, "ERROR")
            } }
        })
    }

    private fun failNetwork(callback: PlaylistCallback, call: Call, error: IOException) {
        // Cancelled calls produce no message, so cancelling an operation never shows the user an
        // error.
        if (!call.isCanceled()) {
            callback.onError(ERROR_CONNECT)
        }
    }

    /**
     * For example, 502 maps to ERROR_UNAVAILABLE and 418 to "Server request failed (418)".
     */
    private fun httpError(code: Int): String = when (code) {
        401, 403 -> "Access denied by the server"
        404 -> "The requested service was not found"
        429 -> "The simultaneous-device limit has been reached"
        in 500..599 -> ERROR_UNAVAILABLE
        else -> "Server request failed ($code)"
    }
}
