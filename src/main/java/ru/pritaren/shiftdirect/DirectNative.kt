package ru.pritaren.shiftdirect

/**
 * stats may return null; start receives a path and a file descriptor.
 */
interface DirectNative {
    fun isRunning(): Boolean
    fun start(path: String, fd: Int): Boolean
    fun stats(): LongArray?
    fun stop(): Boolean
}
