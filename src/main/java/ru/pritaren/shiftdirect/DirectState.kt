/*
 * Immutable value holding phase, received and sent counters, access status, attempt, strategy and
 * probe; defaults give the idle starting state.
 */
package ru.pritaren.shiftdirect

data class DirectState(val phase: Phase = Phase.Idle, val received: Long = 0, val sent: Long = 0, val access: Access = Access.Checking, val attempt: Int = 0, val strategy: LocalStrategy? = null, val probe: ProbeResult? = null)
