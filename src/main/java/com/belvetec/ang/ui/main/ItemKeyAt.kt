/*
 * Maps a list index to its item's key using the per-item function.
 */
package com.belvetec.ang.ui.main

internal class ItemKeyAt(
    private val key: (Any?) -> Any,
    private val items: List<Any?>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
