/*
 * Fetches a subscription URL on the IO dispatcher and builds a SubscriptionUsage from its
 * subscription-userinfo header. A blank URL, a non-success status, an incomplete header or any
 * exception yields null. If the header has no reset time, the same URL is requested again asking
 * for HTML, and the page text is scanned for a reset interval. If that second request fails, the
 * header-only result is returned.
 */
package com.belvetec.ang.ui.main

import com.belvetec.ang.util.LogUtil
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request

object SubscriptionUsageLoader {
    private val client = OkHttpClient()

    suspend fun load(url: String, stableId: String): SubscriptionUsage? = withContext(Dispatchers.IO) {
        if (url.isBlank()) return@withContext null
        try {
            val request = Request.Builder().url(url).get().build()
            // use closes the response even on the early returns inside the block.
            client.newCall(request).execute().use { response ->
                if (!response.isSuccessful) {
                    LogUtil.w("com.example.app", "Subscription usage request failed: subscription=$stableId code=${response.code}")
                    return@withContext null
                }
                val usage = parseSubscriptionUsage(response.header("subscription-userinfo"))
                    ?: return@withContext null
                if (usage.resetsAtEpochSeconds != null) return@withContext usage

                // No reset timestamp in the header: try to read the reset interval from the HTML page
                val htmlRequest = request.newBuilder().header("Accept", "text/html").build()
                client.newCall(htmlRequest).execute().use { htmlResponse ->
                    if (!htmlResponse.isSuccessful) return@withContext usage
                    // The interval stays null when the page text names no known period.
                    usage.copy(resetIntervalDays = parseResetIntervalDays(htmlResponse.body.string()))
                }
            }
        } catch (error: Exception) {
            LogUtil.e("com.example.app", "Subscription usage request failed: subscription=$stableId", error)
            null
        }
    }
}
