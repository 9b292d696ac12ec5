/*
 * Reads trackers and their entries from the Supabase `trackers` and `tracker_entries` tables, maps
 * them to domain objects, and writes changes back. `board` combines the active trackers with
 * today's entries into one `TrackerBoard`, computed through `CompanionCache` under the
 * `tracker-board` key. Each write that reaches the server calls `CompanionCache.invalidateAll()`,
 * so later cached reads are rebuilt from fresh data. "Today" and slot instants are worked out in
 * the zone held by `tz`. Writes that send `user_id` need a signed-in user, or `uid()` throws
 * before any request is made.
 */
package com.dorleren.shared.trackers

import com.dorleren.shared.CompanionCache
import com.dorleren.shared.data.remote.SupabaseClientProvider
import com.dorleren.shared.data.remote.dto.TrackerDto
import com.dorleren.shared.data.remote.dto.TrackerEntryDto
import com.dorleren.shared.domain.trackers.SchedDays
import com.dorleren.shared.domain.trackers.Tracker
import com.dorleren.shared.domain.trackers.TrackerEntry
import com.dorleren.shared.domain.trackers.TrackerKind
import com.dorleren.shared.domain.trackers.countOn
import com.dorleren.shared.domain.trackers.dueToday
import com.dorleren.shared.domain.trackers.entryWhenLabel
import com.dorleren.shared.domain.trackers.reminderTimesForDay

import io.github.jan.supabase.auth.auth
import io.github.jan.supabase.postgrest.postgrest
import io.github.jan.supabase.postgrest.query.Order

import kotlinx.datetime.Clock
import kotlinx.datetime.DateTimeUnit
import kotlinx.datetime.Instant
import kotlinx.datetime.LocalDateTime
import kotlinx.datetime.LocalTime
import kotlinx.datetime.TimeZone
import kotlinx.datetime.atStartOfDayIn
import kotlinx.datetime.isoDayNumber
import kotlinx.datetime.plus
import kotlinx.datetime.toInstant
import kotlinx.datetime.toLocalDateTime
import kotlinx.datetime.todayIn
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.add
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray

/**
 * Couche domaine des trackers : lecture + mapping DTO→[Tracker]/[TrackerEntry] exposés à l'UI,
 * écritures, et rappels planifiables. Les dates « du jour » sont calculées dans le fuseau
 * du téléphone — d'où [tz].
 */
class TrackerController {
    private val client = SupabaseClientProvider.client
    /**
     * Read once when the controller is built, so a later change of the device zone does not reach
     * an existing instance.
     */
    private val tz: TimeZone = TimeZone.currentSystemDefault()

    /* ───── Lecture ───── */

    /** État courant : trackers actifs, triés par ordre d'affichage. */
    suspend fun trackers(): List<Tracker> =
        client.postgrest["trackers"].select {
            // Inactive trackers never reach the UI. `sortedBy` is stable, so trackers with equal
            // `sortOrder` keep the order the server returned.
            filter { eq("is_active", true) }
        }.decodeList<TrackerDto>().map { it.toDomain() }.sortedBy { it.sortOrder }

    /** Entrées depuis [sinceISO]. */
    suspend fun entriesSince(sinceISO: String): List<TrackerEntry> =
        client.postgrest["tracker_entries"].select {
            // The server compares `at` against the given ISO string, so callers pass an instant
            // such as the start of the local day.
            filter { gte("at", sinceISO) }
        }.decodeList<TrackerEntryDto>().map { it.toDomain(tz) }

    /** Toutes les entrées d'un tracker, les plus récentes d'abord, limitées. */
    suspend fun recentEntries(trackerId: String, limit: Int = 8): List<EntryLine> {
        // Reference day for the relative labels built by `entryWhenLabel`.
        val today = Clock.System.todayIn(tz)
        return client.postgrest["tracker_entries"].select {
            filter { eq("tracker_id", trackerId) }
            order("at", Order.DESCENDING)
            limit(limit.toLong())
        }.decodeList<TrackerEntryDto>().map { it.toDomain(tz) }.map { entry ->
            val textValue = entry.level?.let { "niveau $it" } ?: entry.value?.toString() ?: ""
            EntryLine(
                id = entry.id,
                whenLabel = entryWhenLabel(entry.at, today),
                valueLabel = textValue,
                note = entry.note,
                numeric = entry.level?.toDouble() ?: entry.value,
                weekday = entry.at.dayOfWeek.isoDayNumber,
                hour = entry.at.hour,
            )
        }
    }

    /* ───── Board (lecture aujourd'hui) ───── */

    /**
     * Le « board » du jour : dus aujourd'hui, autres items du jour (événements + mesures),
     * tous les trackers actifs, et le nombre d'entrées du jour par tracker ÉVÉNEMENT/MESURE.
     * Mémoïsé via [CompanionCache] (clé `tracker-board`).
     */
    suspend fun board(force: Boolean = false): TrackerBoard = CompanionCache.cached("tracker-board", force) {
        // `today` and `now` are taken separately, so `dueToday` receives both the date and the
        // local clock time.
        val today = Clock.System.todayIn(tz)
        val now = Clock.System.now().toLocalDateTime(tz)
        val currentTrackers = trackers()
        // Local midnight is turned into an instant. In a zone at UTC+2, midnight on day D becomes
        // 22:00Z on D-1, so the server filter matches the local day rather than the UTC day.
        val entries = entriesSince(today.atStartOfDayIn(tz).toString())
        val due = dueToday(currentTrackers, entries, today, now)
        val others = currentTrackers.filter { it.kind == TrackerKind.EVENT || it.kind == TrackerKind.MEASURE }
        // Counts exist only for EVENT and MEASURE trackers. Other kinds have no key in the map,
        // even when they have entries today.
        val counts = others.associate { it.id to countOn(entries, it.id, today) }
        TrackerBoard(due, others, currentTrackers, counts)
    }

    /* ───── Notifications locales ───── */

    /** Rappels planifiables sur [days] jours à partir d'aujourd'hui. */
    suspend fun notificationsToSchedule(days: Int): List<ScheduledTrackerNote> {
        val today = Clock.System.todayIn(tz)
        val currentTrackers = trackers()
        val notes = ArrayList<ScheduledTrackerNote>()
        // Offset 0 is today. With `days` zero or negative, `repeat` runs no iterations and the
        // list is empty.
        repeat(days) { offset ->
            val day = today.plus(offset, DateTimeUnit.DAY)
            // One note per reminder time, carrying that time's labels joined with " · ".
            for ((time, labelsOfDay) in reminderTimesForDay(currentTrackers, day)) {
                notes.add(
                    ScheduledTrackerNote(
                        dateISO = day.toString(),
                        hour = time.hour,
                        minute = time.minute,
                        title = "À faire maintenant",
                        body = labelsOfDay.joinToString(" · "),
                    ),
                )
            }
        }
        return notes
    }

    /* ───── Écritures ───── */

    private fun uid(): String = client.auth.currentUserOrNull()?.id
        ?: throw IllegalStateException("Non connecté")

    /**
     * The current moment as a UTC ISO instant, used as the `at` of new entries.
     */
    private fun nowIso(): String = Clock.System.now().toString()

    /** Instant (ISO) du slot « aujourd'hui à HH:MM » en heure locale du téléphone. */
    private fun slotIso(hour: Int, minute: Int): String = LocalDateTime(
        Clock.System.todayIn(tz), LocalTime(hour, minute),
    ).toInstant(tz).toString()

    /** Coche un slot aujourd'hui d'un tracker. */
    suspend fun checkSlot(trackerId: String, slotHour: Int, slotMinute: Int) {
        // `at` records when the box was ticked, and `slot` records which scheduled time it belongs
        // to.
        client.postgrest["tracker_entries"].insert(
            listOf(
                buildJsonObject {
                    put("tracker_id", trackerId)
                    put("user_id", uid())
                    put("at", nowIso())
                    put("slot", slotIso(slotHour, slotMinute))
                },
            ),
        )
        CompanionCache.invalidateAll()
    }

    /** Décoche un slot aujourd'hui. */
    suspend fun uncheckSlot(trackerId: String, slotHour: Int, slotMinute: Int) {
        // Deletes every row of this tracker with that slot instant, so duplicate checks of the
        // same slot are removed together.
        client.postgrest["tracker_entries"].delete {
            filter {
                eq("tracker_id", trackerId)
                eq("slot", slotIso(slotHour, slotMinute))
            }
        }
        CompanionCache.invalidateAll()
    }

    /** Enregistre une entrée générique. Champs nullables envoyés en JSON null explicite. */
    suspend fun logEntry(trackerId: String, level: Int? = null, value: Double? = null, note: String? = null) {
        client.postgrest["tracker_entries"].insert(
            listOf(
                buildJsonObject {
                    put("tracker_id", trackerId)
                    put("user_id", uid())
                    put("at", nowIso())
                    // Absent fields are sent as explicit JSON null rather than left out of the
                    // payload.
                    put("level", level?.let { JsonPrimitive(it) } ?: JsonNull)
                    put("value", value?.let { JsonPrimitive(it) } ?: JsonNull)
                    put("note", note?.let { JsonPrimitive(it) } ?: JsonNull)
                },
            ),
        )
        CompanionCache.invalidateAll()
    }

    /** Supprime une entrée. */
    suspend fun deleteEntry(id: String) {
        client.postgrest["tracker_entries"].delete {
            filter { eq("id", id) }
        }
        CompanionCache.invalidateAll()
    }

    /** Supprime l'entrée la plus récente (selon [at]) du JOUR pour ce tracker. */
    suspend fun decrementCount(trackerId: String) {
        // Uses the same local-midnight boundary as `board`, so the entry removed is one that
        // `board` counted.
        val sinceIso = Clock.System.todayIn(tz).atStartOfDayIn(tz).toString()
        val entries = client.postgrest["tracker_entries"].select {
            filter { eq("tracker_id", trackerId); gte("at", sinceIso) }
        }.decodeList<TrackerEntryDto>()
        // With no entry today, it returns without deleting anything or invalidating the cache.
        // `Instant.parse` throws if `at` is not an ISO instant.
        val latest = entries.maxByOrNull { Instant.parse(it.at) } ?: return
        // Cache invalidation happens inside `deleteEntry`.
        deleteEntry(latest.id)
    }

    /** Construit le JSON des colonnes planifiées/options selon la kind (partagé create/update). */
    private fun trackerFields(
        name: String,
        emoji: String?,
        kind: String,
        schedMode: String?,
        weekdays: List<Int>?,
        slotLabels: List<String>,
        slotTimes: List<String>,
        countTarget: Int?,
        intervalHours: Int?,
        scaleMax: Int?,
        unit: String?,
    ): JsonObject {
        // Only the CHECK kind carries schedule columns. For any other kind they are written as
        // null.
        val isPlanned = kind == "CHECK"
        return buildJsonObject {
            put("name", name.trim())
            put("kind", kind)
            // A null or blank emoji is stored as null.
            put("emoji", if (emoji.isNullOrBlank()) JsonNull else JsonPrimitive(emoji))
            // Every key is always written, either with a value or with null. An update that
            // changes the kind or mode therefore clears the columns that no longer apply.
            put("sched_mode", if (isPlanned && schedMode != null) JsonPrimitive(schedMode) else JsonNull)
            put(
                "sched_days",
                when {
                    !isPlanned -> JsonNull
                    // Weekdays [1, 3, 5] give `{"mode":"weekdays","days":[1,3,5]}`. A null or
                    // empty list falls back to `{"mode":"daily"}`.
                    weekdays != null && weekdays.isNotEmpty() -> buildJsonObject {
                        put("mode", "weekdays")
                        putJsonArray("days") { weekdays.forEach { add(it) } }
                    }
                    else -> buildJsonObject { put("mode", "daily") }
                },
            )
            put(
                "times",
                if (isPlanned && schedMode == "SLOTS") buildJsonArray {
                    // Pairs labels and times by index. `slotTimes` needs at least as many items as
                    // `slotLabels`, or indexing throws; any extra times are ignored.
                    slotLabels.indices.forEach { i ->
                        add(buildJsonObject {
                            put("label", slotLabels[i])
                            put("time", slotTimes[i])
                        })
                    }
                } else JsonNull,
            )
            // A count target is kept only for CHECK trackers in COUNT mode.
            put("count_target", if (isPlanned && schedMode == "COUNT" && countTarget != null) JsonPrimitive(countTarget) else JsonNull)
            // An interval is kept only for CHECK trackers in INTERVAL mode.
            put("interval_hours", if (isPlanned && schedMode == "INTERVAL" && intervalHours != null) JsonPrimitive(intervalHours) else JsonNull)
            // `scale_max` applies to EVENT trackers only, and `unit` to MEASURE trackers only; a
            // blank unit becomes null.
            put("scale_max", if (kind == "EVENT" && scaleMax != null) JsonPrimitive(scaleMax) else JsonNull)
            put("unit", if (kind == "MEASURE" && !unit.isNullOrBlank()) JsonPrimitive(unit) else JsonNull)
        }
    }

    /** Crée un tracker (nom + kind + colonnes planifiées/options selon la kind). */
    suspend fun createTracker(
        name: String,
        emoji: String?,
        kind: String,
        schedMode: String?,
        weekdays: List<Int>?,
        slotLabels: List<String>,
        slotTimes: List<String>,
        countTarget: Int?,
        intervalHours: Int?,
        scaleMax: Int?,
        unit: String?,
    ) {
        val fields = trackerFields(name, emoji, kind, schedMode, weekdays, slotLabels, slotTimes, countTarget, intervalHours, scaleMax, unit)
        // The owner is added to the shared fields only on insert.
        val payload = buildJsonObject { put("user_id", uid()); fields.forEach { (k, v) -> put(k, v) } }
        client.postgrest["trackers"].insert(listOf(payload))
        CompanionCache.invalidateAll()
    }

    /** Édite un tracker existant. */
    suspend fun updateTracker(
        id: String,
        name: String,
        emoji: String?,
        kind: String,
        schedMode: String?,
        weekdays: List<Int>?,
        slotLabels: List<String>,
        slotTimes: List<String>,
        countTarget: Int?,
        intervalHours: Int?,
        scaleMax: Int?,
        unit: String?,
    ) {
        val fields = trackerFields(name, emoji, kind, schedMode, weekdays, slotLabels, slotTimes, countTarget, intervalHours, scaleMax, unit)
        // The update sends the same full key set without `user_id`, filtered to the single tracker
        // id.
        client.postgrest["trackers"].update(fields) {
            filter { eq("id", id) }
        }
        CompanionCache.invalidateAll()
    }

    /** Supprime un tracker. */
    suspend fun deleteTracker(id: String) {
        client.postgrest["trackers"].delete {
            filter { eq("id", id) }
        }
        CompanionCache.invalidateAll()
    }

    /**
     * Plain alias of `deleteTracker`.
     */
    suspend fun delete(id: String) = deleteTracker(id)

    /** Crée ([Tracker.id] vide) ou édite un tracker à partir du modèle de l'éditeur. */
    suspend fun upsert(t: Tracker) {
        // Only a `Weekdays` schedule yields a day list, and it is sorted. Any other schedule gives
        // null, which `trackerFields` stores as daily.
        val weekdays = (t.schedDays as? SchedDays.Weekdays)?.days?.sorted()
        val labels = t.slots.map { it.label }
        val times = t.slots.map { it.time.toString() }
        // An empty id selects creation. Any other id updates that row.
        if (t.id.isEmpty()) createTracker(t.name, t.emoji, t.kind.name, t.schedMode?.name, weekdays, labels, times, t.countTarget, t.intervalHours, t.scaleMax, t.unit)
        else updateTracker(t.id, t.name, t.emoji, t.kind.name, t.schedMode?.name, weekdays, labels, times, t.countTarget, t.intervalHours, t.scaleMax, t.unit)
    }
}
