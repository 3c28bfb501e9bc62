/*
 * Stand-in for the device's memory-mapped reading of an APK while its signature is checked:
 * Android's MemoryMappedFileDataSource hands the digester a DirectByteBuffer, which the JVM does
 * not let framework code touch. This reads the same bytes from the file and feeds them instead.
 */
package com.belvetec.ang.stubs

import java.io.FileDescriptor
import java.io.FileInputStream
import java.nio.ByteBuffer
import org.robolectric.annotation.ClassName
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject

@Implements(className = "android.util.apk.MemoryMappedFileDataSource", isInAndroidSdk = false)
class ShadowApkDataSource {
    @RealObject
    private lateinit var real: Any

    private fun <T> field(name: String): T =
        real.javaClass.getDeclaredField(name).apply { isAccessible = true }.get(real) as T

    @Implementation
    fun feedIntoDataDigester(@ClassName("android.util.apk.DataDigester") digester: Any, offset: Long, size: Int) {
        val bytes = ByteBuffer.allocate(size)
        val channel = FileInputStream(field<FileDescriptor>("mFd")).channel
        while (bytes.hasRemaining()) {
            if (channel.read(bytes, field<Long>("mFilePosition") + offset + bytes.position()) < 0) break
        }
        bytes.flip()
        Class.forName("android.util.apk.DataDigester", false, real.javaClass.classLoader)
            .getMethod("consume", ByteBuffer::class.java).apply { isAccessible = true }.invoke(digester, bytes)
    }
}

/**
 * The device's SigningInfo: Robolectric's own shadow answers only what a test set on it, so the
 * signers that the package parser reads would be lost; this one leaves SigningInfo as Android has it.
 */
@Implements(android.content.pm.SigningInfo::class)
class ShadowDeviceSigningInfo
