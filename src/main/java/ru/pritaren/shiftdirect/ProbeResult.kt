/*
 * Outcome of one host probe; detail defaults to None and code to 0.
 */
package ru.pritaren.shiftdirect

data class ProbeResult(
    val host: String,
    val stage: ProbeStage,
    val success: Boolean,
    val detail: ProbeFailure = ProbeFailure.None,
    val code: Int = 0
)
