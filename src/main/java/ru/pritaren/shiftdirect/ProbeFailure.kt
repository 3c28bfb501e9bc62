/*
 * Probe failure kinds; valueOf parses them from the service's probeFailure string.
 */
package ru.pritaren.shiftdirect

enum class ProbeFailure { None, Timeout, Connect, Socks, Certificate, Tls, Http, Other }
