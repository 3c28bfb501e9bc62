package com.belvetec.ang

import android.app.Activity
import android.app.Application
import android.app.Service
import android.content.ComponentName
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.Signature
import android.content.pm.SigningInfo
import com.android.apksig.ApkSigner
import java.security.KeyStore
import java.security.MessageDigest
import java.security.PrivateKey
import java.security.cert.X509Certificate
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import androidx.core.content.FileProvider
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ApplicationProvider
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import com.belvetec.ang.stubs.StandInServer
import org.robolectric.android.controller.ServiceController
import ru.pritaren.shiftdirect.DirectVpnService
import java.io.File
import java.time.Duration

/** The device's part that Robolectric leaves out: service binding and start delivery, screenshots. */
object TestDevice {
    val app: Application get() = ApplicationProvider.getApplicationContext()

    /** Creates the local-mode service and lets binds to it reach its messenger, as the system would. */
    fun directService(): ServiceController<DirectVpnService> {
        val controller = Robolectric.buildService(DirectVpnService::class.java).create()
        val intent = Intent(app, DirectVpnService::class.java)
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
            intent, ComponentName(app, DirectVpnService::class.java), controller.get().onBind(intent),
        )
        return controller
    }

    /**
     * Hands every start that the app asked for to the running service of its class, then lets the main looper run.
     * Robolectric lists the app's binds among its started services too; a bind (its intent has no action) is no start.
     */
    fun deliverStarts(vararg services: Service) {
        while (true) {
            val intent = shadowOf(app).nextStartedService ?: break
            if (intent.action == null) continue
            services.firstOrNull { it.javaClass.name == intent.component?.className }?.onStartCommand(intent, 0, 1)
        }
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * Each test is a new app process on the device, but runs in the same JVM: statics that the app's
     * libraries keep for the process (FileProvider's roots with the last test's folders, the view
     * model factory with the last test's application) start over.
     */
    fun newProcess() {
        ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance").apply { isAccessible = true }.set(null, null)
        FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.let { (it.get(null) as MutableMap<*, *>).clear() }
    }

    /** Installs these packages on the device, enabled. */
    fun install(vararg packages: String) = packages.forEach { name ->
        shadowOf(app.packageManager).installPackage(PackageInfo().apply {
            packageName = name
            applicationInfo = ApplicationInfo().apply { packageName = name; enabled = true; flags = ApplicationInfo.FLAG_INSTALLED }
        })
    }

    /**
     * Puts the local engine where the app looks for it: the relay of stubs/host/ShiftEngine.java, or
     * an engine that exits at once. The relay resolves names through [hostsFile].
     */
    fun installEngine(relays: Boolean = true, hostsFile: String = System.getProperty("jdk.net.hosts.file")) {
        val dir = File("target/device/lib").absoluteFile.apply { mkdirs() }
        val engine = File(dir, "libshift-direct.so")
        engine.writeText(
            if (relays) "#!/bin/sh\nexec '${System.getProperty("java.home")}/bin/java' -Djdk.net.hosts.file='$hostsFile' " +
                "-cp '${File("target/test-classes").absolutePath}' com.belvetec.ang.stubs.ShiftEngine \"$@\"\n"
            else "#!/bin/sh\nexit 3\n",
        )
        engine.setExecutable(true)
        app.applicationInfo.nativeLibraryDir = dir.path
    }

    /** The outside servers: the HTTPS stand-in, serving files from the folder it returns. */
    fun standIn(): File {
        val root = File("target/stand-in").absoluteFile.apply { mkdirs() }
        if (System.getProperty("stand-in") == null) {
            StandInServer(root, 443, File("stubs/host/server.p12"))
            System.setProperty("stand-in", "started")
        }
        return root
    }

    private val release by lazy {
        KeyStore.getInstance("PKCS12").apply { File("stubs/host/release.p12").inputStream().use { load(it, "changeit".toCharArray()) } }
    }
    val releaseCertificate: X509Certificate get() = release.getCertificate("app") as X509Certificate

    /** The installed app as the device has it: signed with the release key. */
    fun signInstalledApp() {
        val signature = Signature(releaseCertificate.encoded)
        shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).signingInfo =
            SigningInfo(3, listOf(signature), listOf(releaseCertificate.publicKey), null)
    }

    /** A real APK of this app at [versionCode], made with aapt and signed with the release key. */
    fun releaseApk(versionCode: Int, versionName: String): File {
        val dir = File("target/device/apk-$versionCode").absoluteFile.apply { mkdirs() }
        File(dir, "AndroidManifest.xml").writeText(
            """<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="${app.packageName}" """ +
                """android:versionCode="$versionCode" android:versionName="$versionName"><application /></manifest>""",
        )
        val unsigned = File(dir, "unsigned.apk")
        val aapt = ProcessBuilder("aapt", "package", "-f", "-M", "$dir/AndroidManifest.xml", "-I",
            "/usr/share/android-framework-res/framework-res.apk", "-F", unsigned.path).inheritIO().start()
        check(aapt.waitFor() == 0) { "aapt failed" }
        val signer = ApkSigner.SignerConfig.Builder("release", release.getKey("app", "changeit".toCharArray()) as PrivateKey,
            listOf(releaseCertificate)).build()
        val signed = File(dir, "update.apk")
        ApkSigner.Builder(listOf(signer)).setInputApk(unsigned).setOutputApk(signed).setMinSdkVersion(26).build().sign()
        return signed
    }

    fun sha256(file: File): String = MessageDigest.getInstance("SHA-256").digest(file.readBytes()).joinToString("") { "%02x".format(it) }

    /** Lets the main looper run until [done] holds, as the device's time passes. */
    fun waitUntil(timeoutMillis: Long = 45_000, done: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMillis
        while (true) {
            // The device's clock moves on with the wait, so the app's delays on the main thread pass.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            if (done()) return
            check(System.currentTimeMillis() < end) { "timed out" }
            Thread.sleep(50)
        }
    }

    /** The user's yes to the system screen the app opened for a result (VPN consent, or the screen of [action]), with its [result]. */
    fun answerSystemScreen(activity: Activity, action: String? = null, result: Intent? = null) {
        waitUntil { shadowOf(activity).peekNextStartedActivityForResult()?.let { it.intent.action == action } == true }
        val request = shadowOf(activity).nextStartedActivityForResult
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, result)
        shadowOf(Looper.getMainLooper()).idle()
    }

    fun screenshot(activity: Activity, name: String): File {
        val view = activity.window.decorView
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        activity.runOnUiThread { view.draw(Canvas(bitmap)) }
        shadowOf(Looper.getMainLooper()).idle()
        return File("target/screenshots/$name.png").also { out ->
            out.parentFile.mkdirs()
            out.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        }
    }
}
