package com.dorleren.shared.data.remote

import io.github.jan.supabase.SupabaseClient
import io.github.jan.supabase.auth.Auth
import io.github.jan.supabase.createSupabaseClient
import io.github.jan.supabase.postgrest.Postgrest
import io.github.jan.supabase.realtime.Realtime

/**
 * The one Supabase client of the app. Its settings are the project's URL and anon key, which the
 * system properties `parity.supabase.url` and `parity.supabase.key` override at run time.
 */
object SupabaseClientProvider {
    const val DEFAULT_URL = "http://localhost:54321"

    val url: String get() = System.getProperty("parity.supabase.url") ?: DEFAULT_URL
    val anonKey: String get() = System.getProperty("parity.supabase.key") ?: ""

    val client: SupabaseClient by lazy {
        createSupabaseClient(url, anonKey) {
            install(Auth)
            install(Postgrest)
            install(Realtime)
        }
    }
}
