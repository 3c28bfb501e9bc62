package com.belvetec.ang.ui.main

import kotlin.collections.first
import kotlin.ranges.coerceAtLeast

fun resolveSelectedGroupId(
    availableIds: List<String>,
    currentId: String,
    persistedId: String,
    forceRefresh: Boolean
): String {
    // A forced refresh prefers the persisted id, otherwise the current one. The first id is used
    // when neither is present, and "" when the list is empty.
    val preferredId = if (forceRefresh) persistedId else currentId
    return when {
        availableIds.isEmpty() -> ""
        preferredId in availableIds -> preferredId
        else -> availableIds.first()
    }
}

fun connectionAnimationDelayMillis(startedAt: Long, now: Long): Long {
    // Remaining part of an 1800 ms animation. Started 1000, now 1500 gives 1300. Negative elapsed
    // counts as 0, and the result never goes below 0.
    return (1800L - (now - startedAt).coerceAtLeast(0L))
        .coerceAtLeast(0L)
}

fun sessionTrafficDelta(current: Long, baseline: Long): Long {
    // Negative counters, or current below baseline after a reset, give 0 instead of a negative
    // delta.
    return if (current >= 0L && baseline >= 0L && current >= baseline) {
        current - baseline
    } else {
        0L
    }
}

fun sessionTrafficSpeed(current: Long, previous: Long): Long {
    return if (current >= 0L && previous >= 0L && current >= previous) {
        current - previous
    } else {
        0L
    }
}
