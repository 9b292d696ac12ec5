/*
 * Loads every agenda source from Supabase tables, turns each row into the domain type the pure
 * agenda engine expects, and then hands them, along with today's date and the user's tasks, to
 * that engine. The result is cached per number of weeks through CompanionCache. The notification
 * method reuses the same cached agenda and narrows it to the requested source types and number of
 * days. Each query runs one after another inside the cached block, and projects must be read
 * before checklist items because deadlines take their name and scope from them.
 */
package com.dorleren.shared.calendar

import com.dorleren.shared.CompanionCache
import com.dorleren.shared.data.remote.SupabaseClientProvider
import com.dorleren.shared.data.remote.dto.BankAccountRowDto
import com.dorleren.shared.data.remote.dto.CalendarEventDto
import com.dorleren.shared.data.remote.dto.CategoryGoalRowDto
import com.dorleren.shared.data.remote.dto.ChecklistItemRowDto
import com.dorleren.shared.data.remote.dto.CommonCatRowDto
import com.dorleren.shared.data.remote.dto.InstallmentRowDto
import com.dorleren.shared.data.remote.dto.PersonalCategoryRowDto
import com.dorleren.shared.data.remote.dto.ProjectRowDto
import com.dorleren.shared.data.remote.dto.TransferRuleRowDto
import com.dorleren.shared.data.remote.dto.UserPayRowDto
import com.dorleren.shared.data.remote.repository.SupabaseHouseholdRepository
import com.dorleren.shared.domain.agenda.CalCommonCat
import com.dorleren.shared.domain.agenda.CalDeadline
import com.dorleren.shared.domain.agenda.CalGoalSource
import com.dorleren.shared.domain.agenda.CalInstallment
import com.dorleren.shared.domain.agenda.CalProjectSource
import com.dorleren.shared.domain.agenda.CalScope
import com.dorleren.shared.domain.agenda.CalSources
import com.dorleren.shared.domain.agenda.CalTransferSource
import com.dorleren.shared.domain.agenda.CategoryGoal
import com.dorleren.shared.domain.agenda.JourAgenda
import com.dorleren.shared.domain.agenda.PayFrequency
import com.dorleren.shared.domain.agenda.PaySettings
import com.dorleren.shared.domain.agenda.RecurUnit
import com.dorleren.shared.domain.agenda.RecurrenceType
import com.dorleren.shared.domain.agenda.SourceAgenda
import com.dorleren.shared.domain.agenda.UserEvent
import com.dorleren.shared.domain.agenda.agenda
import com.dorleren.shared.domain.agenda.agendaDigest
import com.dorleren.shared.domain.recurring.Frequency
import com.dorleren.shared.tasks.ScheduledNote
import com.dorleren.shared.tasks.TaskController

import io.github.jan.supabase.auth.auth
import io.github.jan.supabase.postgrest.postgrest
import io.github.jan.supabase.postgrest.query.Columns

import kotlinx.datetime.Clock
import kotlinx.datetime.LocalDate
import kotlinx.datetime.TimeZone
import kotlinx.datetime.todayIn

/**
 * Assemble toutes les sources depuis Supabase puis délègue au moteur pur
 * [agenda].
 */
class CalendarController {
    /**
     * Every table query below goes through this single shared client.
     */
    private val client = SupabaseClientProvider.client
    /**
     * Today's date is taken in the device's time zone, so the agenda's first day follows local
     * midnight.
     */
    private val tz = TimeZone.currentSystemDefault()
    private val households = SupabaseHouseholdRepository()
    private val taskController = TaskController()

    /**
     * The cache key includes weeks, so a 6-week and a 3-week agenda are stored separately; force
     * is passed to the cache with that key.
     */
    suspend fun agenda(weeks: Int = 6, force: Boolean = false): List<JourAgenda> =
        CompanionCache.cached("agenda-$weeks", force) {
    val today = Clock.System.todayIn(tz)
    // Without a signed-in user this throws IllegalStateException before any table is read; the id
    // is only used to filter the users table.
    val uid = client.auth.currentUserOrNull()?.id ?: error("Non connecté")

    // Maps category id to name so that goals and installments can show a label; an id with no
    // match falls back to "Catégorie".
    val catNames = client.postgrest["personal_categories"].select(Columns.ALL)
        .decodeList<PersonalCategoryRowDto>().associate { it.id to it.name }

    // Only common categories with a due day can be placed on a date; a missing monthly budget
    // becomes 0.0.
    val commonCats = client.postgrest["categories"]
        .select(Columns.ALL) { filter { eq("type", "COMMON") } }
        .decodeList<CommonCatRowDto>()
        .filter { it.dueDay != null }
        .map { CalCommonCat(it.id, it.name, it.dueDay!!, it.monthlyBudget ?: 0.0) }

    // Only goals of type TARGET_BY_DATE that have a target date are kept. take(10) keeps the
    // leading ISO calendar date of a timestamp string before parsing it.
    val goals = client.postgrest["category_goals"]
        .select(Columns.ALL) { filter { eq("type", "TARGET_BY_DATE") } }
        .decodeList<CategoryGoalRowDto>()
        .filter { it.targetDate != null }
        .map {
            CalGoalSource(
                CategoryGoal(it.personalCategoryId, it.type, it.targetAmount ?: 0.0,
                    it.dueDay, LocalDate.parse(it.targetDate!!.take(10)), it.recurrenceMonths),
                catNames[it.personalCategoryId] ?: "Catégorie",
            )
        }

    // Installment plans without a due day are skipped; a missing monthly amount counts as 0.0.
    val installments = client.postgrest["installment_plans"].select(Columns.ALL)
        .decodeList<InstallmentRowDto>()
        .filter { it.dueDay != null }
        .map {
            CalInstallment(it.personalCategoryId, catNames[it.personalCategoryId] ?: "Catégorie",
                it.dueDay!!, it.monthlyAmount ?: 0.0)
        }

    // Projets (perso + commun) et deadlines de checklist.
    val projects = client.postgrest["projects"].select(Columns.ALL)
        .decodeList<ProjectRowDto>()
    // Each project id maps to its name and scope. A project with a householdId is COMMUN, and any
    // other is PERSO.
    val projectInfo = projects.associate {
        it.id to (it.name to (if (it.householdId != null) CalScope.COMMUN else CalScope.PERSO))
    }
    // Only projects with a target date become calendar sources. The lookup above still covers
    // every project, so checklist items of undated projects keep their deadlines.
    val calProjects = projects.filter { it.targetDate != null }.map {
        CalProjectSource(
            id = it.id, name = it.name, amount = it.targetAmount ?: 0.0,
            targetDate = LocalDate.parse(it.targetDate!!.take(10)),
            scope = if (it.householdId != null) CalScope.COMMUN else CalScope.PERSO,
        )
    }
    // Checklist items with a due date whose project is not in projectInfo are dropped. The "dl:"
    // prefix keeps deadline ids apart from other entry ids.
    val deadlines = client.postgrest["project_checklist_items"].select(Columns.ALL)
        .decodeList<ChecklistItemRowDto>()
        .filter { it.dueDate != null }
        .mapNotNull { item ->
            val (projectName, scope) = projectInfo[item.projectId] ?: return@mapNotNull null
            CalDeadline(
                id = "dl:${item.id}", itemId = item.id,
                date = LocalDate.parse(item.dueDate!!.take(10)),
                scope = scope, label = item.label,
                projectName = projectName, done = item.done,
            )
        }

    // Account names used to label the two ends of each transfer; an unknown account id shows as
    // "?".
    val accounts = client.postgrest["bank_accounts"].select(Columns.ALL)
        .decodeList<BankAccountRowDto>().associate { it.id to it.name }

    // Only active TRANSFER rules are read. The frequency string goes through Frequency.valueOf,
    // which throws on a name it does not know and so aborts the whole load.
    val transfers = client.postgrest["recurring_rules"]
        .select(Columns.ALL) { filter { eq("kind", "TRANSFER"); eq("active", true) } }
        .decodeList<TransferRuleRowDto>()
        .map {
            CalTransferSource(
                id = it.id, label = it.label ?: "Transfert",
                amount = it.amount ?: 0.0,
                anchorDate = LocalDate.parse(it.anchorDate.take(10)),
                frequency = Frequency.valueOf(it.frequency),
                intervalMonths = it.intervalMonths,
                scope = if (it.scope == "common") CalScope.COMMUN else CalScope.PERSO,
                from = accounts[it.accountId] ?: "?",
                to = accounts[it.counterpartAccountId] ?: "?",
            )
        }

    // Recurrence and unit strings are parsed with valueOf, so an unknown value throws; a null unit
    // stays null.
    val events = client.postgrest["calendar_events"].select(Columns.ALL)
        .decodeList<CalendarEventDto>().map {
            UserEvent(
                id = it.id, householdId = it.householdId, title = it.title,
                eventDate = LocalDate.parse(it.eventDate.take(10)), eventTime = it.eventTime,
                recurrence = RecurrenceType.valueOf(it.recurrence),
                recurInterval = it.recurInterval,
                recurUnit = it.recurUnit?.let { u -> RecurUnit.valueOf(u) },
            )
        }

    // pay is null when the users table has no row for this id, and each of its two fields is null
    // on its own when its column is empty.
    val pay = client.postgrest["users"].select(Columns.ALL) { filter { eq("id", uid) } }
        .decodeList<UserPayRowDto>().firstOrNull()
        ?.let {
            PaySettings(
                it.payFrequency?.let { f -> PayFrequency.valueOf(f) },
                it.nextPayDate?.let { d -> LocalDate.parse(d.take(10)) },
            )
        }

    val sources = CalSources(goals, installments, commonCats, calProjects, deadlines, transfers)
    val tasks = taskController.agendaTasks()
    // Runs the pure engine with every source gathered above, plus the tasks, their completions and
    // the week start from TaskController.
    agenda(today, weeks, sources, events, pay, tasks.tasks, tasks.completions, tasks.weekStart)
}

    /** Notifications agrégées pour les sources demandées. */
    suspend fun agendaNotificationsToSchedule(days: Int, types: Set<String>): List<ScheduledNote> {
        val today = Clock.System.todayIn(tz)
        // Names that do not match a SourceAgenda value are dropped silently and not reported as
        // errors.
        val sources = types.mapNotNull { runCatching { SourceAgenda.valueOf(it) }.getOrNull() }.toSet()
        // With no valid source there is nothing to notify, so the agenda is not loaded at all.
        if (sources.isEmpty()) return emptyList()
        // weeks couvre assez de jours pour [days] (+ marge) — puis filtre.
        val jours = agenda(days / 7 + 2)
        // The digest cuts the agenda back to days from today. Each note keeps its date as its ISO
        // string form.
        return agendaDigest(jours, sources, today, days).map {
            ScheduledNote(it.date.toString(), it.title, it.body)
        }
    }
}
