package com.dorleren.shared.data.remote.dto

import com.dorleren.shared.domain.trackers.SchedDays
import com.dorleren.shared.domain.trackers.SchedMode
import com.dorleren.shared.domain.trackers.Slot
import com.dorleren.shared.domain.trackers.Tracker
import com.dorleren.shared.domain.trackers.TrackerKind
import kotlinx.datetime.LocalDate
import kotlinx.datetime.LocalTime
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonPrimitive

/**
 * Tracker row as it comes off the wire. The per-kind columns are nullable, and
 * [toDomain] converts the row into the domain [Tracker].
 *
 * Payload columns are kept as raw [JsonElement] here and parsed by the shared
 * DTO helpers ([parseSchedDays], [parseSlots]).
 */
@Serializable
data class TrackerDto(
    val id: String,
    @SerialName("user_id") val userId: String,
    val name: String,
    val kind: String,
    @SerialName("is_active") val isActive: Boolean = true,
    @SerialName("sort_order") val sortOrder: Int = 0,
    val emoji: String? = null,
    @SerialName("created_at") val createdAt: String,
    @SerialName("sched_days") val schedDays: JsonElement? = null,
    @SerialName("sched_mode") val schedMode: String? = null,
    val times: JsonElement? = null,
    @SerialName("count_target") val countTarget: Int? = null,
    @SerialName("interval_hours") val intervalHours: Int? = null,
    @SerialName("scale_max") val scaleMax: Int? = null,
    val unit: String? = null,
    val decimals: Int? = null,
) {
    /**
     * TrackerKind.valueOf and SchedMode.valueOf throw IllegalArgumentException when the stored
     * string doesn't exactly match an enum name, so one bad row fails the whole conversion. A null
     * schedMode stays null. createdAt keeps only its first ten characters, so any time part is
     * dropped. A value that doesn't start with a full yyyy-MM-dd date makes LocalDate.parse throw.
     */
    fun toDomain(): Tracker = Tracker(
        id = id,
        userId = userId,
        name = name,
        kind = TrackerKind.valueOf(kind),
        isActive = isActive,
        sortOrder = sortOrder,
        emoji = emoji,
        // Only the date part (yyyy-MM-dd) of the timestamp is used.
        anchorDate = LocalDate.parse(createdAt.take(10)),
        schedDays = parseSchedDays(schedDays),
        schedMode = schedMode?.let { SchedMode.valueOf(it) },
        slots = parseSlots(times),
        countTarget = countTarget,
        intervalHours = intervalHours,
        scaleMax = scaleMax,
        unit = unit,
        decimals = decimals,
    )
}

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
