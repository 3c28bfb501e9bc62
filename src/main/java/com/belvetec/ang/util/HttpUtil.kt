/*
 * Fetches a URL's text with one GET and turns every failure into a logged null.
 */
package com.belvetec.ang.util

import com.belvetec.ang.dto.UrlContentRequest
import java.net.HttpURLConnection
import java.net.URL

object HttpUtil {
    /** The body of a successful GET of the request's URL, or null on any failure. */
    fun getUrlContent(request: UrlContentRequest): String? = try {
        val connection = URL(request.url).openConnection() as HttpURLConnection
        try {
            connection.connectTimeout = request.connectTimeout
            connection.readTimeout = request.readTimeout
            // Only status 200 reads the body. Any other status, even another 2xx, returns null.
            if (connection.responseCode == HttpURLConnection.HTTP_OK) connection.inputStream.bufferedReader().use { it.readText() } else null
        } finally {
            // Runs after the read or after a throw from it; the outer catch then logs and yields
            // null.
            connection.disconnect()
        }
    } catch (error: Exception) {
        LogUtil.w("HttpUtil", "GET ${request.url} failed: $error")
        null
    }
}
