/*
 * Declares an empty class with no members, constructor parameters or behavior.
 */
package ru.pritaren.shiftdirect

class `LocalAccessProbe$$ExternalSyntheticBackportWithForwarding0`
