package com.dorleren.shared.domain.agenda

import com.dorleren.shared.domain.recurring.dueDatesUpTo
import kotlinx.datetime.LocalDate
import kotlin.math.ceil

// -----------------------------------------------------------------------------
// Constructeurs d'événements. Tous synchrones, purs : toutes les dates de sortie
// tombent dans le mois grille demandé.
// -----------------------------------------------------------------------------

private fun isLeap(year: Int): Boolean = year % 4 == 0 && year % 100 != 0 || year % 400 == 0

private fun daysInMonthCal(year: Int, m1: Int): Int = when (m1) {
    1, 3, 5, 7, 8, 10, 12 -> 31
    4, 6, 9, 11 -> 30
    // Month numbers are 1..12 here.
    2 -> if (isLeap(year)) 29 else 28
    else -> 30
}

/**
 * Résout la date effective d'un objectif pour une grille (curY, curM0). Pour un
 * objectif récurrent, la prochaine occurrence ≥ la grille, avec le jour clampé au
 * dernier du mois court. Sinon la date cible telle quelle.
 */
fun effectiveTargetDate(goal: CategoryGoal, curY: Int, curM0: Int): LocalDate? {
    // Non-dated goals, and dated goals without a date, return their targetDate unchanged.
    if (goal.type != GoalType.TARGET_BY_DATE.name || goal.targetDate == null) return goal.targetDate
    val every = goal.recurrenceMonths
    if (every != null && every > 0) {
        val base = goal.targetDate
        val baseIdx = base.year * 12 + (base.monthNumber - 1)
        val curIdx = curY * 12 + curM0
        // Whole periods from the base month to the grid, rounded up and never below 0, so a grid
        // before the base keeps the base date. Example: base March 2024, every 3, grid August
        // 2024: the gap of 5 gives ceil(5/3) = 2, so the result is September 2024.
        val k = maxOf(0, ceil((curIdx - baseIdx).toDouble() / every).toInt())
        val idx = baseIdx + k * every
        val ny = idx / 12
        val nm1 = idx % 12 + 1
        // The base day is clamped to the target month's length. Example: base January 31, every 1,
        // grid February 2023 gives February 28.
        val clamped = minOf(base.dayOfMonth, daysInMonthCal(ny, nm1))
        return LocalDate(ny, nm1, clamped)
    }
    return goal.targetDate
}

/**
 * Événements projetés pour une grille (année, mois 0..11).
 */
fun eventsForMonth(sources: CalSources, y: Int, m0: Int, filters: CalFilters): List<CalEvent> {
    val gridM1 = m0 + 1
    val lastDay = daysInMonthCal(y, gridM1)
    val out = mutableListOf<CalEvent>()
    if (filters.perso) {
        for (sp in sources.persoGoals) {
            val td = effectiveTargetDate(sp.goal, y, m0) ?: continue
            // The effective date can land after the grid month, as in the September case above, so
            // the month is checked again here.
            if (td.year != y || td.monthNumber != gridM1) continue
            out.add(
                CalEvent(
                    id = "goal-perso:${sp.goal.personalCategoryId}:$td",
                    date = td,
                    kind = CalEventKind.GOAL_PERSO,
                    eventScope = CalScope.PERSO,
                    goalType = GoalType.TARGET_BY_DATE,
                    title = sp.name,
                    amount = sp.goal.targetAmount,
                ),
            )
        }
        // An installment yields one event every grid month, with no date bound.
        for (inst in sources.persoInstallments) {
            // dueDay clampé au dernier jour du mois.
            val day = minOf(inst.dueDay, lastDay)
            val date = LocalDate(y, gridM1, day)
            out.add(
                CalEvent(
                    id = "versement-perso:${inst.categoryId}:$date",
                    date = date,
                    kind = CalEventKind.VERSEMENT_PERSO,
                    eventScope = CalScope.PERSO,
                    goalType = GoalType.MONTHLY,
                    title = inst.name,
                    amount = inst.monthlyAmount,
                ),
            )
        }
    }
    if (filters.commun) {
        for (cat in sources.commonCats) {
            val day = minOf(cat.dueDay, lastDay)
            out.add(
                CalEvent(
                    id = "due-commun:${cat.id}:${LocalDate(y, gridM1, day)}",
                    date = LocalDate(y, gridM1, day),
                    kind = CalEventKind.DUE_COMMUN,
                    eventScope = CalScope.COMMUN,
                    goalType = GoalType.MONTHLY,
                    title = cat.name,
                    amount = cat.monthlyBudget,
                ),
            )
        }
    }
    return out
}

/** Projets dont la date cible tombe dans la grille (mois 0..11), sans filtre. */
fun projectsForMonth(sources: CalSources, y: Int, m0: Int): List<CalProject> {
    val gridM1 = m0 + 1
    return sources.projects
        .filter { it.targetDate.year == y && it.targetDate.monthNumber == gridM1 }
        .map { CalProject(it.id, it.targetDate, it.scope, it.name, it.amount) }
}

/** Échéances dont la date tombe dans la grille (mois 0..11). */
fun deadlinesForMonth(sources: CalSources, y: Int, m0: Int): List<CalDeadline> {
    val gridM1 = m0 + 1
    return sources.deadlines.filter { it.date.year == y && it.date.monthNumber == gridM1 }
}

/**
 * Virements de la grille : on itère tous les virements dans l'ordre d'entrée
 * de la source, puis pour chacun ses occurrences tombant dans le mois.
 */
fun transfersForMonth(sources: CalSources, y: Int, m0: Int): List<CalTransfer> {
    val gridM1 = m0 + 1
    val gridMonthEnd = LocalDate(y, gridM1, daysInMonthCal(y, gridM1))
    val out = mutableListOf<CalTransfer>()
    for (t in sources.transfers) {
        // Occurrences are only generated up to the grid's last day. Earlier months' dates are
        // dropped below.
        val occ = dueDatesUpTo(
            t.anchorDate,
            t.frequency,
            gridMonthEnd,
            t.intervalMonths ?: 1,
        )
        for (date in occ) {
            if (date.year != y || date.monthNumber != gridM1) continue
            // The id carries the date, so each occurrence of one transfer gets its own id.
            out.add(
                CalTransfer(
                    id = "transfer:${t.id}:$date",
                    date = date,
                    scope = t.scope,
                    label = t.label,
                    amount = t.amount,
                    from = t.from,
                    to = t.to,
                ),
            )
        }
    }
    return out
}
