package ru.pritaren.shiftdirect

/**
 * Outcome of an access check; Checking means no result yet.
 */
enum class Access {
    Checking,
    Responding,
    Unavailable,
}
