package com.dorleren.shared.data.remote.dto

import com.dorleren.shared.domain.trackers.SchedDays
import com.dorleren.shared.domain.trackers.Slot
import kotlinx.datetime.LocalTime
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonPrimitive

// =============================================================
// Trackers + slots
// =============================================================

/** Parse a schedule-days object: `{mode:"daily"}`, `{mode:"everyN", n:5}`,
 *  `{mode:"weekdays", days:[1,3,5]}`. Unknown modes fall back to daily. */
internal fun parseSchedDays(e: JsonElement?): SchedDays? {
    val obj = e as? JsonObject ?: return null
    // A missing or unknown mode yields Daily, and everyN without n gets 1. Only a non-object
    // element returns null.
    return when (obj["mode"]?.jsonPrimitive?.content) {
        "everyN" -> SchedDays.EveryN((obj["n"]?.jsonPrimitive?.int) ?: 1)
        "weekdays" -> {
            val arr = obj["days"] as? JsonArray
            // Without a days array the set is empty. Repeated days collapse, and values are not
            // range-checked.
            val days = arr?.map { it.jsonPrimitive.int }?.toSet() ?: emptySet()
            SchedDays.Weekdays(days)
        }
        else -> SchedDays.Daily
    }
}

/** Parse a slots array: `[{time:"08:00:00", label:"morning"}, …]`. */
internal fun parseSlots(e: JsonElement?): List<Slot> {
    val arr = e as? JsonArray ?: return emptyList()
    return arr.mapNotNull { item ->
        val o = item as? JsonObject ?: return@mapNotNull null
        // Items that are not objects or lack a time are skipped, but a badly formatted time still
        // throws.
        val t = o["time"]?.jsonPrimitive?.content ?: return@mapNotNull null
        val label = o["label"]?.jsonPrimitive?.content ?: ""
        Slot(label = label, time = LocalTime.parse(t))
    }
}
