package com.dorleren.shared.domain.tasks

import kotlinx.datetime.DateTimeUnit
import kotlinx.datetime.LocalDate
import kotlinx.datetime.daysUntil
import kotlinx.datetime.isoDayNumber
import kotlinx.datetime.plus

/** Moteur des tâches du foyer. */

private val JOURS_FR = listOf(
    "lundi", "mardi", "mercredi", "jeudi", "vendredi", "samedi", "dimanche",
)
private val MOIS_FR = listOf(
    "janvier", "février", "mars", "avril", "mai", "juin",
    "juillet", "août", "septembre", "octobre", "novembre", "décembre",
)

/** jour ISO + n jours. */
fun addDays(d: LocalDate, n: Int): LocalDate = d.plus(n, DateTimeUnit.DAY)

/** différence en jours (b - a). */
fun daysBetween(a: LocalDate, b: LocalDate): Int = a.daysUntil(b)

/** 0 = dimanche … 6 = samedi (convention JS — `Date.getDay()`). */
private fun jsDow(d: LocalDate): Int = d.dayOfWeek.isoDayNumber % 7

/** premier jour de la semaine selon le réglage [weekStart] (0 = dimanche … 6 = samedi). */
fun startOfWeek(d: LocalDate, weekStart: Int): LocalDate =
    addDays(d, -((jsDow(d) - weekStart + 7) % 7))

private fun addMonths(d: LocalDate, n: Int): LocalDate = d.plus(n, DateTimeUnit.MONTH)
private fun firstOfMonth(d: LocalDate): LocalDate = LocalDate(d.year, d.monthNumber, 1)
private fun firstOfYear(d: LocalDate): LocalDate = LocalDate(d.year, 1, 1)

/**
 * Occurrences de la tâche chevauchant l'intervalle [from, to].
 * Les tâches hebdo sont d'abord taguées par semaine (weekStart) ;
 * les périodes mensuelle/annuelle partent à leur 1er jour.
 */
fun occurrencesInRange(
    task: HouseholdTask,
    from: LocalDate,
    to: LocalDate,
    weekStart: Int = 0,
): List<Occurrence> {
    // A cadenceEvery below 1 is treated as 1.
    val every = if (task.cadenceEvery >= 1) task.cadenceEvery else 1
    val occurrences = mutableListOf<Occurrence>()

    if (task.cadenceUnit == CadenceUnit.WEEK) {
        val step = 7 * every
        val anchor = startOfWeek(task.anchorDate, weekStart)
        // i minimal tel que anchor + i*step + (step-1) >= from
        val diff = daysBetween(anchor, from) - (step - 1)
        // Clamped at 0, so no period before the anchor week is ever produced.
        val i0 = diff.floorDiv(step).coerceAtLeast(0)
        // The 5000 cap bounds the loop however far away to is.
        for (i in i0 until i0 + 5000) {
            val periodStart = addDays(anchor, i * step)
            if (periodStart > to) break
            val occ = weekOccurrence(task, periodStart, weekStart, step)
            if (occ != null && occ.end >= from && occ.start <= to) occurrences.add(occ)
        }
        return occurrences
    }

    val months = every * if (task.cadenceUnit == CadenceUnit.YEAR) 12 else 1
    val anchorPeriod = if (task.cadenceUnit == CadenceUnit.YEAR)
        firstOfYear(task.anchorDate) else firstOfMonth(task.anchorDate)
    for (i in 0 until 5000) {
        // Counting from the first of the month avoids any day-of-month clamping.
        val start = addMonths(anchorPeriod, i * months)
        if (start > to) break
        // The window ends the day before the next period starts. For example, February 2024 ends
        // on the 29th.
        val end = addDays(addMonths(start, months), -1)
        if (end >= from) occurrences.add(Occurrence(start, end))
    }
    return occurrences
}

/** Fenêtre d'une tâche hebdo dans le cycle de [periodStart] ; null si fenêtre d'un jour sans jour épinglé. */
private fun weekOccurrence(
    task: HouseholdTask,
    periodStart: LocalDate,
    weekStart: Int,
    step: Int,
): Occurrence? = when {
    task.windowKind == WindowKind.DAY ->
        if (task.pinnedWeekday != null) {
            // pinnedWeekday uses the same 0 = Sunday convention. For example, weekStart 1 and
            // pinned 0 give offset 6.
            val offset = (task.pinnedWeekday - weekStart + 7) % 7
            val date = addDays(periodStart, offset)
            Occurrence(date, date)
        } else {
            null
        }
    task.windowKind == WindowKind.WEEK ->
        Occurrence(periodStart, addDays(periodStart, 6))
    else ->
        Occurrence(periodStart, addDays(periodStart, step - 1))
}

/** L'occurrence de la tâche contenant le jour `isoDay`, ou null. */
fun occurrenceContaining(
    task: HouseholdTask,
    isoDay: LocalDate,
    weekStart: Int = 0,
): Occurrence? =
    occurrencesInRange(task, isoDay, isoDay, weekStart)
        .find { it.start <= isoDay && isoDay <= it.end }

/** La complétion couvrant la fenêtre — sinon l'occurrence est « à faire ». */
fun isDone(task: HouseholdTask, occ: Occurrence, completions: List<Completion>): Completion? =
    completions.find { it.taskId == task.id && it.windowStart == occ.start }

/** Score d'urgence ∈ [1/durée de fenêtre ; 1] — jamais 0. */
fun urgency(occ: Occurrence, today: LocalDate): Double {
    val windowDays = daysBetween(occ.start, occ.end) + 1
    val elapsed = daysBetween(occ.start, today) + 1
    // For example, on a 7-day window the score is 1/7 on the first day and 1 from the last day on.
    // A date before start still scores 1/7.
    return minOf(1.0, maxOf(1.0 / windowDays.toDouble(), elapsed.toDouble() / windowDays))
}

/** Fenêtres closes consécutives ratées remontant d'aujourd'hui — plafonnées à 12. */
fun missedStreak(
    task: HouseholdTask,
    today: LocalDate,
    completions: List<Completion>,
    weekStart: Int = 0,
): Int {
    if (task.windowKind == WindowKind.DAY) return 0 // les tâches quotidiennes ne manquent pas
    val every = if (task.cadenceEvery >= 1) task.cadenceEvery else 1
    // 31 and 366 are upper bounds on a cycle's length. With 13 cycles back, the range covers the
    // 12 windows the cap allows. For example, monthly every 2 reaches back 806 days.
    val periodDays = every * when (task.cadenceUnit) {
        CadenceUnit.WEEK -> 7
        CadenceUnit.MONTH -> 31
        CadenceUnit.YEAR -> 366
    }
    val closedPast = occurrencesInRange(
        task,
        addDays(today, -periodDays * 13),
        today,
        weekStart,
    ).filter { it.end < today }
    var streak = 0
    // Walks newest first and stops at the first completed window.
    for (occ in closedPast.asReversed()) {
        if (isDone(task, occ, completions) != null) break
        if (++streak >= 12) break
    }
    return streak
}

private fun fnv1a(s: String): UInt {
    // 32-bit FNV-1a over UTF-16 code units, not bytes. Int multiplication wraps modulo 2^32.
    var h = (0x811c9dc5).toInt()
    for (ch in s) {
        h = h xor ch.code
        h *= 0x01000193
    }
    // Converted to unsigned so the modulo in resolveWeek is never negative.
    return h.toUInt()
}

/** Débuts de semaine compris dans la fenêtre ; à défaut, la semaine contenant son début. */
private fun candidateWeeks(occ: Occurrence, weekStart: Int): List<LocalDate> {
    val weeks = mutableListOf<LocalDate>()
    var w = startOfWeek(occ.start, weekStart)
    // Skips a week that begins before the window, so only weeks starting inside it are candidates.
    if (w < occ.start) w = addDays(w, 7)
    while (w <= occ.end) {
        weeks.add(w)
        w = addDays(w, 7)
    }
    // The fallback keeps the list non-empty, so the modulo below never divides by zero.
    return weeks.ifEmpty { listOf(startOfWeek(occ.start, weekStart)) }
}

/**
 * Semaine de placement d'une occurrence : honorée si déjà planifiée, sinon un hash
 * FNV-1a choisit une semaine candidate, et parmi elle et ses voisines on garde la
 * moins chargée en tâches hebdo.
 */
fun resolveWeek(
    task: HouseholdTask,
    occ: Occurrence,
    allTasks: List<HouseholdTask>,
    placements: List<Placement>,
    weekStart: Int,
): LocalDate {
    // An explicit placement wins even when it is not one of the candidate weeks.
    placements.find { it.taskId == task.id && it.windowStart == occ.start }
        ?.let { return it.placedWeek } // ré-affectation explicite

    val weeks = candidateWeeks(occ, weekStart)
    // The hash depends only on id and window start, so the same occurrence always resolves to the
    // same week for the same load.
    val hash = fnv1a("${task.id}|${occ.start}")
    val idx = (hash % weeks.size.toUInt()).toInt()

    val load = HashMap<LocalDate, Int>()
    weeks.forEach { load[it] = 0 }
    for (x in allTasks) {
        if (!x.isActive || x.cadenceUnit != CadenceUnit.WEEK) continue
        for (w in weeks) {
            // A weekly task adds its duration once per week, however many occurrences it has
            // there.
            if (occurrencesInRange(x, w, addDays(w, 6), weekStart).isNotEmpty()) {
                load[w] = (load[w] ?: 0) + x.durationMinutes
            }
        }
    }

    // Among neighbours of the hashed index, the earlier week wins a tie on load.
    return (listOf(idx - 1, idx, idx + 1))
        .filter { it in weeks.indices }
        .map { weeks[it] }
        .minBy { load[it] ?: 0 } // premier minimum en cas d'égalité
}

/**
 * Panier d'une semaine : occurrences hebdo des tâches actives + autres cadences placées
 * dans cette semaine ; tri par urgence décroissante, puis durée, puis id.
 */
fun weekBasket(
    tasks: List<HouseholdTask>,
    completions: List<Completion>,
    placements: List<Placement>,
    weekStartISO: LocalDate,
    today: LocalDate,
    weekStart: Int = 0,
): List<BasketItem> {
    val weekEnd = addDays(weekStartISO, 6)
    val basket = mutableListOf<BasketItem>()
    for (task in tasks) {
        if (!task.isActive) continue
        if (task.cadenceUnit == CadenceUnit.WEEK) {
            for (occ in occurrencesInRange(task, weekStartISO, weekEnd, weekStart)) {
                basket.add(buildItem(task, occ, completions, today, weekStart))
            }
        } else {
            // première occurrence chevauchant la semaine
            val occ = occurrencesInRange(task, weekStartISO, weekEnd, weekStart).firstOrNull()
                ?: continue
            // weekStartISO must be a week start for the current weekStart, or this equality never
            // holds.
            if (resolveWeek(task, occ, tasks, placements, weekStart) == weekStartISO) {
                basket.add(buildItem(task, occ, completions, today, weekStart))
            }
        }
    }
    return basket.sortedWith(compareByDescending<BasketItem> { it.urgency }
        .thenBy { it.task.durationMinutes }
        .thenBy { it.task.id })
}

private fun buildItem(
    task: HouseholdTask,
    occ: Occurrence,
    completions: List<Completion>,
    today: LocalDate,
    weekStart: Int,
) = BasketItem(
    task = task,
    occurrence = occ,
    done = isDone(task, occ, completions),
    urgency = urgency(occ, today),
    missed = missedStreak(task, today, completions, weekStart),
)

/** Charge d'une semaine en minutes (total et non fait). */
fun weekLoadMinutes(items: List<BasketItem>): WeekLoad {
    var totalMinutes = 0
    var remainingMinutes = 0
    for (item in items) {
        totalMinutes += item.task.durationMinutes
        if (item.done == null) remainingMinutes += item.task.durationMinutes
    }
    return WeekLoad(totalMinutes, remainingMinutes)
}

/** Tirette : non faites, propriétaire éligible, durée ≤ temps restant, pas écartées. */
fun drawPool(
    items: List<BasketItem>,
    myUserId: String,
    minutesLeft: Int,
    skippedTaskIds: List<String>,
): List<BasketItem> {
    val skipped = skippedTaskIds.toSet()
    return items.filter {
        it.done == null &&
            it.task.id !in skipped &&
            (it.task.ownerId == myUserId || it.task.ownerId == null) && // personnelle ou libre
            it.task.durationMinutes <= minutesLeft
    }
}

/** Tirage pondéré par urgence. [rng] fournit le nombre aléatoire ∈ [0, 1). */
fun draw(pool: List<BasketItem>, rng: () -> Double): BasketItem? {
    if (pool.isEmpty()) return null
    val total = pool.sumOf { it.urgency }
    // Uniform fallback; minOf guards against rng returning exactly 1.0.
    if (total <= 0) return pool[minOf(pool.size - 1, (rng() * pool.size).toInt())]
    // For example, urgencies 0.2 and 0.5 with rng 0.5 give target 0.35, which selects the second
    // item.
    var target = rng() * total
    for (it in pool) {
        target -= it.urgency
        if (target < 0) return it
    }
    // Reached only through floating-point rounding.
    return pool.last()
}

/** « 1 h 30 » / « 45 min ». */
fun formatMinutes(m: Int): String = when {
    m < 60 -> "$m min"
    // For example, 120 gives "2 h" and 65 gives "1 h 05".
    m % 60 == 0 -> "${m / 60} h"
    else -> "${m / 60} h ${(m % 60).toString().padStart(2, '0')}"
}

/** Phrase simple de « prochaine apparition → semaine du ». */
fun formatNextAppearance(next: NextAppearance?, today: LocalDate, currentWeekISO: LocalDate): String {
    if (next == null) return "en pause"
    val (occ, week) = next
    // A one-day window shows its date; longer windows show their week.
    if (occ.start == occ.end) {
        if (occ.start == today) return "aujourd'hui"
        if (occ.start == addDays(today, 1)) return "demain"
        return "${JOURS_FR[occ.start.dayOfWeek.isoDayNumber - 1]} ${occ.start.dayOfMonth} ${MOIS_FR[occ.start.monthNumber - 1]}"
    }
    if (week == currentWeekISO) return "cette semaine"
    if (week == addDays(currentWeekISO, 7)) return "la semaine prochaine"
    return "semaine du ${week.dayOfMonth} ${MOIS_FR[week.monthNumber - 1]}"
}

/** Report à la semaine prochaine — autorisé seulement si la fenêtre la couvre encore. */
fun canDefer(item: BasketItem, weekStartISO: LocalDate): Boolean =
    item.done == null &&
        item.task.windowKind != WindowKind.DAY &&
        addDays(weekStartISO, 7) <= item.occurrence.end

/** « Dernier moment » : la fenêtre close aujourd'hui. */
fun closesToday(item: BasketItem, today: LocalDate): Boolean =
    item.occurrence.end == today

/** Seules les hebdo > 1 semaine : la fenêtre avance, le cycle de boucle suit d'une semaine. */
fun canShiftPhase(task: HouseholdTask): Boolean =
    task.cadenceUnit == CadenceUnit.WEEK && task.cadenceEvery > 1

/**
 * With cadenceEvery 1 the shifted anchor yields the same weekly cycle.
 */
fun shiftedAnchor(task: HouseholdTask): LocalDate = addDays(task.anchorDate, 7)

/** Prochaine occurrence non faite et sa semaine d'apparition ; null si la tâche est en pause. */
fun nextAppearance(
    task: HouseholdTask,
    today: LocalDate,
    completions: List<Completion>,
    placements: List<Placement>,
    allTasks: List<HouseholdTask>,
    weekStart: Int = 0,
): NextAppearance? {
    if (!task.isActive) return null
    // 800 days reaches the next window for cadences up to two years.
    val horizon = addDays(today, 800)
    for (occ in occurrencesInRange(task, today, horizon, weekStart)) {
        if (occ.end < today || isDone(task, occ, completions) != null) continue
        val week = if (task.cadenceUnit == CadenceUnit.WEEK)
            startOfWeek(occ.start, weekStart)
        else
            resolveWeek(task, occ, allTasks, placements, weekStart)
        // resolveWeek may pick a week already over; such an occurrence is skipped.
        if (addDays(week, 6) < today) continue
        return NextAppearance(occurrence = occ, week = week)
    }
    return null
}

/**
 * Résumés quotidiens : tâches non faites (personnelles ou libres) de chaque jour,
 * séparées entre celles qui closent le jour même et le reste de la semaine.
 */
fun notificationDigests(
    tasks: List<HouseholdTask>,
    completions: List<Completion>,
    placements: List<Placement>,
    from: LocalDate,
    days: Int,
    myUserId: String,
    weekStart: Int = 0,
): List<DayDigest> {
    val digests = mutableListOf<DayDigest>()
    for (i in 0 until days) {
        val date = addDays(from, i)
        // Each day rebuilds the basket with that date as today, so urgency and closesToday are per
        // day.
        val basket = weekBasket(tasks, completions, placements, startOfWeek(date, weekStart), date, weekStart)
        val mine = basket.filter {
            it.done == null &&
                (it.task.ownerId == myUserId || it.task.ownerId == null)
        }
        digests.add(
            DayDigest(
                date = date,
                todayNames = mine.filter { closesToday(it, date) }.map { it.task.name },
                weekNames = mine.filter { !closesToday(it, date) }.map { it.task.name },
                totalMinutes = mine.sumOf { it.task.durationMinutes },
            ),
        )
    }
    return digests
}

/** Plafond 6 noms + « +N ». */
private fun nomsPlafonnes(names: List<String>): String {
    val shown = names.take(6).joinToString(" · ")
    // For example, 8 names show 6, then " · +2".
    return shown + if (names.size > 6) " · +${names.size - 6}" else ""
}

/** Rédige une notification par jour ayant des tâches. */
fun buildTaskNotifications(digests: List<DayDigest>): List<NotificationContent> =
    digests.filter { !(it.todayNames.isEmpty() && it.weekNames.isEmpty()) }
        .map { d ->
            val n = d.todayNames.size + d.weekNames.size
            NotificationContent(
                date = d.date,
                title = if (n == 1) "1 tâche" else "$n tâches",
                body = buildList {
                    if (d.todayNames.isNotEmpty()) add("Aujourd'hui : " + nomsPlafonnes(d.todayNames))
                    if (d.weekNames.isNotEmpty()) add("Cette semaine : " + nomsPlafonnes(d.weekNames))
                }.joinToString(" — ") + " — " + formatMinutes(d.totalMinutes),
            )
        }

/** Échéance lisible d'une fenêtre. */
fun deadlineLabel(end: LocalDate, today: LocalDate): String = when (end) {
    today -> "aujourd'hui"
    addDays(today, 1) -> "demain"
    else -> "${JOURS_FR[end.dayOfWeek.isoDayNumber - 1]} ${end.dayOfMonth} ${MOIS_FR[end.monthNumber - 1]}"
}
