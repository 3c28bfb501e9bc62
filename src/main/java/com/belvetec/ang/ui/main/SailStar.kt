/*
 * An immutable value of three floats: x, y and radius.
 */
package com.belvetec.ang.ui.main

internal data class SailStar(val x: Float, val y: Float, val radius: Float)
