package com.dorleren.shared.domain.trackers

/** The three tracker shapes. */
enum class TrackerKind { CHECK, EVENT, MEASURE }
