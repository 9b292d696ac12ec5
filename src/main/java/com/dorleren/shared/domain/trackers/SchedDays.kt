package com.dorleren.shared.domain.trackers

/** Jours prévus. [EveryN] : « tous les N jours ». */
sealed interface SchedDays {
    data object Daily : SchedDays

    /**
     * Duplicate days collapse in the Set; nothing here checks their range.
     */
    data class Weekdays(val days: Set<Int>) : SchedDays
    /**
     * Nothing here rejects a zero or negative n.
     */
    data class EveryN(val n: Int) : SchedDays
}
