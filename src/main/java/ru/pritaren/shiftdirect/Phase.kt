/*
 * Phases that MainViewModel parses by name from the service's phase string.
 */
package ru.pritaren.shiftdirect

enum class Phase {
    Idle,
    Starting,
    Active,
    Stopping,
    MissingYouTube,
    Error,
    NoStrategy
}
