/*
 * Adapts a per-item content type function into a lookup by index over a fixed list.
 */
package com.belvetec.ang.ui.main

internal class ItemContentTypeAt(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
