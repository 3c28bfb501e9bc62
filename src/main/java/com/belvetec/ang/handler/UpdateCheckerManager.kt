/*
 * Checks a fixed JSON manifest on one HTTPS host for a newer APK, then downloads that APK into the
 * app cache. checkForUpdate fetches the manifest through openConnection and passes the text to
 * parseManifest. parseManifest validates every field and the APK link before it builds a
 * WebsiteUpdate. download rechecks that update's link and size, streams the body into a partial
 * file while hashing it, and renames the file only once its length and SHA-256 both match. Both
 * network paths share openConnection, which returns only connections that answered 200.
 */
package com.belvetec.ang.handler

import android.content.Context
import com.belvetec.ang.util.JsonUtil
import java.io.File
import java.net.HttpURLConnection
import java.net.URI
import java.net.URL
import java.security.MessageDigest
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

object UpdateCheckerManager {
    private const val ALLOWED_HOST = "updates.example"
    private const val ALLOWED_PATH_PREFIX = "/shift-vpn/"
    /**
     * This is 200 MiB, or 209,715,200 bytes. Both the size in the manifest and the running byte
     * count during a download are held to it.
     */
    private const val MAX_APK_BYTES = 200L * 1024L * 1024L

    const val MANIFEST_URL = "https://$ALLOWED_HOST${ALLOWED_PATH_PREFIX}update.json"

    /**
     * Runs on the IO dispatcher. The connection is disconnected in finally, even when reading or
     * parsing throws.
     */
    suspend fun checkForUpdate(): WebsiteUpdate = withContext(Dispatchers.IO) {
        val connection = openConnection(MANIFEST_URL)
        try {
            // The fixed value passed here is the version code the manifest is compared against, so
            // a manifest versionCode above it sets hasUpdate.
            parseManifest(
                connection.inputStream.bufferedReader().use { it.readText() },
                4000038,
            )
        } finally {
            connection.disconnect()
        }
    }

    suspend fun download(context: Context, update: WebsiteUpdate): File = withContext(Dispatchers.IO) {
        validateDownloadUrl(update.apkUrl)
        require(update.sizeBytes in 1..MAX_APK_BYTES) { "Invalid APK size" }
        val directory = File(context.cacheDir, "updates").also {
            it.mkdirs()
            // Emptying the folder before each download removes older APKs and stale partial files.
            it.listFiles()?.forEach { file -> file.delete() }
        }
        // Writing to a .part name keeps an unverified body from ever sitting under the final .apk
        // name.
        val partial = File(directory, "ShiftVPN-${update.versionName}.apk.part")
        val destination = File(directory, "ShiftVPN-${update.versionName}.apk")
        val connection = openConnection(update.apkUrl)
        try {
            val declaredSize = connection.contentLengthLong
            // A value of -1 means the server sent no length, and then only the counted bytes are
            // checked.
            if (declaredSize != -1L) require(declaredSize == update.sizeBytes) { "APK size mismatch" }
            val digest = MessageDigest.getInstance("SHA-256")
            var downloadedBytes = 0L
            connection.inputStream.use { input ->
                partial.outputStream().buffered().use { output ->
                    val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
                    while (true) {
                        val read = input.read(buffer)
                        if (read < 0) break
                        downloadedBytes += read
                        // Checking inside the loop stops reading as soon as the body passes the
                        // expected size, instead of storing the whole stream first.
                        require(downloadedBytes <= MAX_APK_BYTES && downloadedBytes <= update.sizeBytes) {
                            "APK is too large"
                        }
                        digest.update(buffer, 0, read)
                        output.write(buffer, 0, read)
                    }
                }
            }
            // A body that ends short passes the loop check, so the total must equal sizeBytes
            // exactly.
            require(downloadedBytes == update.sizeBytes) { "APK download is incomplete" }
            // Each digest byte becomes two hex digits, so a byte of -1 gives "ff". The comparison
            // ignores case.
            require(digest.digest().joinToString("") { "%02x".format(it) }.equals(update.sha256, true)) {
                "APK checksum mismatch"
            }
            // renameTo returns false instead of throwing, so require turns that result into an
            // error for the catch below.
            require(partial.renameTo(destination)) { "Cannot finish APK download" }
        } catch (error: Exception) {
            partial.delete()
            throw error
        } finally {
            connection.disconnect()
        }
        destination
    }

    /**
     * requireNotNull fails when JsonUtil.fromJsonSafe returns null. The checksum is stored in
     * lowercase.
     */
    internal fun parseManifest(json: String, currentVersionCode: Int): WebsiteUpdate {
        val manifest = requireNotNull(JsonUtil.fromJsonSafe(json, WebsiteUpdateManifest::class.java)) {
            "Invalid update manifest"
        }
        require(manifest.versionCode > 0 && manifest.versionName.isNotBlank()) { "Invalid version" }
        // This requires exactly 64 hex characters, which is the length of a SHA-256 digest written
        // in hex.
        require(manifest.sha256.matches(Regex("[0-9a-fA-F]{64}"))) { "Invalid checksum" }
        require(manifest.sizeBytes in 1..MAX_APK_BYTES) { "Invalid APK size" }
        validateDownloadUrl(manifest.apkUrl)
        return WebsiteUpdate(
            versionName = manifest.versionName,
            versionCode = manifest.versionCode,
            apkUrl = manifest.apkUrl,
            sha256 = manifest.sha256.lowercase(Locale.ROOT),
            sizeBytes = manifest.sizeBytes,
            releaseNotes = manifest.releaseNotes,
            required = manifest.required,
            hasUpdate = manifest.versionCode > currentVersionCode,
        )
    }

    // Only plain HTTPS links to an APK under the allowed path on the update host are accepted.
    internal fun validateDownloadUrl(value: String) {
        val url = URI(value)
        require(url.scheme == "https") { "Update URL must use HTTPS" }
        require(url.host.equals(ALLOWED_HOST, true)) { "Unexpected update host" }
        // Rejecting user info, a query and a fragment limits the link to a bare host and path.
        require(url.rawUserInfo == null && url.rawQuery == null && url.rawFragment == null) { "Invalid update URL" }
        require(url.path.startsWith(ALLOWED_PATH_PREFIX) && url.path.endsWith(".apk")) { "Invalid APK path" }
    }

    private fun openConnection(value: String): HttpURLConnection {
        val connection = URL(value).openConnection() as HttpURLConnection
        connection.connectTimeout = 10_000
        connection.readTimeout = 30_000
        // Redirects are not followed, so a 3xx answer fails the 200 check below instead of leading
        // to another host.
        connection.instanceFollowRedirects = false
        connection.requestMethod = "GET"
        connection.setRequestProperty("Accept", "application/json, application/vnd.android.package-archive")
        connection.connect()
        // A refused answer releases the connection here, as the caller never gets it to disconnect.
        val responseCode = connection.responseCode
        if (responseCode != HttpURLConnection.HTTP_OK) connection.disconnect()
        require(responseCode == HttpURLConnection.HTTP_OK) {
            "Update server returned $responseCode"
        }
        return connection
    }
}
