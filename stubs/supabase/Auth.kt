// Stand-in of the Supabase platform for local runs and tests: Auth (GoTrue-like email/password sign-in with opaque tokens).
package stubs.supabase

import io.ktor.server.application.ApplicationCall
import io.ktor.server.request.receiveText
import io.ktor.server.routing.Route
import io.ktor.server.routing.get
import io.ktor.server.routing.post
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject
import java.security.SecureRandom
import java.sql.Connection
import java.sql.SQLException
import java.time.OffsetDateTime
import java.util.Base64

/** A GoTrue error: the client raises it with [msg] as the exception's message (protocol.md §2.6). */
internal class AuthError(val status: Int, val errorCode: String, val msg: String) : Exception(msg) {
    fun body() = buildJsonObject { put("code", status); put("error_code", errorCode); put("msg", msg) }.toString()
}

internal class Auth(private val db: Db, private val anonKey: String, crypto: String) {
    private val crypt = "${quoteIdent(crypto)}.crypt"
    private val genSalt = "${quoteIdent(crypto)}.gen_salt"
    private val random = SecureRandom()

    sealed interface Token
    data class Valid(val uid: String) : Token
    object Expired : Token
    object Unknown : Token

    /** What a bearer token stands for; read on [c] as superuser. */
    fun token(c: Connection, token: String?): Token {
        if (token.isNullOrEmpty()) return Unknown
        return Sql().add("select user_id::text, expires_at > now() from auth.sessions where access_token = ")
            .param(token, "text")
            .query(c) { rs -> if (!rs.next()) Unknown else if (rs.getBoolean(2)) Valid(rs.getString(1)) else Expired }
    }

    /** The caller of a REST or realtime request: anon for the anon key (or no token), the user for a live access token. */
    fun caller(c: Connection, bearer: String?): Caller = when {
        bearer == null || bearer == anonKey -> Caller(null)
        else -> when (val t = token(c, bearer)) {
            is Valid -> Caller(t.uid)
            Expired -> throw ApiError(401, "PGRST301", "JWT expired")
            Unknown -> throw ApiError(401, "PGRST301", "Invalid JWT: the token is not a session of this server")
        }
    }

    private fun newToken(bytes: Int) =
        ByteArray(bytes).also(random::nextBytes).let { Base64.getUrlEncoder().withoutPadding().encodeToString(it) }

    private fun userJson(c: Connection, uid: String): JsonObject =
        Sql().add("select id::text, email, coalesce(raw_user_meta_data, '{}')::text, created_at from auth.users where id = ")
            .param(uid, "uuid")
            .query(c) { rs ->
                if (!rs.next()) throw AuthError(404, "user_not_found", "User not found")
                val created = rs.getObject(4, OffsetDateTime::class.java)?.toInstant()?.toString()
                buildJsonObject {
                    put("id", rs.getString(1)); put("aud", "authenticated"); put("role", "authenticated")
                    // Every user gets email_confirmed_at equal to their creation time, and sign-up
                    // returns a session at once; Supabase Auth does this only when email
                    // confirmation is turned off.
                    put("email", rs.getString(2)); put("email_confirmed_at", created)
                    put("user_metadata", Json.parseToJsonElement(rs.getString(3)))
                    putJsonObject("app_metadata") { put("provider", "email"); putJsonArray("providers") { add(JsonPrimitive("email")) } }
                    put("created_at", created); put("updated_at", created)
                }
            }

    /** A new session for [uid], answered as GoTrue does (kept small: the client stores it in Java Preferences). */
    private fun session(c: Connection, uid: String): String {
        Sql().add("delete from auth.sessions where refresh_token like 'used-%' and expires_at < now()").update(c)
        // Access tokens here are random Base64url strings that are checked only by looking them up
        // in auth.sessions. Supabase Auth issues signed JWTs instead, so a client that decodes the
        // token to read its claims or expiry would fail on these.
        val access = newToken(24)
        val refresh = newToken(18)
        val expiresAt = Sql().add("insert into auth.sessions(access_token, refresh_token, user_id, expires_at) values (")
            .param(access, "text").add(", ").param(refresh, "text").add(", ").param(uid, "uuid")
            .add(", now() + interval '3600 seconds') returning extract(epoch from expires_at)::bigint").single(c)
        return buildJsonObject {
            put("access_token", access); put("token_type", "bearer"); put("expires_in", 3600)
            put("expires_at", expiresAt?.toLong()); put("refresh_token", refresh); put("user", userJson(c, uid))
        }.toString()
    }

    private suspend fun ApplicationCall.body(): JsonObject =
        runCatching { Json.parseToJsonElement(receiveText()) as JsonObject }
            .getOrElse { throw AuthError(400, "bad_json", "Could not parse request body as JSON") }

    private fun JsonObject.text(key: String) = (get(key) as? JsonPrimitive)?.contentOrNull

    fun signUp(body: JsonObject): String {
        val email = body.text("email")?.trim()?.lowercase()
        val password = body.text("password") ?: ""
        val data = body["data"] as? JsonObject ?: JsonObject(emptyMap())
        if (email.isNullOrEmpty() || !email.matches(Regex("[^@\\s]+@[^@\\s]+"))) {
            throw AuthError(400, "validation_failed", "Unable to validate email address: invalid format")
        }
        if (password.length < 6) throw AuthError(422, "weak_password", "Password should be at least 6 characters.")
        return db.tx { c ->
            val exists = Sql().add("select 1 from auth.users where email = ").param(email, "text").query(c) { it.next() }
            if (exists) throw AuthError(422, "user_already_exists", "User already registered")
            val uid = try {
                Sql().add("insert into auth.users(email, encrypted_password, raw_user_meta_data) values (")
                    .param(email, "text").add(", $crypt(").param(password, "text").add(", $genSalt('bf')), ")
                    .param(data.toString(), "jsonb").add(") returning id::text").single(c)!!
            } catch (e: SQLException) {
                if (e.sqlState == "23505") throw AuthError(422, "user_already_exists", "User already registered")
                System.err.println("stand-in auth: sign-up failed: ${e.message}")
                throw AuthError(500, "unexpected_failure", "Database error saving new user")
            }
            session(c, uid)
        }
    }

    fun signIn(body: JsonObject): String {
        val email = body.text("email")?.trim()?.lowercase()
        val password = body.text("password")
        if (email.isNullOrEmpty() || password == null) throw AuthError(400, "validation_failed", "missing email or phone")
        return db.tx { c ->
            val uid = Sql().add("select id::text from auth.users where email = ").param(email, "text")
                .add(" and encrypted_password = $crypt(").param(password, "text").add(", encrypted_password)").single(c)
                ?: throw AuthError(400, "invalid_credentials", "Invalid login credentials")
            session(c, uid)
        }
    }

    fun refresh(body: JsonObject): String {
        val refresh = body.text("refresh_token")
            ?: throw AuthError(400, "validation_failed", "refresh_token required")
        return db.tx { c ->
            // Single use (marked used); the old access token stays valid until it expires, like a JWT would.
            val uid = Sql().add("update auth.sessions set refresh_token = ").param("used-" + newToken(18), "text")
                .add(" where refresh_token = ").param(refresh, "text").add(" returning user_id::text").single(c)
                ?: throw AuthError(400, "refresh_token_not_found", "Invalid Refresh Token: Refresh Token Not Found")
            session(c, uid)
        }
    }

    fun user(bearer: String?): String = db.tx { c ->
        when (val t = token(c, bearer)) {
            is Valid -> userJson(c, t.uid).toString()
            Expired -> throw AuthError(401, "bad_jwt", "invalid JWT: unable to parse or verify signature, token has invalid claims: token is expired")
            Unknown -> if (bearer == anonKey) throw AuthError(401, "bad_jwt", "invalid claim: missing sub claim")
            else throw AuthError(403, "session_not_found", "Session from session_id claim in JWT does not exist")
        }
    }

    fun logout(bearer: String?, scope: String?) {
        db.tx { c ->
            val uid = Sql().add("select user_id::text from auth.sessions where access_token = ").param(bearer ?: "", "text").single(c)
                ?: return@tx
            val sql = Sql().add("delete from auth.sessions where user_id = ").param(uid, "uuid")
            when (scope) {
                "global" -> {}
                "others" -> sql.add(" and access_token <> ").param(bearer, "text")
                else -> sql.add(" and access_token = ").param(bearer, "text")
            }
            sql.update(c)
        }
    }

    fun routes(route: Route) = with(route) {
        post("/auth/v1/signup") { call.answerAuth { signUp(call.body()) } }
        post("/auth/v1/token") {
            call.answerAuth {
                when (val grant = call.request.queryParameters["grant_type"]) {
                    "password" -> signIn(call.body())
                    "refresh_token" -> refresh(call.body())
                    else -> throw AuthError(400, "validation_failed", "unsupported_grant_type: $grant")
                }
            }
        }
        get("/auth/v1/user") { call.answerAuth { user(call.bearer()) } }
        post("/auth/v1/logout") {
            call.answerAuth { logout(call.bearer(), call.request.queryParameters["scope"]); null }
        }
    }
}

internal fun ApplicationCall.bearer(): String? =
    request.headers["Authorization"]?.takeIf { it.startsWith("Bearer ", ignoreCase = true) }?.substring(7)?.trim()
