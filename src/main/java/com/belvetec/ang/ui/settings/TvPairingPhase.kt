/*
 * Pairing states that select the dialog's buttons, spinner and message.
 */
package com.belvetec.ang.ui.settings

enum class TvPairingPhase {
    Loading,
    Waiting,
    Importing,
    Done,
    Pending,
    Expired,
    Error,
}
