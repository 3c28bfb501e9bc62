/*
 * Sets up the process at start, in a fixed order: the store is opened, default profiles are
 * installed once, then DirectHost.install gets the app's identity, a TunnelWorker, and a callback
 * that starts DirectVpnService in the foreground with the action it is given.
 */
package com.belvetec.ang

import android.app.Application
import android.content.Context
import android.content.Intent
import androidx.core.content.ContextCompat
import com.belvetec.ang.handler.DefaultProfilesManager
import com.belvetec.ang.handler.MmkvManager
import com.belvetec.ang.stubs.TunnelWorker
import com.belvetec.ang.ui.tv.LocalTvActivity
import com.belvetec.ang.util.DevicePolicy
import ru.pritaren.shiftdirect.DirectHost
import ru.pritaren.shiftdirect.DirectIdentity
import ru.pritaren.shiftdirect.DirectVpnService

class AngApplication : Application() {
    override fun onCreate() {
        super.onCreate()
        // This runs first because MmkvManager's preferences are lateinit, and any read before init
        // throws.
        MmkvManager.init(this)
        DefaultProfilesManager.installOnce()
        DirectHost.install(
            DirectIdentity(
                applicationId = packageName,
                versionCode = 4000038,
                versionName = "1.10.22",
                manifestUrl = "https://updates.example/shift-vpn/local.json",
                apkPathPattern = "/shift-vpn/[A-Za-z0-9._-]+\\.apk",
                activityClassName = LocalTvActivity::class.java.name,
                isAllowed = DevicePolicy::isTelevision,
            ),
            TunnelWorker(),
        ) { context: Context, action: String ->
            ContextCompat.startForegroundService(context, Intent(context, DirectVpnService::class.java).setAction(action))
        }
    }
}
