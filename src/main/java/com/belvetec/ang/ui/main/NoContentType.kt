/*
 * A content type function that ignores its item and always returns null.
 */
package com.belvetec.ang.ui.main

internal object NoContentType : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
