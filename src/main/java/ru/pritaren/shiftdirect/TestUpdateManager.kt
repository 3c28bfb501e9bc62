/*
 * Checks for and fetches a test build: check() reads a manifest of at most 16 KiB and passes it
 * through validate(), and download() validates the release again, streams the APK through
 * copyChecked() into a partial file, runs verifyArchive() on it and only then renames it to
 * update.apk. The object keeps no fields; settings come from DirectHost.identity and files live
 * under the cache directory. Failed rules surface as IllegalArgumentException from require or
 * IllegalStateException from check, and both network methods run on Dispatchers.IO.
 */
package ru.pritaren.shiftdirect

import android.content.Context
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.os.Build
import com.google.gson.Gson
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.InputStream
import java.io.OutputStream
import java.net.HttpURLConnection
import java.net.URI
import java.net.URL
import java.security.MessageDigest
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext
import kotlin.coroutines.coroutineContext

object TestUpdateManager {

    /**
     * 100 shl 20 is 100 × 1,048,576 = 104,857,600 bytes.
     */
    const val MAX_BYTES: Long = 100L shl 20

    /**
     * Returns its argument unchanged so it can wrap an expression. The first failing rule throws,
     * for example a 41-character versionName or a 63-character sha256.
     */
    fun validate(release: TestRelease): TestRelease {
        require(release.applicationId == DirectHost.identity.applicationId)
        require(release.versionCode > 0)
        require(release.versionName.length in 1..40)
        require(release.sizeBytes in 1..MAX_BYTES)
        require(release.sha256.matches(Regex("[a-fA-F0-9]{64}")))
        val url = URI(release.apkUrl)
        require(
            url.scheme == "https" &&
                url.host == "updates.example" &&
                url.port == -1 &&
                url.rawUserInfo == null &&
                url.rawQuery == null &&
                url.rawFragment == null,
        )
        val path: String = url.rawPath
        // matches() needs the whole raw path to fit the pattern, not just a substring.
        require(path.matches(Regex(DirectHost.identity.apkPathPattern)))
        return release
    }

    /**
     * Redirects are not followed, so a 3xx reply fails the callers' HTTP_OK check.
     */
    private fun open(url: String): HttpURLConnection =
        (URL(url).openConnection() as HttpURLConnection).apply {
            connectTimeout = 8_000
            readTimeout = 8_000
            instanceFollowRedirects = false
            useCaches = false
            setRequestProperty("Cache-Control", "no-cache")
        }

    /**
     * Fails when updates are disabled or the server does not answer 200.
     */
    suspend fun check(): TestRelease = withContext(Dispatchers.IO) {
        check(DirectHost.identity.allowUpdates) { "Check failed." }
        val connection = open(DirectHost.identity.manifestUrl)
        try {
            check(connection.responseCode == HttpURLConnection.HTTP_OK) { "Check failed." }
            val bytes = ByteArrayOutputStream()
            connection.inputStream.use { input ->
                val buffer = ByteArray(4096)
                while (true) {
                    // Lets cancellation stop the read between chunks.
                    ensureActive()
                    val count = input.read(buffer)
                    if (count < 0) break
                    // Checked before writing, so a body over 16,384 bytes throws without buffering
                    // the extra chunk.
                    require(bytes.size() + count <= 16 * 1024)
                    bytes.write(buffer, 0, count)
                }
            }
            // Gson returns null for an empty body, which checkNotNull turns into an exception.
            validate(
                checkNotNull(
                    Gson().fromJson(bytes.toString("UTF-8"), TestRelease::class.java),
                ),
            )
        } finally {
            connection.disconnect()
        }
    }

    suspend fun download(
        context: Context,
        release: TestRelease,
        progress: (Int) -> Unit,
    ): File = withContext(Dispatchers.IO) {
        check(DirectHost.identity.allowUpdates) { "Check failed." }
        validate(release)
        // Only a strictly newer versionCode is accepted; the installed version itself is rejected.
        require(release.versionCode > DirectHost.identity.versionCode)
        val directory = File(context.cacheDir, "test-updates")
        // mkdirs() is false when the directory already exists, so isDirectory covers that case.
        check(directory.mkdirs() || directory.isDirectory) { "Check failed." }
        val partial = File(directory, "update.part")
        val apk = File(directory, "update.apk")
        val connection = open(release.apkUrl)
        try {
            check(connection.responseCode == HttpURLConnection.HTTP_OK) { "Check failed." }
            val length = connection.contentLengthLong
            // -1 means no length header. That is allowed because copyChecked enforces the exact
            // size anyway.
            require(length == -1L || length == release.sizeBytes)
            connection.inputStream.use { input ->
                partial.outputStream().buffered().use { output ->
                    copyChecked(input, output, release, progress)
                }
            }
            // Verification reads the partial file. Renaming only afterwards means update.apk is
            // never produced from bytes that failed a check.
            verifyArchive(context, partial, release)
            ensureActive()
            check(partial.renameTo(apk)) { "Check failed." }
            apk
        } finally {
            // After a successful rename the partial file is gone, so this only removes leftovers
            // from a failed or cancelled run.
            partial.delete()
            connection.disconnect()
        }
    }

    /**
     * Hashes and writes each chunk and reports progress only when the whole percentage changes.
     * With sizeBytes 200, reading 50 bytes reports 25. Output may already hold data when it
     * throws, so the caller must discard it.
     */
    suspend fun copyChecked(
        input: InputStream,
        output: OutputStream,
        release: TestRelease,
        progress: (Int) -> Unit,
    ) {
        validate(release)
        val digest = MessageDigest.getInstance("SHA-256")
        val buffer = ByteArray(32_768)
        var total = 0L
        var lastProgress = -1
        while (true) {
            coroutineContext.ensureActive()
            val count = input.read(buffer)
            if (count < 0) break
            total += count
            // An overlong stream fails at the first chunk that passes sizeBytes.
            require(total <= release.sizeBytes)
            digest.update(buffer, 0, count)
            output.write(buffer, 0, count)
            // Computed in Long. MAX_BYTES × 100 is about 1.05e10, well within range, and the
            // result stays in 0..100.
            val percent = (total * 100 / release.sizeBytes).toInt()
            if (percent != lastProgress) {
                lastProgress = percent
                progress(percent)
            }
        }
        // Catches a stream that ended short.
        require(total == release.sizeBytes)
        // hex() is lowercase while validate allows upper case, hence the case-insensitive
        // comparison.
        require(digest.digest().hex().equals(release.sha256, ignoreCase = true))
    }

    /**
     * Reads the archive and the installed package with the signing API for the device level:
     * PackageInfoFlags on 33+, GET_SIGNING_CERTIFICATES on 28–32, and GET_SIGNATURES below.
     */
    @Suppress("DEPRECATION")
    fun verifyArchive(context: Context, apk: File, release: TestRelease) {
        val manager = context.packageManager
        val archive: PackageInfo
        val installed: PackageInfo
        if (Build.VERSION.SDK_INT >= 33) {
            val flags = PackageManager.PackageInfoFlags.of(
                PackageManager.GET_SIGNING_CERTIFICATES.toLong(),
            )
            archive = checkNotNull(manager.getPackageArchiveInfo(apk.absolutePath, flags))
            installed = manager.getPackageInfo(context.packageName, flags)
        } else if (Build.VERSION.SDK_INT >= 28) {
            val pair = signingPackages28(manager, apk, context.packageName)
            archive = pair.first
            installed = pair.second
        } else {
            val pair = legacySigningPackages(manager, apk, context.packageName)
            archive = pair.first
            installed = pair.second
        }
        require(archive.packageName == context.packageName)
        require(archive.packageName == release.applicationId)
        require(archive.versionName == release.versionName)
        val candidateCode = if (Build.VERSION.SDK_INT >= 28) {
            archive.longVersionCode
        } else {
            legacyVersion(archive)
        }
        require(candidateCode == release.versionCode.toLong())
        require(candidateCode > DirectHost.identity.versionCode)
        // The archive must be signed by exactly the same certificates as the installed app.
        val archiveSigners: Set<String>
        val installedSigners: Set<String>
        if (Build.VERSION.SDK_INT >= 28) {
            archiveSigners = checkNotNull(archive.signingInfo).apkContentsSigners.map {
                // Each certificate becomes the SHA-256 hex of its encoded bytes. Comparing sets
                // makes the order of signers irrelevant.
                MessageDigest.getInstance("SHA-256").digest(it.toByteArray()).hex()
            }.toSet()
            installedSigners = checkNotNull(installed.signingInfo).apkContentsSigners.map {
                MessageDigest.getInstance("SHA-256").digest(it.toByteArray()).hex()
            }.toSet()
        } else {
            archiveSigners = legacySignatures(archive)
            installedSigners = legacySignatures(installed)
        }
        // isNotEmpty stops two empty sets from counting as a match.
        require(archiveSigners.isNotEmpty() && archiveSigners == installedSigners)
    }

    /**
     * checkNotNull covers getPackageArchiveInfo returning null for a file it cannot parse.
     */
    @Suppress("DEPRECATION")
    private fun signingPackages28(
        manager: PackageManager,
        apk: File,
        packageName: String,
    ): Pair<PackageInfo, PackageInfo> {
        val flag = PackageManager.GET_SIGNING_CERTIFICATES
        return checkNotNull(manager.getPackageArchiveInfo(apk.absolutePath, flag)) to
            manager.getPackageInfo(packageName, flag)
    }

    @Suppress("DEPRECATION")
    private fun legacySigningPackages(
        manager: PackageManager,
        apk: File,
        packageName: String,
    ): Pair<PackageInfo, PackageInfo> {
        val flag = PackageManager.GET_SIGNATURES
        return checkNotNull(manager.getPackageArchiveInfo(apk.absolutePath, flag)) to
            manager.getPackageInfo(packageName, flag)
    }

    @Suppress("DEPRECATION")
    private fun legacySignatures(packageInfo: PackageInfo): Set<String> =
        checkNotNull(packageInfo.signatures).map {
            MessageDigest.getInstance("SHA-256").digest(it.toByteArray()).hex()
        }.toSet()

    @Suppress("DEPRECATION")
    private fun legacyVersion(packageInfo: PackageInfo): Long = packageInfo.versionCode.toLong()

    /**
     * "%02x" gives two lowercase digits per byte, negative bytes included, so a 32-byte digest
     * becomes 64 characters.
     */
    private fun ByteArray.hex(): String = joinToString("") { "%02x".format(it) }
}
