package com.dorleren.shared.domain.trackers

import kotlinx.datetime.LocalDate
import kotlinx.datetime.LocalDateTime
import kotlinx.datetime.LocalTime
import kotlinx.datetime.daysUntil
import kotlinx.datetime.isoDayNumber

// ── fenêtre rappels d'intervalle
private const val INTERVAL_START_HOUR = 8

/**
 * Inclusive bound: every 2 hours gives 8, 10, …, 22; every 3 gives 8, 11, 14, 17, 20.
 */
private const val INTERVAL_END_HOUR = 22

/**
 * Libellé de moment : aujourd'hui / hier / date courte.
 * `daysUntil(today)` = today - at.date.
 */
fun entryWhenLabel(at: LocalDateTime, today: LocalDate): String {
    val time = "${at.hour.toString().padStart(2, '0')}:${at.minute.toString().padStart(2, '0')}"
    // A future date gives a negative count and, like two or more days back, falls to the short
    // date.
    val jours = at.date.daysUntil(today)
    return when {
        jours == 0 -> "Aujourd'hui $time"
        jours == 1 -> "Hier $time"
        else -> "${at.dayOfMonth} ${MOIS[at.monthNumber - 1]} $time"
    }
}

/** Mois français abrégés. */
private val MOIS = listOf(
    "janv.", "févr.", "mars", "avr.", "mai", "juin",
    "juil.", "août", "sept.", "oct.", "nov.", "déc.",
)

/**
 * Jour JS 0=dimanche … 6=samedi pour un [LocalDate] ISO (1=lundi … 7=dimanche)
 * — aligne la convention de [SchedDays.Weekdays] sur la grille/maquette.
 */
private fun jsDow(d: LocalDate): Int = d.dayOfWeek.isoDayNumber % 7

fun appliesOn(tracker: Tracker, day: LocalDate): Boolean {
    // Only CHECK trackers ever apply, whatever their schedule.
    if (tracker.kind != TrackerKind.CHECK) return false
    return when (val s = tracker.schedDays) {
        null, is SchedDays.Daily -> true
        is SchedDays.Weekdays -> s.days.contains(jsDow(day))
        is SchedDays.EveryN -> {
            // n of 1, 0 or below counts as daily, which also keeps the modulo below from dividing
            // by zero.
            if (s.n <= 1) true
            else {
                // Days before the anchor never apply; anchor on a Monday with n = 3 gives Monday,
                // Thursday, Sunday.
                val diff = tracker.anchorDate.daysUntil(day)
                diff >= 0 && diff % s.n == 0
            }
        }
    }
}

fun isSlotDone(
    entries: List<TrackerEntry>,
    trackerId: String,
    today: LocalDate,
    slotTime: LocalTime,
): Boolean =
    entries.any {
        // Entries without a slot never mark a slot as done.
        it.trackerId == trackerId && run {
            val s = it.slot
            s != null && s.date == today && s.time == slotTime
        }
    }

/**
 * Counts every entry of the day, with or without a slot.
 */
fun countOn(entries: List<TrackerEntry>, trackerId: String, today: LocalDate): Int =
    entries.count { it.trackerId == trackerId && it.at.date == today }

/**
 * Prochain déclenchement d'un suivi d'[SchedMode.INTERVAL] aujourd'hui =
 * dernière entrée du jour + [Tracker.intervalHours]. Null si aucun réglage
 * d'heures, aucune entrée ce jour, échéance >= 24 h (plus rien aujourd'hui)
 * ou échéance pas postérieure à `now`.
 */
fun nextIntervalDue(
    tracker: Tracker,
    entries: List<TrackerEntry>,
    today: LocalDate,
    now: LocalDateTime,
): LocalTime? {
    val interval = tracker.intervalHours ?: return null
    val last = entries
        .filter { it.trackerId == tracker.id && it.at.date == today }
        .maxByOrNull { it.at.time }
        ?: return null
    // Minutes carry over: last entry 09:40 with 5 hours gives 14:40. An hour of 24 or more is
    // refused before LocalTime would throw.
    val dueHour = last.at.time.hour + interval
    if (dueHour >= 24) return null
    val due = LocalTime(dueHour, last.at.time.minute)
    return if (due > now.time) due else null
}

/**
 * File « aujourd'hui » : `now` passé par l'appelant, l'engine reste pur.
 * Les créneaux d'un suivi [SchedMode.SLOTS] sont triés par heure ; les suivis
 * gardent l'ordre de la liste reçue.
 */
fun dueToday(
    trackers: List<Tracker>,
    entries: List<TrackerEntry>,
    today: LocalDate,
    now: LocalDateTime,
): List<DueItem> {
    val out = mutableListOf<DueItem>()
    for (t in trackers) {
        if (!t.isActive || t.kind != TrackerKind.CHECK) continue
        if (!appliesOn(t, today)) continue
        when (t.schedMode) {
            SchedMode.SLOTS -> for (slot in t.slots.sortedBy { it.time }) {
                val done = isSlotDone(entries, t.id, today, slot.time)
                out.add(
                    DueItem(
                        trackerId = t.id,
                        name = t.name,
                        mode = SchedMode.SLOTS,
                        slotTime = slot.time,
                        slotLabel = slot.label,
                        done = done,
                        emoji = t.emoji,
                    ),
                )
            }
            SchedMode.COUNT -> {
                val count = countOn(entries, t.id, today)
                out.add(
                    DueItem(
                        trackerId = t.id,
                        name = t.name,
                        mode = SchedMode.COUNT,
                        target = t.countTarget ?: 0,
                        count = count,
                        emoji = t.emoji,
                    ),
                )
            }
            SchedMode.INTERVAL -> {
                // Jamais « fait » : la prochaine échéance suffit. Le filtre
                // <= now est dans nextIntervalDue → partitionDue les classe « À faire ».
                out.add(
                    DueItem(
                        trackerId = t.id,
                        name = t.name,
                        mode = SchedMode.INTERVAL,
                        nextDue = nextIntervalDue(t, entries, today, now),
                        emoji = t.emoji,
                    ),
                )
            }
            // Trackers without a mode produce no item.
            null -> {}
        }
    }
    return out
}

/**
 * Sépare les items « À faire » des créneaux faits. Un suivi [SchedMode.SLOTS]
 * n'apporte à « À faire » que son créneau non fait le plus tôt ; ses autres
 * créneaux non faits sont écartés. Les autres modes vont toujours dans « À faire ».
 *
 * Deux passes : d'abord le créneau non fait le plus tôt par tracker, puis le
 * classement.
 */
fun partitionDue(items: List<DueItem>): DuePartition {
    // Holds, per tracker, the earliest slot time that is not done.
    val earliestSlot = HashMap<String, LocalTime>()
    for (it in items) {
        if (it.mode != SchedMode.SLOTS || it.done) continue
        val t = it.slotTime ?: continue
        val cur = earliestSlot[it.trackerId]
        if (cur == null || t < cur) earliestSlot[it.trackerId] = t
    }
    val toDo = mutableListOf<DueItem>()
    val done = mutableListOf<DueItem>()
    for (it in items) {
        // Every done slot is kept. If two slots share the earliest time, both go to To Do.
        if (it.mode != SchedMode.SLOTS) toDo.add(it) else if (it.done) done.add(it) else {
            // SLOTS non fait : à faire seulement s'il est le créneau non fait
            // le plus tôt du tracker ; les autres ne sont pas retenus.
            if (it.slotTime == earliestSlot[it.trackerId]) toDo.add(it)
        }
    }
    return DuePartition(toDo, done)
}

/**
 * Créneaux de rappel pour un jour donné, regroupés par heure et triés par heure.
 *  - **SLOTS** : les créneaux déclarés du tracker (libellé entre parenthèses
 *    s'il n'est pas vide).
 *  - **INTERVAL** : toutes les `intervalHours` heures, de [INTERVAL_START_HOUR]
 *    jusqu'à [INTERVAL_END_HOUR].
 */
fun reminderTimesForDay(trackers: List<Tracker>, day: LocalDate): List<Pair<LocalTime, List<String>>> {
    // Several trackers due at the same time share one entry.
    val names = HashMap<LocalTime, MutableList<String>>()
    fun add(time: LocalTime, name: String): Boolean =
        names.getOrPut(time) { mutableListOf() }.add(name)
    for (t in trackers) {
        if (!t.isActive || t.kind != TrackerKind.CHECK) continue
        if (!appliesOn(t, day)) continue
        when (t.schedMode) {
            // Slots are not sorted here; the final sort by time orders the result.
            SchedMode.SLOTS -> for (slot in t.slots) {
                add(
                    slot.time,
                    if (slot.label.isBlank()) t.name else "${t.name} (${slot.label})",
                )
            }
            SchedMode.INTERVAL -> {
                val every = t.intervalHours
                // Null, zero or negative intervals give no reminders and keep the loop from never
                // ending.
                if (every != null && every >= 1) {
                    var h = INTERVAL_START_HOUR
                    while (h <= INTERVAL_END_HOUR) {
                        add(LocalTime(h, 0), t.name)
                        h += every
                    }
                }
            }
            else -> {}
        }
    }
    return names.entries.sortedBy { it.key }.map { it.key to it.value.toList() }
}
