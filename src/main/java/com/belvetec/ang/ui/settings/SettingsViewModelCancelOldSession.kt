package com.belvetec.ang.ui.settings

import com.belvetec.ang.handler.TvPairingClient
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Cancels a previous pairing session, bounded by a two second timeout. Returns null on timeout,
 * otherwise the outcome of the cancel request.
 */
internal suspend fun cancelOldSession(old: TvPairingClient.Session): Result<Unit>? =
    withTimeoutOrNull(2_000) { runCatching { TvPairingClient.cancel(old) } }
