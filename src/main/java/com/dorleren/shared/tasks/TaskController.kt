/*
 * Loads a household's tasks, completions, placements and first-day-of-week setting from Supabase,
 * hands them to the pure domain functions, and turns the results into display rows: the week
 * basket, the upcoming list, the free-time pool and notifications to schedule. Each read goes
 * through fetchBundle, which first resolves the current user's first household. The board is
 * cached under one key through CompanionCache. Each write (complete, uncomplete, createTask,
 * updateTask, deleteTask) calls CompanionCache.invalidateAll afterwards so the next board read
 * reloads. "Today" comes from the device's default time zone, so week boundaries follow the
 * device.
 */
package com.dorleren.shared.tasks

import com.dorleren.shared.CompanionCache
import com.dorleren.shared.data.remote.SupabaseClientProvider
import com.dorleren.shared.data.remote.dto.HouseholdTaskDto
import com.dorleren.shared.data.remote.dto.TaskCompletionDto
import com.dorleren.shared.data.remote.dto.TaskPlacementDto
import com.dorleren.shared.data.remote.repository.SupabaseHouseholdRepository
import com.dorleren.shared.data.repository.HouseholdRepository
import com.dorleren.shared.domain.tasks.BasketItem
import com.dorleren.shared.domain.tasks.Completion
import com.dorleren.shared.domain.tasks.HouseholdTask
import com.dorleren.shared.domain.tasks.Placement
import com.dorleren.shared.domain.tasks.buildTaskNotifications
import com.dorleren.shared.domain.tasks.closesToday
import com.dorleren.shared.domain.tasks.deadlineLabel
import com.dorleren.shared.domain.tasks.drawPool
import com.dorleren.shared.domain.tasks.formatNextAppearance
import com.dorleren.shared.domain.tasks.nextAppearance
import com.dorleren.shared.domain.tasks.notificationDigests
import com.dorleren.shared.domain.tasks.startOfWeek
import com.dorleren.shared.domain.tasks.weekBasket
import com.dorleren.shared.domain.tasks.weekLoadMinutes

import io.github.jan.supabase.auth.auth
import io.github.jan.supabase.postgrest.postgrest

import kotlinx.datetime.Clock
import kotlinx.datetime.LocalDate
import kotlinx.datetime.TimeZone
import kotlinx.datetime.todayIn
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

import kotlin.math.max

/**
 * App-facing household-tasks controller : la logique pure est dans
 * `com.dorleren.shared.domain.tasks` ; ici on charge les données Supabase,
 * on construit le panier de la semaine et on expose des lignes prêtes à afficher
 * + les actions (cocher, piocher du temps libre, notifs).
 */
class TaskController internal constructor(
    private val householdRepo: HouseholdRepository,
) {
    /**
     * The no-argument constructor wires the Supabase repository; the internal one lets another
     * HouseholdRepository be passed in.
     */
    constructor() : this(SupabaseHouseholdRepository())

    /**
     * Used for auth and direct table access; household lookup goes through householdRepo instead.
     */
    private val client = SupabaseClientProvider.client

    /**
     * Takes the first household returned for the user. It throws when the list is empty, and
     * getOrThrow rethrows a failed repository result, so every fetchBundle caller fails the same
     * way.
     */
    private suspend fun householdId(): String =
        householdRepo.getForCurrentUser().getOrThrow().firstOrNull()?.id ?: error("Aucun foyer")

    /**
     * Evaluated on each call rather than stored, so a long-lived controller follows a change of
     * date.
     */
    private fun today(): LocalDate =
        Clock.System.todayIn(TimeZone.currentSystemDefault())

    /**
     * weekStart is the household setting, 0 or 1 as produced by fetchBundle, not a date.
     */
    private data class Bundle(
        val tasks: List<HouseholdTask>,
        val completions: List<Completion>,
        val placements: List<Placement>,
        val weekStart: Int,
    )

    /** Vue d'ensemble : rythme de la semaine + à-venir. */
    suspend fun board(force: Boolean = false): TaskBoard = CompanionCache.cached("task-board", force) {
        val b = fetchBundle()
        val today = today()
        // This weekStart is a date derived from today and the 0/1 setting, unlike b.weekStart.
        val weekStart = startOfWeek(today, b.weekStart)
        val basket = weekBasket(b.tasks, b.completions, b.placements, weekStart, today, b.weekStart)
        val week = basket.map { it.toLine() }
        val load = weekLoadMinutes(basket)
        // Only active tasks are listed. The sort puts tasks with a next appearance first (false
        // sorts before true), then by occurrence start, then by lowercased name; the 9999-01-01
        // filler only applies to paused entries. Example: "bain" and "Aspirateur" on the same day
        // sort as Aspirateur, bain.
        val upcoming = b.tasks.filter { it.isActive }.map { t ->
            t to nextAppearance(t, today, b.completions, b.placements, b.tasks, b.weekStart)
        }.sortedWith(compareBy({ it.second == null }, { it.second?.occurrence?.start ?: LocalDate(9999, 1, 1) }, { it.first.name.lowercase() }))
            .map { (t, next) ->
                UpcomingLine(
                    taskId = t.id,
                    name = t.name,
                    durationMinutes = t.durationMinutes,
                    whenLabel = formatNextAppearance(next, today, weekStart),
                    paused = next == null,
                )
            }
        // Tasks with no next appearance are marked paused.
        TaskBoard(week, upcoming, load.total, load.remaining)
    }

    /** Tâches piochées dans le temps libre. */
    suspend fun timePool(minutesLeft: Int): List<TaskLine> {
        // Without a signed-in user it returns an empty list before any query is made.
        val myId = client.auth.currentUserOrNull()?.id ?: return emptyList()
        val b = fetchBundle()
        val today = today()
        val weekStart = startOfWeek(today, b.weekStart)
        // The basket is rebuilt the same way as in board but without the cache, so each call
        // reloads from the database.
        val basket = weekBasket(b.tasks, b.completions, b.placements, weekStart, today, b.weekStart)
        return drawPool(basket, myId, minutesLeft, emptyList()).map { it.toLine() }
    }

    /** Notifications à planifier sur l'appareil pour les places à venir. */
    suspend fun notificationsToSchedule(days: Int): List<ScheduledNote> {
        val myId = client.auth.currentUserOrNull()?.id ?: return emptyList()
        val b = fetchBundle()
        // The signed-in user's id and the day count are passed straight to the domain function;
        // dates are sent back as ISO strings through LocalDate.toString.
        val digests = notificationDigests(b.tasks, b.completions, b.placements, today(), days, myId, b.weekStart)
        return buildTaskNotifications(digests).map { n ->
            ScheduledNote(dateISO = n.date.toString(), title = n.title, body = n.body)
        }
    }

    suspend fun complete(taskId: String, windowStartISO: String, minutes: Int) {
        // Unlike timePool, a missing user is an error here, because done_by must be filled.
        val myId = client.auth.currentUserOrNull()?.id ?: error("Non connecté")
        try {
            client.postgrest["household_task_completions"].insert(
                listOf(
                    buildJsonObject {
                        put("task_id", taskId)
                        put("window_start", windowStartISO)
                        put("done_by", myId)
                        put("minutes_snapshot", minutes)
                    },
                ),
            )
        } catch (e: Exception) {
            // violation d'unicité : la coche existe déjà, on l'ignore
            val msg = e.message ?: ""
            // A second check of the same window is tolerated when the message carries the Postgres
            // unique-violation code 23505 or the word "duplicate". Any other failure is rethrown,
            // and the cache invalidation below is then skipped.
            if (!msg.contains("23505") && !msg.contains("duplicate")) throw e
        }
        CompanionCache.invalidateAll()
    }

    suspend fun uncomplete(taskId: String, windowStartISO: String) {
        // The filter uses only task and window, so rows from any done_by are deleted, and no
        // sign-in check is made first.
        client.postgrest["household_task_completions"].delete {
            filter {
                eq("task_id", taskId)
                eq("window_start", windowStartISO)
            }
        }
        CompanionCache.invalidateAll()
    }

    // ── Éditeur : tâches du foyer ───────────────────────────────────────────────

    /** Membres du foyer, pour l'assignation optionnelle d'une tâche. */
    suspend fun members(): List<TaskMember> {
        // With no household this returns an empty list instead of throwing like householdId().
        val h = householdRepo.getForCurrentUser().getOrThrow().firstOrNull() ?: return emptyList()
        return h.members.map { TaskMember(it.userId, it.displayName) }
    }

    /** Tâches actives du foyer, triées par nom. */
    suspend fun editableTasks(): List<EditableTask> {
        val hh = householdId()
        // Only active rows are returned here, while fetchBundle loads inactive tasks too.
        return client.postgrest["household_tasks"]
            .select { filter { eq("household_id", hh); eq("is_active", true) } }
            .decodeList<HouseholdTaskDto>()
            .map {
                EditableTask(
                    id = it.id,
                    name = it.name,
                    durationMinutes = it.durationMinutes,
                    cadenceUnit = it.cadenceUnit,
                    cadenceEvery = it.cadenceEvery,
                    pinnedWeekday = it.pinnedWeekday,
                    ownerId = it.ownerId,
                )
            }
            .sortedBy { it.name.lowercase() }
    }

    /** Type de fenêtre dérivé de la cadence : hors semaine → period ; 1/sem à jour fixe → day ; sinon week. */
    private fun windowKindFor(cadenceUnit: String, cadenceEvery: Int, pinnedWeekday: Int?): String =
        if (cadenceUnit != "week") "period"
        else if (cadenceEvery == 1 && pinnedWeekday != null) "day"
        else "week"

    suspend fun createTask(
        name: String,
        durationMinutes: Int,
        cadenceUnit: String,
        cadenceEvery: Int,
        pinnedWeekday: Int?,
        ownerId: String?,
    ) {
        val hh = householdId()
        // Examples: ("week", 1, 3) gives "day", ("week", 2, 3) gives "week", and ("month", 1,
        // null) gives "period".
        val kind = windowKindFor(cadenceUnit, cadenceEvery, pinnedWeekday)
        client.postgrest["household_tasks"].insert(
            listOf(
                buildJsonObject {
                    put("household_id", hh)
                    put("name", name.trim())
                    // Au moins 1 min.
                    put("duration_minutes", max(1, durationMinutes))
                    put("cadence_unit", cadenceUnit)
                    put("cadence_every", cadenceEvery)
                    put("window_kind", kind)
                    // A weekday is stored only for "day" windows, so a pinned weekday given with
                    // cadenceEvery 2 is dropped.
                    if (kind == "day" && pinnedWeekday != null) put("pinned_weekday", pinnedWeekday)
                    if (ownerId != null) put("owner_id", ownerId)
                    // The anchor is set to today on creation; updateTask never rewrites it.
                    put("anchor_date", today().toString())
                    put("is_active", true)
                },
            ),
        )
        CompanionCache.invalidateAll()
    }

    /** Modifie sans réinventer l'histoire : les cochés (window_start) restent inchangés. */
    suspend fun updateTask(
        taskId: String,
        name: String,
        durationMinutes: Int,
        cadenceUnit: String,
        cadenceEvery: Int,
        pinnedWeekday: Int?,
        ownerId: String?,
    ) {
        val kind = windowKindFor(cadenceUnit, cadenceEvery, pinnedWeekday)
        // Fields are written as explicit JsonNull rather than left out, so an edit clears a
        // previous pinned weekday or owner. anchor_date and is_active are not touched.
        client.postgrest["household_tasks"].update(
            buildJsonObject {
                put("name", name.trim())
                put("duration_minutes", max(1, durationMinutes))
                put("cadence_unit", cadenceUnit)
                put("cadence_every", cadenceEvery)
                put("window_kind", kind)
                put("pinned_weekday", if (kind == "day" && pinnedWeekday != null) JsonPrimitive(pinnedWeekday) else JsonNull)
                put("owner_id", if (ownerId != null) JsonPrimitive(ownerId) else JsonNull)
            },
        ) { filter { eq("id", taskId) } }
        CompanionCache.invalidateAll()
    }

    suspend fun deleteTask(taskId: String) {
        // The row is deleted outright rather than flagged through is_active.
        client.postgrest["household_tasks"].delete { filter { eq("id", taskId) } }
        CompanionCache.invalidateAll()
    }

    /**
     * Same behaviour as deleteTask under a shorter name.
     */
    suspend fun delete(id: String) = deleteTask(id)

    // ── Agenda ──────────────────────────────────────────────────────────────────

    /**
     * Tout ce qu'il faut pour construire l'agenda multi-jours : tâches, coches et
     * premier jour de semaine du foyer. Réutilise le même bundle que le panier de la semaine.
     */
    suspend fun agendaTasks(): AgendaTasks {
        // Placements are loaded but not returned, and nothing is cached here.
        val b = fetchBundle()
        return AgendaTasks(b.tasks, b.completions, b.weekStart)
    }

    /**
     * The nullable field with a default lets a missing or null week_start decode, and that case
     * falls back to 0.
     */
    @Serializable
    private data class WeekStartRow(
        @SerialName("week_start") val weekStart: Int? = null,
    )

    private suspend fun fetchBundle(): Bundle {
        /**
         * Every read starts with the household lookup, so it fails when the user has no household.
         */
        val hh = householdId()
        // Premier jour de semaine du foyer : 1 si week_start vaut 1, sinon 0.
        val weekStart = if (client.postgrest["households"]
                .select { filter { eq("id", hh) } }
                .decodeList<WeekStartRow>()
                .firstOrNull()?.weekStart == 1
        ) 1 else 0

        /**
         * All of the household's tasks are loaded, inactive ones included; board filters on
         * isActive itself.
         */
        val tasks = client.postgrest["household_tasks"]
            .select { filter { eq("household_id", hh) } }
            .decodeList<HouseholdTaskDto>()
            .map { it.toDomain() }
        /**
         * With no tasks it returns early, which avoids two queries with an empty id list.
         */
        if (tasks.isEmpty()) return Bundle(emptyList(), emptyList(), emptyList(), weekStart)
        val ids = tasks.map { it.id }
        /**
         * Completions and placements are filtered by task id, since these tables are queried
         * without a household column.
         */
        val completions = client.postgrest["household_task_completions"]
            .select { filter { isIn("task_id", ids) } }
            .decodeList<TaskCompletionDto>()
            .map { it.toDomain() }
        val placements = client.postgrest["household_task_placements"]
            .select { filter { isIn("task_id", ids) } }
            .decodeList<TaskPlacementDto>()
            .map { it.toDomain() }
        return Bundle(tasks, completions, placements, weekStart)
    }

    /**
     * windowStartISO is the occurrence start in ISO form, the same form that complete and
     * uncomplete write and filter on as window_start. done is true when the basket item carries a
     * completion, and today() is read again for each item.
     */
    private fun BasketItem.toLine() = TaskLine(
        taskId = task.id,
        name = task.name,
        durationMinutes = task.durationMinutes,
        windowStartISO = occurrence.start.toString(),
        done = done != null,
        urgency = urgency,
        closesToday = closesToday(this, today()),
        dueLabel = deadlineLabel(occurrence.end, today()),
        ownerId = task.ownerId,
    )
}

