/*
 * Stand-in for the device's part of VpnService.Builder, which Robolectric lacks (its addAddress
 * needs Android-only InetAddress methods). It records the tunnel's settings and establish()
 * returns a real descriptor: the read end of a pipe, whose write end stands for the apps' traffic.
 */
package com.belvetec.ang.stubs

import android.net.VpnService
import android.os.ParcelFileDescriptor
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject

@Implements(VpnService.Builder::class)
class ShadowVpnBuilder {
    @RealObject
    private lateinit var real: VpnService.Builder

    @Implementation
    fun addAddress(address: String, prefixLength: Int): VpnService.Builder = real.also { addresses += "$address/$prefixLength" }

    @Implementation
    fun addRoute(address: String, prefixLength: Int): VpnService.Builder = real.also { routes += "$address/$prefixLength" }

    @Implementation
    fun addDnsServer(address: String): VpnService.Builder = real

    @Implementation
    fun addAllowedApplication(packageName: String): VpnService.Builder = real.also { allowedApplications += packageName }

    @Implementation
    fun addDisallowedApplication(packageName: String): VpnService.Builder = real.also { disallowedApplications += packageName }

    @Implementation
    fun establish(): ParcelFileDescriptor {
        val (read, write) = ParcelFileDescriptor.createPipe()
        appTraffic = ParcelFileDescriptor.AutoCloseOutputStream(write)
        return read
    }

    companion object {
        val addresses = mutableListOf<String>()
        val routes = mutableListOf<String>()
        val allowedApplications = mutableListOf<String>()
        val disallowedApplications = mutableListOf<String>()
        /** Writes here reach the tunnel as the allowed apps' packets. */
        var appTraffic: java.io.OutputStream? = null
    }
}
