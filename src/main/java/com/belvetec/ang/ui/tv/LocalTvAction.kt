/*
 * Maps each TV-screen action onto the matching view-model call. The when is an expression over the
 * enum, so an unmapped new constant fails to compile.
 */
package com.belvetec.ang.ui.tv

import ru.pritaren.shiftdirect.MainViewModel

typealias LocalTvViewModel = MainViewModel

enum class LocalTvAction { Start, Stop, Retry, CheckUpdate, DownloadUpdate }

fun LocalTvViewModel.onAction(action: LocalTvAction) = when (action) {
    LocalTvAction.Start -> start()
    LocalTvAction.Stop -> stop()
    LocalTvAction.Retry -> retry()
    LocalTvAction.CheckUpdate -> checkUpdate()
    LocalTvAction.DownloadUpdate -> downloadUpdate()
}
