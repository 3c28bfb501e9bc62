package com.belvetec.ang.util

import java.net.URI

object Utils {
    /** An http or https URL with a host. */
    fun isValidSubUrl(value: String?): Boolean = runCatching {
        val uri = URI(value.orEmpty().trim())
        (uri.scheme == "https" || uri.scheme == "http") && !uri.host.isNullOrBlank()
    }.getOrDefault(false)
}
