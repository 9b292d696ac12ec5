/*
 * Assembles the home screen board from three sources: due trackers from TrackerController, this
 * week's tasks that close today from TaskController, and recurring payments due today. board
 * caches the whole result under a single CompanionCache key unless force is set, and refresh
 * always forces a reload. Payments come from two Postgrest queries, active rules and today's
 * recorded occurrences, which paymentsDueOn combines with today's date.
 */
package com.dorleren.shared.home

import com.dorleren.shared.CompanionCache
import com.dorleren.shared.data.remote.SupabaseClientProvider
import com.dorleren.shared.data.remote.dto.RecurringOccurrenceDto
import com.dorleren.shared.data.remote.dto.RecurringRuleDto
import com.dorleren.shared.domain.recurring.occurrenceKey
import com.dorleren.shared.domain.recurring.paymentsDueOn
import com.dorleren.shared.domain.trackers.DueItem
import com.dorleren.shared.domain.util.MoneyInput
import com.dorleren.shared.tasks.TaskController
import com.dorleren.shared.tasks.TaskLine
import com.dorleren.shared.trackers.TrackerController
import io.github.jan.supabase.postgrest.postgrest
import kotlinx.datetime.Clock
import kotlinx.datetime.LocalDate
import kotlinx.datetime.TimeZone
import kotlinx.datetime.todayIn
import kotlin.math.roundToLong

class HomeController {
    private val client = SupabaseClientProvider.client
    private val tz = TimeZone.currentSystemDefault()
    private val trackers = TrackerController()
    private val tasks = TaskController()

    /** Trackers dus, tâches qui se terminent aujourd'hui et paiements du jour. */
    suspend fun board(force: Boolean = false): HomeBoard =
        CompanionCache.cached("home-board", force) {
            // The date is read inside the cached block, using the system zone captured when the
            // controller is built.
            val today = Clock.System.todayIn(tz)
            HomeBoard(
                dueTrackers(),
                todayTasks(),
                paymentsToday(today),
            )
        }

    /** Recharge la planche en ignorant le cache. */
    suspend fun refresh(current: HomeBoard): HomeBoard = board(force = true)

    suspend fun dueTrackers(): List<DueItem> = trackers.board().due

    suspend fun todayTasks(): List<TaskLine> =
        tasks.board().thisWeek.filter { it.closesToday }

    private suspend fun paymentsToday(today: LocalDate): List<HomePayment> {
        val rulesDto = client.postgrest["recurring_rules"].select {
            filter { eq("active", true) }
        }.decodeList<RecurringRuleDto>()
        // With no active rules there can be no payments, so the occurrences query is skipped.
        if (rulesDto.isEmpty()) return emptyList()
        val occurrences = client.postgrest["recurring_occurrences"].select {
            filter { eq("due_date", today.toString()) }
        }.decodeList<RecurringOccurrenceDto>().map {
            // Only the first ten characters of dueDate are parsed, so a value carrying a time part
            // still yields a calendar date; each key pairs the rule id with that date.
            occurrenceKey(
                it.recurringId,
                LocalDate.parse(it.dueDate.take(10))
            )
        }.toSet()

        val rules = rulesDto.map { it.toDomain("Paiement") }
        // Amounts become cents by rounding, since 19.99 * 100 is slightly below 1999 and would
        // lose a cent if truncated; variable or missing amounts get a fixed label instead.
        return paymentsDueOn(rules, occurrences, today).map { rule ->
            HomePayment(
                id = rule.id,
                label = rule.label,
                // Montant SEULEMENT en format d'affichage, jamais arithmétique.
                amountLabel = if (rule.isVariable || rule.amount == null) "montant variable"
                else MoneyInput((rule.amount * 100).roundToLong()).formatted(),
                scopeCommon = rule.scopeCommon,
            )
        }
    }
}
