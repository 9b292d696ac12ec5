package com.dorleren.testing

import com.dorleren.shared.data.remote.repository.SupabaseTransactionRepository
import com.dorleren.shared.data.repository.TransactionRepository
import com.dorleren.shared.domain.model.Transaction
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.emptyFlow
import org.robolectric.shadows.ShadowLooper

/**
 * The app's transaction repository, except that the first list it reads is held back until [open]
 * (a slow answer that a later load overtakes) and no realtime change arrives.
 */
class HeldTransactions(private val real: TransactionRepository = SupabaseTransactionRepository()) :
    TransactionRepository by real {
    private val opened = CompletableDeferred<Unit>()
    private var calls = 0
    var held = false
        private set

    override suspend fun getAll(): Result<List<Transaction>> {
        val first = ++calls == 1
        val answer = real.getAll()
        if (first) { held = true; opened.await() }
        return answer
    }

    override fun observeChanges(): Flow<Unit> = emptyFlow()

    /** Lets the held answer through, and runs the main thread until what it resumed is done. */
    fun open() {
        opened.complete(Unit)
        ShadowLooper.idleMainLooper()
    }
}

/** Runs the main thread, where view models work, until [condition] holds. */
fun runMainUntil(condition: () -> Boolean) {
    val end = System.currentTimeMillis() + 20_000
    while (!condition()) {
        check(System.currentTimeMillis() < end) { "timed out" }
        ShadowLooper.idleMainLooper()
        Thread.sleep(10)
    }
}
