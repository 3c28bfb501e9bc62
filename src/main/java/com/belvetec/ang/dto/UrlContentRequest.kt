/*
 * A URL to fetch, with connect and read timeouts that both default to 15000.
 */
package com.belvetec.ang.dto

data class UrlContentRequest(
    val url: String,
    val connectTimeout: Int = 15_000,
    val readTimeout: Int = 15_000,
)
