/*
 * IOException that carries the numeric reply code of a rejected SOCKS request.
 */
package ru.pritaren.shiftdirect

import java.io.IOException

class SocksReplyException(val replyCode: Int) : IOException(
    "SOCKS request rejected: $replyCode"
)
