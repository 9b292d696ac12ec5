/*
 * Implements AuthRepository on top of the shared Supabase client. Email sign-up and sign-in go
 * through Supabase Auth; the profile is then read from the "users" table by the session's user id
 * and mapped to the domain User. The auth session is the state these calls share: signUp, signIn,
 * currentUser and updatePayFrequency all read the current user id from it, so updatePayFrequency
 * only works after a session exists. signUp, signIn and signOut wrap failures in Result and log
 * them, while currentUser returns null instead. Session status changes are turned into
 * SessionSignal values for observers.
 */
package com.dorleren.shared.data.remote.repository

import com.dorleren.shared.data.remote.SupabaseClientProvider
import com.dorleren.shared.data.remote.dto.UserDto
import com.dorleren.shared.data.repository.AuthRepository
import com.dorleren.shared.domain.model.PayFrequency
import com.dorleren.shared.domain.model.SessionSignal
import com.dorleren.shared.domain.model.User
import com.dorleren.shared.util.ParityLog
import io.github.jan.supabase.auth.auth
import io.github.jan.supabase.auth.providers.builtin.Email
import io.github.jan.supabase.auth.status.SessionStatus
import io.github.jan.supabase.postgrest.from
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map
import kotlinx.datetime.Clock
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlin.time.Duration.Companion.seconds

class SupabaseAuthRepository : AuthRepository {

    /**
     * The client is read once at construction, so every call on this instance uses the same auth
     * session.
     */
    private val client = SupabaseClientProvider.client

    override suspend fun signUp(email: String, password: String, displayName: String?): Result<User> = runCatching {
        ParityLog.d("Auth", "signUp start: email=$email displayName=$displayName")
        client.auth.signUpWith(Email) {
            this.email = email
            this.password = password
            data = buildJsonObject {
                put("display_name", displayName)
            }
        }
        // The id comes from the session that signUpWith leaves behind. When the account still
        // needs email confirmation, there is no session, and the check below turns that into a
        // failed Result.
        val userId = client.auth.currentUserOrNull()?.id
        ParityLog.d("Auth", "signUpWith returned; active session uid=$userId")
        if (userId == null) {
            error(
                "Inscription acceptée mais aucune session active. " +
                    "Vérifie email pour confirmer le compte, ou désactive " +
                    "'Confirm email' dans Supabase → Authentication → Providers → Email."
            )
        }
        ParityLog.d("Auth", "fetching public.users row for uid=$userId")
        // Expects a users row with the same id. On an empty list, first() throws
        // NoSuchElementException, which runCatching turns into a failed Result.
        val user = client.from("users").select {
            filter { eq("id", userId) }
        }.decodeList<UserDto>().first().toDomain()
        ParityLog.d("Auth", "signUp success: ${user.email}")
        user
    }.onFailure { ParityLog.e("Auth", "signUp failed", it) }

    override suspend fun signIn(email: String, password: String): Result<User> = runCatching {
        ParityLog.d("Auth", "signIn start: email=$email")
        client.auth.signInWith(Email) {
            this.email = email
            this.password = password
        }
        val userId = client.auth.currentUserOrNull()?.id
        ParityLog.d("Auth", "signInWith returned; active session uid=$userId")
        checkNotNull(userId) { "No user after sign-in" }
        val user = client.from("users").select {
            filter { eq("id", userId) }
        }.decodeList<UserDto>().first().toDomain()
        ParityLog.d("Auth", "signIn success: ${user.email}")
        user
    }.onFailure { ParityLog.e("Auth", "signIn failed", it) }

    override suspend fun signOut(): Result<Unit> = runCatching {
        ParityLog.d("Auth", "signOut")
        client.auth.signOut()
    }.onFailure { ParityLog.e("Auth", "signOut failed", it) }

    override suspend fun currentUser(): User? {
        // Waits for the client to finish initializing, which includes loading any stored session,
        // before the user is read. Any failure in the row lookup, including a missing row, gives
        // null rather than an exception.
        client.auth.awaitInitialization()
        val userId = client.auth.currentUserOrNull()?.id
        ParityLog.d("Auth", "currentUser after init: uid=$userId")
        if (userId == null) return null
        return runCatching {
            client.from("users").select {
                filter { eq("id", userId) }
            }.decodeList<UserDto>().first().toDomain()
        }.getOrNull()
    }

    override suspend fun refreshIfExpiringSoon() {
        val session = client.auth.currentSessionOrNull() ?: return
        val expiresAt = session.expiresAt
        val now = Clock.System.now()
        // Refresh only when token has already expired or expires within 60s.
        if (expiresAt > now + 60.seconds) return
        // For example, a token expiring at now+45s passes the check above (45s is not above 60s)
        // and is refreshed, while one at now+90s returns early. A refresh failure is only logged
        // and is not rethrown.
        runCatching {
            ParityLog.d("Auth", "resume: session near expiry, refreshing")
            client.auth.refreshCurrentSession()
        }.onFailure { ParityLog.e("Auth", "resume refresh failed", it) }
    }

    override suspend fun updatePayFrequency(freq: PayFrequency): Result<Unit> = runCatching {
        // Without a session, the Result fails with "Not authenticated" and no update is sent.
        // Failures here are not logged.
        val userId = client.auth.currentUserOrNull()?.id ?: error("Not authenticated")
        // Stores the enum constant's name as text, so renaming a PayFrequency constant changes the
        // stored value.
        client.from("users").update(
            buildJsonObject { put("pay_frequency", freq.name) }
        ) { filter { eq("id", userId) } }
    }

    /**
     * NotAuthenticated passes isSignOut through, so observers can tell an explicit sign-out apart
     * from a session that ended another way.
     */
    override fun sessionSignals(): Flow<SessionSignal> =
        client.auth.sessionStatus.map { status ->
            when (status) {
                is SessionStatus.Authenticated -> SessionSignal.Authenticated
                is SessionStatus.NotAuthenticated -> SessionSignal.Ended(status.isSignOut)
                is SessionStatus.RefreshFailure -> SessionSignal.TransientFailure
                is SessionStatus.Initializing -> SessionSignal.Initializing
            }
        }
}
