/*
 * Probe stages, matched by name from the service's probeStage field.
 */
package ru.pritaren.shiftdirect

enum class ProbeStage { Listener, Socks, Tls, Http }
