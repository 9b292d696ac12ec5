package com.dorleren.testing

import java.util.UUID
import stubs.supabase.SupabaseStandIn

/**
 * The backend of the tests: one stand-in per test JVM on a fresh database, with the app's settings
 * pointed at it. Robolectric loads this class again in its sandbox, so the JVM-wide system
 * properties tell whether it already runs.
 */
object Backend {
    fun ensure(): String = synchronized(System.getProperties()) {
        System.getProperty("parity.supabase.url")?.let { return it }
        val standIn = SupabaseStandIn.start()
        Runtime.getRuntime().addShutdownHook(Thread { standIn.close() })
        System.setProperty("parity.standin.jdbc", standIn.jdbcUrl)
        System.setProperty("parity.supabase.key", standIn.anonKey)
        System.setProperty("parity.supabase.url", standIn.url)
        standIn.url
    }

    val jdbcUrl: String get() = ensure().let { System.getProperty("parity.standin.jdbc") }

    /** A new address for each sign-up. */
    fun email(name: String) = "$name-${UUID.randomUUID().toString().take(8)}@parity.test"
}
