/*
 * Declares a FileProvider subclass that adds no behavior of its own.
 */
package ru.pritaren.shiftdirect

import androidx.core.content.FileProvider

class LocalUpdateProvider : FileProvider()
