/*
 * Data holder for a center point and a badge width, as floats.
 */
package ru.pritaren.shiftdirect

data class OperatorAnchor(
    val centerX: Float,
    val centerY: Float,
    val badgeWidth: Float
)
