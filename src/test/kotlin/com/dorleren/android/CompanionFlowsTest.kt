/*
 * Runs end-to-end UI tests of MainActivity under Robolectric against a test backend. start signs
 * up a fresh user, creates a household, clears the shared cache, runs the test's seed and only
 * then launches the activity. Tests drive the app through visible text, with helpers that wait for
 * text, tap, type and find tick controls. They check results on screen, in toasts, in stored home
 * preferences or by reading data back through AppGraph. Each test owns one activity scenario,
 * which is closed after it.
 */
package com.dorleren.android

import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.ComposeTimeoutException
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasParent
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.dorleren.shared.CompanionCache
import com.dorleren.shared.domain.model.CategoryType
import com.dorleren.shared.domain.model.GoalType
import com.dorleren.shared.tasks.TaskController
import com.dorleren.shared.trackers.TrackerController
import com.dorleren.testing.Backend
import com.dorleren.ui.di.AppGraph
import java.sql.DriverManager
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.test.StandardTestDispatcher
import kotlinx.datetime.Clock
import kotlinx.datetime.DateTimeUnit
import kotlinx.datetime.LocalDate
import kotlinx.datetime.TimeZone
import kotlinx.datetime.atStartOfDayIn
import kotlinx.datetime.plus
import kotlinx.datetime.todayIn
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast

/**
 * The companion tabs through MainActivity, for a new member of a new household on the stand-in:
 * each test seeds through the app's controllers and use cases (SQL only for tables the app never
 * writes), then opens the app.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class CompanionFlowsTest {
    // Effects run on the main thread, as in the app (the default test dispatcher is unconfined).
    @OptIn(ExperimentalTestApi::class)
    @get:Rule val rule = createEmptyComposeRule(StandardTestDispatcher())

    /**
     * Stays null until start runs, so close does nothing in a test that never launched the app.
     */
    private var app: ActivityScenario<MainActivity>? = null
    /**
     * Both are set inside start and used by the SQL seeds; reading either before start throws.
     */
    private lateinit var userId: String
    private lateinit var householdId: String
    /**
     * Computed once for each test instance in the system zone; day and millis both count from it.
     */
    private val today = Clock.System.todayIn(TimeZone.currentSystemDefault())

    /**
     * The order matters: the backend must be running before sign-up, the user and household must
     * exist before seeding, and seeding must finish before launch so that the first screen loads
     * the seeded data.
     */
    private fun start(seed: suspend () -> Unit = {}): ActivityScenario<MainActivity> {
        Backend.ensure()
        runBlocking {
            // getOrThrow fails the test at once if sign-up or household creation fails.
            userId = AppGraph.signUp(Backend.email("ann"), "secret-123", "Ann").getOrThrow().id
            householdId = AppGraph.createHousehold("Maison").getOrThrow().id
            // The cache is process-wide and the previous test's user filled it.
            CompanionCache.invalidateAll()
            // Runs inside the same runBlocking, so a seed may call suspend use cases.
            seed()
        }
        // Returns only once "Budget" is on screen, so every test begins with the app fully loaded.
        return ActivityScenario.launch(MainActivity::class.java).also { app = it; waitFor("Budget") }
    }

    // Closed under this test's dispatcher, so its recomposer ends before the next test starts.
    @After fun close() {
        app?.close()
        rule.waitForIdle()
    }

    /**
     * Polls for up to 20 s for any node with the text. On timeout it rethrows as an AssertionError
     * that lists every text on screen, so a failure shows what was displayed instead.
     */
    private fun waitFor(text: String, substring: Boolean = false) = try {
        rule.waitUntil(20_000) { rule.onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty() }
    } catch (e: ComposeTimeoutException) {
        throw AssertionError("'$text' not shown; the screen has ${texts()}", e)
    }

    /**
     * Walks each root level by level. generateSequence yields the next layer of children until a
     * layer is empty, and flatten joins the layers, so texts come out in breadth-first order.
     */
    private fun texts(): List<String> = rule.onAllNodes(isRoot()).fetchSemanticsNodes().flatMap { root ->
        generateSequence(listOf(root)) { it.flatMap { n -> n.children }.ifEmpty { null } }.flatten()
            .flatMap { it.config.getOrNull(SemanticsProperties.Text).orEmpty().map { t -> t.text } }.toList()
    }

    /**
     * Compares only the latest toast, so a later toast hides an earlier one.
     */
    private fun waitToast(text: String) = rule.waitUntil(10_000) { ShadowToast.getTextOfLatestToast() == text }

    /**
     * Exact match by default, so longer texts that contain this one do not keep the wait going.
     */
    private fun waitGone(text: String) =
        rule.waitUntil(20_000) { rule.onAllNodesWithText(text).fetchSemanticsNodes().isEmpty() }

    /**
     * Requiring a click action picks the tab itself rather than another text with the same label.
     */
    private fun tab(label: String) = rule.onNode(hasText(label) and hasClickAction()).performClick()

    /**
     * Scrolls first when the node is inside a scrollable container; runCatching ignores the
     * failure for nodes that are not, and then the node is clicked.
     */
    private fun click(text: String) = rule.onNodeWithText(text).run { runCatching { performScrollTo() }; performClick() }

    /**
     * hasText also matches a field's label, so text fields can be found by their label.
     */
    private fun field(label: String, substring: Boolean = false) = rule.onNode(hasSetTextAction() and hasText(label, substring))

    /** Taps a row of a list until its editor opens (the list shows before the editable items load). */
    private fun open(name: String, editor: String) = rule.waitUntil(20_000) {
        // Tap failures are ignored while the row is not clickable yet; the loop ends once the
        // editor's title appears.
        runCatching { rule.onNode(hasClickAction() and hasText(name)).performClick() }
        rule.onAllNodesWithText(editor).fetchSemanticsNodes().isNotEmpty()
    }

    /**
     * Vertical position in the root, used to compare the order of sections on screen.
     */
    private fun y(text: String) = rule.onNodeWithText(text).fetchSemanticsNode().positionInRoot.y

    /** The tick control in the row that shows [name] (a clickable row merges its text). */
    private fun tick(name: String, role: Role? = null) = rule.onNode(
        (hasAnySibling(hasText(name, substring = true)) or hasParent(hasText(name, substring = true))) and
            (role?.let { SemanticsMatcher.expectValue(SemanticsProperties.Role, it) } ?: isToggleable()),
    ).performClick()

    /**
     * Opens a new JDBC connection for each statement; the args bind to the ? placeholders in
     * order, and JDBC numbers them from 1.
     */
    private fun sql(statement: String, vararg args: Any) =
        DriverManager.getConnection(Backend.jdbcUrl, "postgres", "postgres").use { c ->
            c.prepareStatement(statement).use { s -> args.forEachIndexed { i, a -> s.setObject(i + 1, a) }; s.executeUpdate() }
        }

    private fun day(offset: Int): LocalDate = today.plus(offset, DateTimeUnit.DAY)

    /**
     * The start of the day in the system zone, as epoch milliseconds, which is the form the goal
     * and project calls take here.
     */
    private fun millis(d: LocalDate) = d.atStartOfDayIn(TimeZone.currentSystemDefault()).toEpochMilliseconds()

    @Test
    fun aujourdhuiShowsTheDayAndTicksATrackerAndATask() {
        start {
            // One slot named matin at 08:00, which the day's list shows as "Pilule · matin 08:00".
            TrackerController().createTracker("Pilule", "💊", "CHECK", "SLOTS", null, listOf("matin"), listOf("08:00"), null, null, null, null)
            // dayOfWeek.ordinal is 0 for Monday, so (ordinal + 1) % 7 gives Monday 1 through
            // Sunday 0; for example, Wednesday (ordinal 2) gives 3. The task is scheduled on
            // today's weekday in that numbering.
            TaskController().createTask("Poubelles", 10, "week", 1, today.dayOfWeek.ordinal.plus(1) % 7, null)
            // Recurring rules are inserted by SQL and anchored today, so the bill shows with its
            // amount formatted as "40.00 $".
            sql("insert into recurring_rules (user_id, kind, label, amount, frequency, anchor_date) values (?::uuid, 'BILL', 'Internet', 40, 'MONTHLY', ?::date)", userId, today.toString())
            sql("insert into calendar_events (user_id, title, event_date) values (?::uuid, 'Dentiste', ?::date)", userId, day(1).toString())
        }
        // Substring matching is used because each of these texts sits inside a longer row text.
        listOf("Pilule · matin 08:00", "Poubelles", "Internet", "40.00 \$", "Dentiste").forEach { waitFor(it, substring = true) }
        tick("Pilule")
        // Ticking the tracker moves it into a done section whose header counts one item.
        waitFor("Fait (1) ▾")
        tick("Poubelles")
        // After the task is ticked, two "Fait (1) ▾" headers exist, one for each section holding
        // one done item.
        rule.waitUntil(20_000) { rule.onAllNodesWithText("Fait (1) ▾").fetchSemanticsNodes().size == 2 }
    }

    @Test
    fun organisingTheSectionsIsKept() {
        val scenario = start {
            TrackerController().createTracker("Pilule", null, "CHECK", "SLOTS", null, listOf("matin"), listOf("08:00"), null, null, null, null)
            sql("insert into recurring_rules (user_id, kind, label, amount, frequency, anchor_date) values (?::uuid, 'BILL', 'Internet', 40, 'MONTHLY', ?::date)", userId, today.toString())
        }
        waitFor("PAIEMENTS")
        // Smaller y is higher on screen, so trackers start above payments.
        assertTrue(y("SUIVIS") < y("PAIEMENTS"))
        rule.onNodeWithContentDescription("Organiser l'accueil").performClick()
        waitFor("Ordre des sections")
        // Taps the third ▲ and then the second one; the stored order checked below is the result.
        rule.onAllNodesWithText("▲")[2].performClick()
        rule.onAllNodesWithText("▲")[1].performClick()
        rule.onNodeWithContentDescription("Organiser l'accueil").performClick()
        waitFor("PAIEMENTS")
        assertTrue(y("PAIEMENTS") < y("SUIVIS"))
        // The order is persisted in HomePrefs; the recreate below checks that it survives activity
        // recreation.
        assertEquals(listOf("paiements", "suivis", "taches"), HomePrefs.order(ApplicationProvider.getApplicationContext()))
        scenario.recreate()
        waitFor("PAIEMENTS")
        assertTrue(y("PAIEMENTS") < y("SUIVIS"))
    }

    @Test
    fun tachesTicksAndUnticksATaskWithItsUndo() {
        start { TaskController().createTask("Vaisselle", 20, "week", 1, null, null) }
        tab("Tâches")
        waitFor("Toutes les tâches".uppercase())
        // Task ticks carry the radio-button role, while tick without a role matches any toggleable
        // node.
        tick("Vaisselle", Role.RadioButton)
        waitFor("Fait (1) ▾")
        waitToast("« Vaisselle » faite. Touchez-la à nouveau pour annuler.")
        // Expands the done section (▾ turns into ▴) so the ticked task can be tapped again.
        click("Fait (1) ▾")
        tick("Vaisselle", Role.RadioButton)
        // Unticking empties the done section, so its header disappears.
        waitGone("Fait (1) ▴")
        waitToast("« Vaisselle » à faire. Touchez-la à nouveau pour annuler.")
    }

    @Test
    fun tachesCreatesEditsAndDeletesATaskAndRefusesABlankName() {
        start()
        tab("Tâches")
        waitFor("+ Nouvelle tâche")
        click("+ Nouvelle tâche")
        // Adding with an empty name shows an error instead of creating a task.
        click("Ajouter")
        waitFor("Donne un nom à la tâche.")
        field("Ce qu'il y a à faire").performTextInput("Linge")
        click("Ajouter")
        rule.waitUntil(20_000) { rule.onAllNodesWithText("Linge").fetchSemanticsNodes().size == 2 } // week row and list
        open("Linge", "Modifier la tâche")
        field("Ce qu'il y a à faire").performTextReplacement("Linge sale")
        click("Enregistrer")
        waitFor("Linge sale")
        open("Linge sale", "Modifier la tâche")
        click("Supprimer la tâche")
        waitFor("+ Nouvelle tâche")
        waitGone("Linge sale")
    }

    @Test
    fun suiviCreatesEditsAndDeletesATrackerLogsAndTicks() {
        start {
            TrackerController().createTracker("Vitamine", null, "CHECK", "SLOTS", null, listOf("soir"), listOf("20:00"), null, null, null, null)
        }
        tab("Suivi")
        waitFor("+ Nouveau suivi")
        tick("Vitamine")
        waitFor("Fait (1) ▾")
        click("+ Nouveau suivi")
        field("Nom").performTextInput("Course")
        click("Mesure")
        // "km2" breaks the rule of 1 to 5 letters, so Créer shows the message instead of creating
        // the tracker.
        field("Unité", substring = true).performTextInput("km2")
        click("Créer")
        waitFor("L'unité doit faire 1 à 5 lettres (km, g, min…).")
        field("Unité", substring = true).performTextReplacement("km")
        click("Créer")
        waitFor("Course · 0", substring = true)
        // The value is typed with a comma as the decimal mark; after Noter, the number after the
        // name goes from 0 to 1.
        field("km").performTextInput("5,5")
        click("Noter")
        waitFor("Course · 1", substring = true)
        click("✅ Course")
        waitFor("Modifier le suivi")
        field("Nom").performTextReplacement("Footing")
        click("Enregistrer")
        waitFor("✅ Footing")
        click("✅ Footing")
        click("Supprimer")
        waitFor("+ Nouveau suivi")
        waitGone("✅ Footing")
    }

    @Test
    fun agendaShowsTheNextDaysWithTheirEvents() {
        start {
            val voyage = AppGraph.createPersonalCategory("Voyage").getOrThrow().id
            // A goal of 500 due in ten days, inside the agenda's range.
            AppGraph.setCategoryGoal(voyage, GoalType.TARGET_BY_DATE, 500.0, null, millis(day(10))).getOrThrow()
            AppGraph.createInstallment("Télé", 50.0, 10).getOrThrow()
            // due_day is set by SQL to the day of the month three days from now, so the
            // installment falls due within the days the agenda shows.
            sql("update installment_plans set due_day = ? where user_id = ?::uuid", day(3).dayOfMonth, userId)
            sql("insert into recurring_rules (user_id, kind, label, amount, frequency, anchor_date) values (?::uuid, 'TRANSFER', 'Épargne mensuelle', 100, 'MONTHLY', ?::date)", userId, day(2).toString())
            // A project due in 20 days, with this user holding the whole share of 1.0.
            val project = AppGraph.createProject(householdId, "Cuisine", 3000.0, millis(day(20)), listOf(userId to 1.0)).getOrThrow().id
            sql("insert into project_checklist_items (project_id, label, due_date) values (?::uuid, 'Devis', ?::date)", project, day(5).toString())
            sql("insert into calendar_events (user_id, title, event_date, event_time) values (?::uuid, 'Dentiste', ?::date, '14:30')", userId, day(1).toString())
        }
        tab("Agenda")
        // "DEMAIN" heads tomorrow, where the dentist appointment at 14:30 is listed.
        listOf("DEMAIN", "Dentiste", "14:30", "Voyage", "Télé", "Épargne mensuelle", "Cuisine", "Devis · Cuisine").forEach { waitFor(it) }
    }

    @Test
    fun argentRecordsPersonalAndCommonExpensesOnTheChosenAccount() {
        // Assigned inside the seed and read after the UI steps to filter transactions.
        lateinit var savings: String
        start {
            AppGraph.createAccount("Chèques", 1000.0).getOrThrow()
            savings = AppGraph.createAccount("Épargne", 500.0).getOrThrow().id
            AppGraph.createPersonalCategory("Épicerie").getOrThrow()
            AppGraph.createCategory(householdId, "Loyer", CategoryType.COMMON, 1200.0, listOf(userId to 1.0)).getOrThrow()
        }
        tab("Argent")
        // System back on the details step returns to the keypad.
        click("9"); click("Valider")
        waitFor("Chèques")
        app!!.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        waitFor("Valider")
        // Keys are read as cents: 1, 2, 5, 0 make 1250, shown as "12.50 $"; the later single 7
        // records 0.07.
        listOf("1", "2", "5", "0").forEach { click(it) }
        waitFor("12.50 \$")
        click("Valider")
        waitFor("Chèques")
        // Opens the account field; onLast picks the last node with the text Épargne.
        rule.onNode(hasText("Compte") and hasClickAction()).performClick()
        rule.onAllNodesWithText("Épargne").onLast().performClick()
        waitFor("Épicerie")
        click("Enregistrer")
        waitFor("Valider")
        click("7"); click("Valider")
        waitFor("Épargne") // the last account used comes first
        click("Commune")
        waitFor("Loyer")
        click("Enregistrer")
        waitFor("Valider")
        // Reads the stored transactions back and keeps those on the savings account, sorted by
        // amount from high to low.
        val onSavings = runBlocking { AppGraph.getTransactions().getOrThrow() }
            .filter { it.accountId == savings }.sortedByDescending { it.amount }
        // 12.50 is the personal Épicerie expense and 0.07 is the common Loyer expense, both
        // recorded on Épargne.
        assertEquals(listOf(12.5, 0.07), onSavings.map { it.amount })
        assertTrue(onSavings[0].personalCategoryId != null && onSavings[1].commonCategoryId != null)

        // The visible-accounts panel hides Épargne from the entry step.
        rule.onNodeWithContentDescription("Comptes visibles").performClick()
        waitFor("Décoche un compte pour le masquer de la saisie.")
        // Unticks Épargne in the panel, and the second tap on the same action closes the panel.
        rule.onNode(hasClickAction() and hasText("Épargne")).performClick()
        rule.onNodeWithContentDescription("Comptes visibles").performClick()
        click("3"); click("Valider")
        waitFor("Chèques")
        rule.onNode(hasText("Compte") and hasClickAction()).performClick()
        rule.waitUntil(20_000) { rule.onAllNodesWithText("Chèques").fetchSemanticsNodes().size == 2 } // the field and its menu
        // Épargne is absent from both the field and its menu, so it is hidden from the entry step.
        assertTrue(rule.onAllNodesWithText("Épargne").fetchSemanticsNodes().isEmpty())
    }
}
