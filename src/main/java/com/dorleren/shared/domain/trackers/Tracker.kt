/*
 * Holds one tracker's identity, ordering, scheduling and measurement settings as an immutable
 * value with generated equality and copy.
 */
package com.dorleren.shared.domain.trackers

import kotlinx.datetime.LocalDate

/**
 * Equality compares every field, including slots in order, so trackers differing only in slot
 * order are unequal.
 */
data class Tracker(
    val id: String,
    val userId: String,
    val name: String,
    val kind: TrackerKind,
    val isActive: Boolean,
    val sortOrder: Int,
    val emoji: String?,
    val anchorDate: LocalDate,
    val schedDays: SchedDays?,
    val schedMode: SchedMode?,
    val slots: List<Slot>,
    val countTarget: Int?,
    val intervalHours: Int?,
    val scaleMax: Int?,
    val unit: String?,
    val decimals: Int?,
)
