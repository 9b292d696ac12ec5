package com.dorleren.shared.trackers

import com.dorleren.shared.domain.trackers.DueItem
import com.dorleren.shared.domain.trackers.Tracker

/**
 * The trackers board: the due items, the ad-hoc trackers and all trackers.
 * [todayCounts] maps a key to today's count.
 */
data class TrackerBoard(
    val due: List<DueItem>,
    val adHoc: List<Tracker>,
    val all: List<Tracker>,
    val todayCounts: Map<String, Int>,
)
