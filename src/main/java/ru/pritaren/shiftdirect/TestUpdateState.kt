/*
 * Immutable snapshot of update progress; the defaults give an Idle state with no release and zero
 * percent.
 */
package ru.pritaren.shiftdirect

data class TestUpdateState(
    val phase: UpdatePhase = UpdatePhase.Idle,
    val release: TestRelease? = null,
    val percent: Int = 0,
)
