/*
 * Exercises AppGraph's operations against a live test backend with two fixed members. Class setup
 * creates both accounts and the household once. Each test then switches the shared client's
 * session with asAnn or asBob before acting, since every AppGraph call runs as whoever signed in
 * last. Results are read back both through AppGraph and directly over JDBC via rows, which shows
 * what the tables hold, whatever a member's session returns. Server refusals come back as failed
 * Results whose RestException.error carries the server's message, and the tests compare that text
 * exactly.
 */
package com.dorleren.backend

import com.dorleren.shared.data.remote.SupabaseClientProvider
import com.dorleren.shared.domain.model.AccountType
import com.dorleren.shared.domain.model.AllocationDelta
import com.dorleren.shared.domain.model.CategoryType
import com.dorleren.shared.domain.model.ClearanceStatus
import com.dorleren.shared.domain.model.Household
import com.dorleren.shared.domain.model.TransactionType.EXPENSE
import com.dorleren.shared.domain.model.TransactionType.INCOME
import com.dorleren.shared.domain.model.User
import com.dorleren.shared.tasks.TaskController
import com.dorleren.testing.Backend
import com.dorleren.ui.di.AppGraph
import io.github.jan.supabase.auth.Auth
import io.github.jan.supabase.auth.MemorySessionManager
import io.github.jan.supabase.auth.auth
import io.github.jan.supabase.auth.providers.builtin.Email
import io.github.jan.supabase.createSupabaseClient
import io.github.jan.supabase.exceptions.RestException
import io.github.jan.supabase.postgrest.Postgrest
import io.github.jan.supabase.postgrest.postgrest
import io.github.jan.supabase.realtime.RealtimeChannel
import io.github.jan.supabase.realtime.realtime
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.AfterClass
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.sql.DriverManager

/**
 * The app's repositories and use cases, as AppGraph builds them, against the Supabase stand-in. Two
 * members (Ann creates the household, Bob joins it) share the app's one client, signing in in turn;
 * the realtime test adds a second client so that both are live at once. It runs under Robolectric,
 * like the app, since the Android coroutine handler needs its runtime.
 */
@RunWith(RobolectricTestRunner::class)
class BackendFlowsTest {
    /**
     * Shared by every test: the lateinit fields are filled only by twoMembers, so they must not be
     * read before it has run.
     */
    companion object {
        private const val PASSWORD = "secret123"
        /**
         * Computed once when the companion loads, so every test signs in with the same two
         * addresses.
         */
        private val annEmail = Backend.email("ann")
        private val bobEmail = Backend.email("bob")
        private lateinit var annSignUp: User
        private lateinit var bobSignUp: User
        private lateinit var household: Household
        private lateinit var joined: Household
        private lateinit var wrongCode: Throwable

        /**
         * The order of calls matters. Ann is signed in when she creates the household, and Bob's
         * sign-up comes before both join attempts, so those are made as him. The invite code is
         * lowercased to show that joining accepts it whatever its case.
         */
        @BeforeClass @JvmStatic fun twoMembers() = runBlocking {
            Backend.ensure()
            AppGraph.getCurrentUser() // lets a stored session finish loading before the sign-ups
            annSignUp = AppGraph.signUp(annEmail, PASSWORD, "Ann").getOrThrow()
            household = AppGraph.createHousehold("Chez Ann").getOrThrow()
            bobSignUp = AppGraph.signUp(bobEmail, PASSWORD, "Bob").getOrThrow()
            // !! keeps the failure of the bad code. If that join succeeded, this would throw and
            // fail the whole class.
            wrongCode = AppGraph.joinHousehold("NOPE0000").exceptionOrNull()!!
            joined = AppGraph.joinHousehold(household.inviteCode.lowercase()).getOrThrow()
        }

        /** Leaves no stored session behind for the test classes that run after this one in the JVM. */
        @AfterClass @JvmStatic fun signOut() = runBlocking { AppGraph.signOut().ok() }

        /**
         * Rethrows a failed Result's exception, so a test fails with the server's error rather
         * than on a later null.
         */
        private fun <T> Result<T>.ok(): T = getOrThrow()
        /**
         * Switches the shared client to this member and returns the signed-in User.
         */
        private suspend fun asAnn() = AppGraph.signIn(annEmail, PASSWORD).ok()
        private suspend fun asBob() = AppGraph.signIn(bobEmail, PASSWORD).ok()

        /** First column of each row of [sql], read as superuser. */
        private fun rows(sql: String, vararg args: Any): List<String?> =
            DriverManager.getConnection(Backend.jdbcUrl, "postgres", "postgres").use { c ->
                c.prepareStatement(sql).use { st ->
                    args.forEachIndexed { i, a -> st.setObject(i + 1, a) }
                    // Args are bound as 1-based parameters in order. Column 1 of every row is read
                    // as a string, null for SQL null, and use closes connection, statement and
                    // result set even on failure.
                    st.executeQuery().use { rs -> buildList { while (rs.next()) add(rs.getString(1)) } }
                }
            }

        private fun uuid(s: String) = java.util.UUID.fromString(s)
        /**
         * Re-read at each use, so each transaction gets the current time in milliseconds.
         */
        private val now get() = System.currentTimeMillis()
    }

    @Test fun signUpSignInCreateAndJoin() = runBlocking {
        assertEquals("Ann", annSignUp.displayName)
        // Read over JDBC so the profile row is shown to exist in public.users, not only in the
        // sign-up result.
        assertEquals(listOf("Bob"), rows("select display_name from public.users where id = ?", uuid(bobSignUp.id)))
        val ann = asAnn()
        assertEquals(annSignUp.id, ann.id)
        assertEquals("Ann" to annEmail, ann.displayName to ann.email)
        assertEquals("Bob", asBob().displayName)
        // A wrong password yields a failed Result, not a thrown exception.
        assertTrue(AppGraph.signIn(annEmail, "wrong-pass").isFailure)

        assertEquals(annSignUp.id, household.createdBy)
        assertEquals(listOf("Ann"), household.members.map { it.displayName })
        // Eight characters from A–Z and 2–9. The code itself is the assertion message, so a
        // mismatch prints it.
        assertTrue(household.inviteCode, household.inviteCode.matches(Regex("[A-Z2-9]{8}")))
        assertEquals(household.id, joined.id)
        assertEquals(setOf("Ann", "Bob"), joined.members.map { it.displayName }.toSet())
        // Exactly one household is expected: the one made in setup.
        assertEquals(listOf(household.id), AppGraph.getMyHouseholds().ok().map { it.id })
        // The server's own message, carried by the use case's failure.
        assertEquals("Code d'invitation invalide : aucun foyer ne correspond", (wrongCode as RestException).error)
    }

    @Test fun personalRowsAreScopedToTheirOwner() = runBlocking {
        asAnn()
        val annAccount = AppGraph.createAccount("Compte d'Ann", 100.0).ok()
        val annCategory = AppGraph.createPersonalCategory("Loisirs d'Ann").ok()
        val bob = asBob()
        val bobAccount = AppGraph.createAccount("Compte de Bob", 50.0).ok()
        val bobCategory = AppGraph.createPersonalCategory("Loisirs de Bob").ok()

        val bobAccounts = AppGraph.getAccounts().ok()
        assertTrue(bobAccount.id in bobAccounts.map { it.id })
        assertTrue(bobAccounts.all { it.userId == bob.id })
        assertEquals(setOf(bob.id), AppGraph.getPersonalCategories().ok().map { it.userId }.toSet())
        asAnn()
        // Back as Ann, Bob's account must not be listed.
        assertFalse(bobAccount.id in AppGraph.getAccounts().ok().map { it.id })
        val annCategories = AppGraph.getPersonalCategories().ok().map { it.id }
        assertTrue(annCategory.id in annCategories && bobCategory.id !in annCategories)
        // Both rows exist: the server, not an empty table, keeps them apart.
        assertEquals(2, rows("select id from bank_accounts where id in (?, ?)", uuid(annAccount.id), uuid(bobAccount.id)).size)
    }

    @Test fun commonTransactionIsSeenByBothAndReachesTheOtherLive() = runBlocking {
        val ann = asAnn()
        val personal = AppGraph.createPersonalCategory("Perso d'Ann").ok()
        val account = AppGraph.createAccount("Commun d'Ann", 500.0).ok()
        val courses = AppGraph.createCategory(household.id, "Courses", CategoryType.COMMON, 400.0,
            listOf(ann.id to 0.5, bobSignUp.id to 0.5)).ok()
        val tx = AppGraph.addTransaction(account.id, EXPENSE, 42.0, null, courses.id, now, "Marché").ok()
        // Opening balance 500 minus the 42 expense gives 458.
        assertEquals(458.0, AppGraph.getAccounts().ok().single { it.id == account.id }.balance, 0.001)
        asBob()
        // Bob sees Ann's common-category expense with her id and amount, while her account stays
        // out of his list.
        val seen = AppGraph.getTransactions().ok().single { it.id == tx.id }
        assertEquals(ann.id to 42.0, seen.userId to seen.amount)
        assertFalse(account.id in AppGraph.getAccounts().ok().map { it.id })

        // Bob stays live on the app's client; Ann writes from a second client of her own.
        val annClient = createSupabaseClient(SupabaseClientProvider.url, SupabaseClientProvider.anonKey) {
            // Keeps this client's session in memory only, apart from the session the app's client
            // stores for Bob.
            install(Auth) { sessionManager = MemorySessionManager(); autoLoadFromStorage = false; autoSaveToStorage = false }
            install(Postgrest)
        }
        annClient.auth.signInWith(Email) { email = annEmail; password = PASSWORD }
        // Inserts a 5.0 expense straight through Postgrest, with exactly one of the two category
        // ids set.
        suspend fun annAdds(common: String?, personalCategory: String?) =
            annClient.postgrest["transactions"].insert(buildJsonObject {
                put("user_id", ann.id); put("account_id", account.id); put("type", "EXPENSE"); put("amount", 5.0)
                put("common_category_id", common); put("personal_category_id", personalCategory)
                put("date", kotlinx.datetime.Clock.System.now().toString())
            })

        // Unlimited, so the collector's send never suspends while the test is not receiving.
        val events = Channel<Unit>(Channel.UNLIMITED)
        val watcher = CoroutineScope(Dispatchers.Default).launch { AppGraph.observeTransactions().collect { events.send(it) } }
        try {
            withTimeout(10_000) {
                // Waits up to 10 s until any realtime channel of the app's client is SUBSCRIBED.
                // An insert made earlier could go unseen, and the positive check below would time
                // out.
                while (SupabaseClientProvider.client.realtime.subscriptions.values
                        .none { it.status.value == RealtimeChannel.Status.SUBSCRIBED }) delay(50)
            }
            annAdds(null, personal.id)
            // Non-delivery can only be shown by waiting: 1.5 s with no event counts as not
            // received.
            assertNull("Ann's personal row must not reach Bob", withTimeoutOrNull(1_500) { events.receive() })
            annAdds(courses.id, null)
            assertNotNull("Ann's common row reaches Bob", withTimeoutOrNull(10_000) { events.receive() })
        } finally {
            // Stops the collector and closes Ann's client even when an assertion above fails.
            watcher.cancelAndJoin()
            annClient.close()
        }
    }

    @Test fun payCreditCardMovesMoneyToTheCard() = runBlocking {
        val ann = asAnn()
        val source = AppGraph.createAccount("Chèque", 500.0).ok()
        val card = AppGraph.createAccount("Visa", -200.0, AccountType.CARTE_CREDIT).ok()
        // Source at 500, card at −200. Paying 150 takes the source to 350 and the card to −50, and
        // the payment records Ann, both accounts and the amount.
        val payment = AppGraph.payCreditCard(source.id, card.id, 150.0).ok()
        assertEquals(listOf(ann.id, source.id, card.id), listOf(payment.userId, payment.sourceAccountId, payment.cardAccountId))
        assertEquals(150.0, payment.amount, 0.001)
        val balances = AppGraph.getAccounts().ok().associate { it.id to it.balance }
        assertEquals(350.0, balances.getValue(source.id), 0.001)
        assertEquals(-50.0, balances.getValue(card.id), 0.001)
        // The card must be a credit card of the caller's.
        val wrong = AppGraph.payCreditCard(card.id, source.id, 10.0).exceptionOrNull() as RestException
        assertEquals("Carte de crédit introuvable", wrong.error)
    }

    @Test fun reconcileLinesAbsorbsTheGapAndLocksClearedLines() = runBlocking {
        asAnn()
        val account = AppGraph.createAccount("Registre", 1000.0).ok()
        val category = AppGraph.createPersonalCategory("Épicerie").ok()
        val cleared = AppGraph.addTransaction(account.id, EXPENSE, 100.0, category.id, null, now, "Épicerie").ok()
        val open = AppGraph.addTransaction(account.id, INCOME, 50.0, null, null, now, "Remboursement").ok()
        assertEquals(ClearanceStatus.CLEARED, AppGraph.setClearance(cleared.id, ClearanceStatus.CLEARED).ok().clearance)

        // Balance 950; cleared balance 900 (the open +50 left out); the statement says 880.
        val rec = AppGraph.reconcileLines(account.id, 880.0).ok()
        // The adjustment is real minus previous: 880 − 900 = −20.
        assertEquals(listOf(900.0, 880.0, -20.0), listOf(rec.previousBalance, rec.realBalance, rec.adjustment))
        // The −20 lands on the account balance: 950 − 20 = 930.
        assertEquals(930.0, AppGraph.getAccounts().ok().single { it.id == account.id }.balance, 0.001)
        val clearance = AppGraph.getTransactions().ok().associate { it.id to it.clearance }
        // Only the cleared line becomes RECONCILED. The open +50 stays UNCLEARED.
        assertEquals(ClearanceStatus.RECONCILED, clearance[cleared.id])
        assertEquals(ClearanceStatus.UNCLEARED, clearance[open.id])
    }

    @Test fun allocationDeltasAndCommonFundingApplyAtomically() = runBlocking {
        asBob()
        // Bob's category is made first, so that a later call by Ann can name a category she does
        // not own.
        val bobsCategory = AppGraph.createPersonalCategory("De Bob").ok().id
        val ann = asAnn()
        val rent = AppGraph.createPersonalCategory("Loyer").ok()
        val fun_ = AppGraph.createPersonalCategory("Sorties").ok()
        // Both helpers read amounts over JDBC as text and convert them. A null means there is no
        // row for that category and month.
        fun allocation(cat: String, month: String) =
            rows("select amount::text from allocations where personal_category_id = ? and month = ?", uuid(cat), month)
                .singleOrNull()?.toDouble()
        fun common(month: String) =
            rows("select amount::text from common_budget_allocations where user_id = ? and month = ?", uuid(ann.id), month)
                .singleOrNull()?.toDouble()

        AppGraph.applyAllocationDeltas(listOf(AllocationDelta(rent.id, "2030-01", 100.0), AllocationDelta(fun_.id, "2030-01", 40.0))).ok()
        assertEquals(100.0 to 40.0, allocation(rent.id, "2030-01") to allocation(fun_.id, "2030-01"))
        // Deltas add to the stored amounts: 100 − 30 = 70 for rent, and 40 − 40 = 0 for fun_.
        AppGraph.applyAllocationDeltas(listOf(AllocationDelta(rent.id, "2030-01", -30.0), AllocationDelta(fun_.id, "2030-01", -40.0))).ok()
        assertEquals(70.0, allocation(rent.id, "2030-01"))
        assertNull("a month at zero loses its row", allocation(fun_.id, "2030-01"))

        // 50 moves from rent into Ann's common row for the month: common 50, rent 70 − 50 = 20.
        AppGraph.fundCommonWithSources("2030-01", 50.0, listOf(AllocationDelta(rent.id, "2030-01", -50.0))).ok()
        assertEquals(50.0 to 20.0, common("2030-01") to allocation(rent.id, "2030-01"))
        // A leg on someone else's category fails the whole call: no common row is left behind.
        val failed = AppGraph.fundCommonWithSources("2030-02", 10.0, listOf(AllocationDelta(bobsCategory, "2030-02", -10.0)))
        assertEquals("Catégorie personnelle introuvable", (failed.exceptionOrNull() as RestException).error)
        assertNull(common("2030-02"))
    }

    @Test fun deletingACategoryReassignsEveryMembersTransactions() = runBlocking {
        asBob()
        // Bob creates both common categories and records a transaction on resto. Ann, who did not
        // create resto, is the one who deletes it.
        val resto = AppGraph.createCategory(household.id, "Resto", CategoryType.COMMON, 100.0, emptyList()).ok()
        val sorties = AppGraph.createCategory(household.id, "Sorties", CategoryType.COMMON, 100.0, emptyList()).ok()
        val bobAccount = AppGraph.createAccount("Bob chèque", 300.0).ok()
        val bobTx = AppGraph.addTransaction(bobAccount.id, EXPENSE, 30.0, null, resto.id, now, "Pizza").ok()
        asAnn()
        val annAccount = AppGraph.createAccount("Ann chèque", 300.0).ok()
        val annTx = AppGraph.addTransaction(annAccount.id, EXPENSE, 20.0, null, resto.id, now, "Sushi").ok()

        // Without a replacement, deleting a category in use is refused. Given sorties as the
        // replacement, the delete goes through and both members' transactions move to it.
        val refused = AppGraph.deleteCategory(resto.id).exceptionOrNull() as RestException
        assertTrue(refused.error, refused.error.startsWith("Catégorie utilisée par des transactions"))
        AppGraph.deleteCategory(resto.id, sorties.id).ok()
        assertFalse(resto.id in AppGraph.getCategories(household.id).ok().map { it.id })
        val moved = AppGraph.getTransactions().ok().associate { it.id to it.commonCategoryId }
        assertEquals(sorties.id to sorties.id, moved[annTx.id] to moved[bobTx.id])
        // Bob's row is also read over JDBC, so the move is checked in the table itself and not
        // only in what Ann's session returns.
        assertEquals(listOf(sorties.id), rows("select common_category_id::text from transactions where id = ?", uuid(bobTx.id)))
    }

    @Test fun aDuplicateTickCountsAsAlreadyTicked() = runBlocking {
        val ann = asAnn()
        val tasks = TaskController()
        tasks.createTask("Vaisselle", 15, "week", 1, null, null)
        // Ann's line for the new task in this week's board starts out not done.
        val line = tasks.board(force = true).thisWeek.single { it.name == "Vaisselle" }
        assertFalse(line.done)
        tasks.complete(line.taskId, line.windowStartISO, 15)
        tasks.complete(line.taskId, line.windowStartISO, 15) // the same tick again: no error
        asBob()
        TaskController().complete(line.taskId, line.windowStartISO, 15) // the other member's late tick
        assertTrue(TaskController().board(force = true).thisWeek.single { it.taskId == line.taskId }.done)
        // A single completion row remains, and it is Ann's: her repeated tick and Bob's later one
        // add none.
        assertEquals(listOf(ann.id), rows("select done_by::text from household_task_completions where task_id = ?", uuid(line.taskId)))
    }
}
