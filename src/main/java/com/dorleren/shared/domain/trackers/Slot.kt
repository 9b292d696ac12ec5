package com.dorleren.shared.domain.trackers

import kotlinx.datetime.LocalTime

/** Créneau horaire nommé. */
data class Slot(val label: String, val time: LocalTime)
