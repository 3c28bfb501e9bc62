package com.belvetec.ang

import android.app.Activity
import android.app.Application
import android.content.ComponentName
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import ru.pritaren.shiftdirect.DirectVpnService
import java.io.File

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

    /** Hands every start that the app asked for to the running service, then lets the main looper run. */
    fun deliverStarts(service: DirectVpnService) {
        while (true) {
            val intent = shadowOf(app).nextStartedService ?: break
            service.onStartCommand(intent, 0, 1)
        }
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
