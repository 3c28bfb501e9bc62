package com.belvetec.ang.ui.settings

import android.graphics.Bitmap
import com.belvetec.ang.handler.TvPairingClient
import com.belvetec.ang.util.QRCodeDecoder

/**
 * Renders the pairing-session QR code that the phone scans to reach the session's URL.
 */
internal suspend fun createPairingQrBitmap(created: TvPairingClient.Session): Bitmap =
    checkNotNull(QRCodeDecoder.createQRCode(created.phoneUrl, 600))
