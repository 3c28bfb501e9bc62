/*
 * Checks the pure helpers behind the main screen with plain JUnit asserts and no Android runtime.
 * Each test feeds fixed inputs to one or two top-level functions and compares exact results. The
 * cases pin down fallbacks and clamping: an unknown group falls back to the first id, negative
 * traffic deltas become zero, and summed usage saturates at Long.MAX_VALUE.
 */
package com.belvetec.ang.ui.main

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

/** The rules the main screen rests on: group choice, connection timing and traffic, names, subscription usage. */
class MainRulesTest {
    @Test
    fun selectedGroupPrefersCurrentOrPersistedThenTheFirst() {
        val ids = listOf("a", "b", "c")
        assertEquals("b", resolveSelectedGroupId(ids, "b", "c", forceRefresh = false))
        assertEquals("c", resolveSelectedGroupId(ids, "b", "c", forceRefresh = true))
        // Without forceRefresh the persisted "c" is not consulted, so a current id missing from
        // the list falls straight back to the first id.
        assertEquals("a", resolveSelectedGroupId(ids, "gone", "c", forceRefresh = false))
        // An empty list yields the empty string rather than null.
        assertEquals("", resolveSelectedGroupId(emptyList(), "b", "c", forceRefresh = true))
    }

    @Test
    fun connectingLastsTheRestOfTheAnimation() {
        // Raising the first argument by 1000 raises the delay by 500, while a second argument of
        // 5000 leaves nothing and is clamped at 0.
        assertEquals(1300, connectionAnimationDelayMillis(1000, 1500))
        assertEquals(1800, connectionAnimationDelayMillis(2000, 1500))
        assertEquals(0, connectionAnimationDelayMillis(1000, 5000))
    }

    @Test
    fun trafficDeltasNeverGoNegative() {
        assertEquals(500, sessionTrafficDelta(1500, 1000))
        // A counter that fell from 1000 to 500 gives 0, not -500.
        assertEquals(0, sessionTrafficDelta(500, 1000))
        assertEquals(0, sessionTrafficDelta(-1, 0))
        assertEquals(4096, sessionTrafficSpeed(8192, 4096))
        // Zero bytes give zero speed, whatever the second argument.
        assertEquals(0, sessionTrafficSpeed(0, 4096))
    }

    @Test
    fun serverNamesComeFromTheRemarks() {
        // The text inside the parentheses becomes the name, with underscores turned into spaces;
        // with no parentheses, the whole remark is used.
        assertEquals("Fast Lane", friendlyConnectionName("Germany (Fast_Lane)"))
        assertEquals("New York", friendlyConnectionName("New_York"))
        assertEquals("Germany", friendlyLocationName("Germany (Fast_Lane)"))
        // Empty parentheses give no name, so the text before them is used.
        assertEquals("Japan", friendlyConnectionName("Japan ()"))
    }

    @Test
    fun subscriptionUsageComesFromItsHeader() {
        val usage = parseSubscriptionUsage("upload=100; download=200; total=1000; expire=1700000000; reset=1700086400", "Resets every month")!!
        // Used bytes are upload plus download, 100 + 200 = 300, and "Resets every month" becomes a
        // 30-day interval.
        assertEquals(SubscriptionUsage(300, 1000, 1700000000, 1700086400, 30), usage)
        // 1000 - 300 = 700.
        assertEquals(700L, remainingSubscriptionBytes(usage))
        assertEquals(0L, parseSubscriptionUsage("upload=-5; download=0; total=10; expire=0")!!.usedBytes)
        // Long.MAX_VALUE + 1 would overflow, so the sum saturates at Long.MAX_VALUE.
        assertEquals(Long.MAX_VALUE, parseSubscriptionUsage("upload=${Long.MAX_VALUE}; download=1; total=0; expire=0")!!.usedBytes)
        assertNull(remainingSubscriptionBytes(SubscriptionUsage(1, 0, 0)))
        assertNull(parseSubscriptionUsage("upload=1; download=2; total=3"))
        assertNull(parseSubscriptionUsage(null))
        assertNull(parseResetIntervalDays("whenever"))
    }

    @Test
    fun daysRemainingRoundUp() {
        assertEquals(1L, subscriptionDaysRemaining(1_000_001, 1_000_000))
        // 86401 units is one day of 86400 plus one, which rounds up to 2; an expiry before now
        // gives 0, and 0 means no expiry, so null.
        assertEquals(2L, subscriptionDaysRemaining(1_086_401, 1_000_000))
        assertEquals(0L, subscriptionDaysRemaining(999, 1_000_000))
        assertNull(subscriptionDaysRemaining(0, 1_000_000))
    }
}
