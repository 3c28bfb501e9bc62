/*
 * Pairs a TV with a phone through an HTTPS JSON API. `create` opens a session, `poll` checks
 * whether the phone has supplied a link, and `acknowledge` and `cancel` close the session. Every
 * call goes through `request`, which posts a JSON body to BASE plus the action name on one shared
 * OkHttp client and suspends until the reply is parsed. Each later call needs the Session from
 * `create`, because it sends that session's id and secret. Network and response failures surface
 * as IOException, with Unavailable kept distinct for a 404.
 */
package com.belvetec.ang.handler

import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.io.IOException
import java.net.URI
import java.util.concurrent.TimeUnit
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.suspendCancellableCoroutine
import okhttp3.Call
import okhttp3.Callback
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response

object TvPairingClient {
    class Session(
        val id: String,
        val secret: String,
        val phoneUrl: String,
        val code: String,
        val seconds: Int
    ) {
        /**
         * Hides every field, so printing or logging a Session never exposes the secret or code.
         */
        override fun toString() = "TvPairingSession(redacted)"
    }

    /**
     * Thrown only for an HTTP 404, and `request` passes it through unchanged so callers can tell
     * it apart from other failures.
     */
    class Unavailable : IOException("TV pairing session unavailable")

    private const val BASE = "https://pair.example/shift-vpn/pair/api.php?action="
    /**
     * Redirects are not followed, so a 3xx reply fails `isSuccessful` and ends as an IOException.
     */
    private val client = OkHttpClient.Builder()
        .connectTimeout(4, TimeUnit.SECONDS)
        .readTimeout(8, TimeUnit.SECONDS)
        .callTimeout(10, TimeUnit.SECONDS)
        .followRedirects(false)
        .build()

    internal fun validLink(value: String): Boolean = runCatching {
        val uri = URI(value)
        value.length in 1..4096 && value.none { it.isWhitespace() || it.code < 0x20 } &&
            uri.scheme == "https" && !uri.host.isNullOrBlank() && uri.userInfo == null
    }.getOrDefault(false)

    suspend fun create(): Session {
        // An absent or non-string field throws here instead of yielding a partial Session.
        val json = request("create", JsonObject())
        val session = Session(
            id = json["session_id"].asString,
            secret = json["tv_secret"].asString,
            phoneUrl = json["phone_url"].asString,
            code = json["code"].asString,
            seconds = json["expires_in"].asInt
        )
        val uri = try {
            URI(session.phoneUrl)
        } catch (e: Exception) {
            throw IOException("TV pairing URL invalid")
        }
        // Fails with IllegalArgumentException rather than IOException. The id must be exactly 24
        // characters from letters, digits, '_' or '-', the code exactly 6 digits, and the lifetime
        // 1 to 180 seconds.
        require(
            Regex("[A-Za-z0-9_-]{24}").matches(session.id) &&
                session.secret.length in 32..128 &&
                Regex("[0-9]{6}").matches(session.code) &&
                session.seconds in 1..180 &&
                uri.scheme == "https" &&
                uri.host == "pair.example" &&
                uri.path == "/shift-vpn/pair/"
        )
        return session
    }

    suspend fun poll(session: Session): String? {
        val json = request("poll", JsonObject().apply {
            addProperty("session_id", session.id)
            addProperty("secret", session.secret)
        })
        // Any state other than "ready" returns null, meaning the caller should poll again.
        if (json["state"].asString != "ready") return null
        return json["link"].asString.also { require(validLink(it)) }
    }

    suspend fun acknowledge(session: Session) {
        request("ack", JsonObject().apply {
            addProperty("session_id", session.id)
            addProperty("secret", session.secret)
        })
    }

    suspend fun cancel(session: Session) {
        request("cancel", JsonObject().apply {
            addProperty("session_id", session.id)
            addProperty("secret", session.secret)
        })
    }

    private suspend fun request(action: String, payload: JsonObject): JsonObject =
        suspendCancellableCoroutine { continuation ->
            val request = Request.Builder().url(BASE + action).post(
                payload.toString().toRequestBody("application/json".toMediaType())
            ).build()
            val call = client.newCall(request)
            // Cancelling the coroutine also aborts the in-flight HTTP call.
            continuation.invokeOnCancellation { call.cancel() }
            call.enqueue(object : Callback {
                override fun onFailure(call: Call, e: IOException) {
                    // The isActive check skips resuming a coroutine that was already cancelled.
                    if (continuation.isActive) continuation.resumeWithException(IOException("TV pairing request failed"))
                }

                override fun onResponse(call: Call, response: Response) {
                    try {
                        val json = response.use {
                            if (it.code == 404) throw Unavailable()
                            if (!it.isSuccessful) throw IOException("TV pairing HTTP ${it.code}")
                            // Reads in 1024-char chunks and stops once the total passes 16384.
                            // After 16 chunks the total is exactly 16384, which still passes, so a
                            // 17th chunk (17408) throws.
                            val text = it.body.byteStream().bufferedReader().use { reader ->
                                val out = StringBuilder()
                                val buffer = CharArray(1024)
                                while (true) {
                                    val count = reader.read(buffer)
                                    if (count < 0) break
                                    out.append(buffer, 0, count)
                                    if (out.length > 16384) throw IOException("TV pairing response too large")
                                }
                                out.toString()
                            }
                            // A top-level array or primitive throws here and is reported as an
                            // invalid response.
                            JsonParser.parseString(text).asJsonObject
                        }
                        if (continuation.isActive) continuation.resume(json)
                    } catch (e: Exception) {
                        if (continuation.isActive) {
                            continuation.resumeWithException(if (e is Unavailable) e else IOException("TV pairing response invalid"))
                        }
                    }
                }
            })
        }
}
