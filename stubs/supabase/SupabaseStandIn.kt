// Stand-in of the Supabase platform for local runs and tests: the server (Auth, PostgREST, Realtime) over a fresh local PostgreSQL database.
package stubs.supabase

import io.ktor.http.ContentType
import io.ktor.http.HttpStatusCode
import io.ktor.http.withCharset
import io.ktor.server.application.ApplicationCall
import io.ktor.server.application.ApplicationCallPipeline
import io.ktor.server.application.call
import io.ktor.server.application.install
import io.ktor.server.cio.CIO
import io.ktor.server.engine.EmbeddedServer
import io.ktor.server.engine.embeddedServer
import io.ktor.server.response.respond
import io.ktor.server.response.respondText
import io.ktor.server.routing.route
import io.ktor.server.routing.routing
import io.ktor.server.websocket.WebSockets
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import java.io.Closeable
import java.io.File
import java.security.SecureRandom
import java.sql.SQLException
import java.util.HexFormat
import java.util.concurrent.atomic.AtomicBoolean

/**
 * The Supabase platform stand-in: [start] serves Auth, PostgREST and Realtime on loopback over a fresh
 * database of its own ([jdbcUrl]); [close] stops it and drops that database.
 */
class SupabaseStandIn private constructor(
    val url: String,
    val anonKey: String,
    val jdbcUrl: String,
    private val server: EmbeddedServer<*, *>,
    private val db: Db,
    private val realtime: Realtime,
    private val dropDatabase: () -> Unit,
) : Closeable {
    private val closed = AtomicBoolean(false)

    /** Stops the server and drops its database. */
    override fun close() {
        if (!closed.compareAndSet(false, true)) return
        runCatching { server.stop(100, 2000) }
        runCatching { realtime.close() }
        runCatching { db.close() }
        dropDatabase()
    }

    companion object {
        private fun setting(property: String, env: String, default: String) =
            System.getProperty(property) ?: System.getenv(env) ?: default

        /**
         * Creates a fresh database, loads stubs/supabase/platform.sql then supabase/schema.sql (relative to
         * the project root: system property "parity.standin.root", else user.dir) and serves on 127.0.0.1:[port]
         * (0 = a free port).
         */
        fun start(port: Int = 0): SupabaseStandIn {
            val adminUrl = setting("parity.pg.url", "PARITY_PG_URL", "jdbc:postgresql://127.0.0.1:5432/postgres")
            val pgUser = setting("parity.pg.user", "PARITY_PG_USER", "postgres")
            val pgPassword = setting("parity.pg.password", "PARITY_PG_PASSWORD", "postgres")
            val root = File(System.getProperty("parity.standin.root") ?: System.getProperty("user.dir"))
            val scripts = listOf(File(root, "stubs/supabase/platform.sql"), File(root, "supabase/schema.sql"))
            scripts.firstOrNull { !it.isFile }?.let { error("Supabase stand-in: missing ${it.path}") }

            val random = SecureRandom()
            fun hex(bytes: Int) = HexFormat.of().formatHex(ByteArray(bytes).also(random::nextBytes))
            val dbName = "parity_standin_${hex(8)}"
            val match = Regex("^(jdbc:postgresql://[^/?]*)(/[^?]*)?(\\?.*)?$").find(adminUrl)
                ?: error("Supabase stand-in: not a PostgreSQL JDBC URL: $adminUrl")
            val jdbcUrl = match.groupValues[1] + "/" + dbName + match.groupValues[3]
            fun admin(sql: String) = pgConnect(adminUrl, pgUser, pgPassword).use { c ->
                c.createStatement().use { it.execute(sql) }
            }
            admin("create database ${quoteIdent(dbName)}")
            val drop = { runCatching { admin("drop database if exists ${quoteIdent(dbName)} with (force)") }; Unit }

            try {
                val db = Db(jdbcUrl, pgUser, pgPassword)
                val crypto = db.connect().use { c ->
                    for (script in scripts) {
                        try {
                            c.createStatement().use { it.execute(script.readText()) }
                        } catch (e: SQLException) {
                            throw IllegalStateException("Supabase stand-in: loading ${script.path} failed: ${e.message}", e)
                        }
                    }
                    val find = "select n.nspname from pg_extension e join pg_namespace n on n.oid = e.extnamespace where e.extname = 'pgcrypto'"
                    fun schema() = c.createStatement().use { st -> st.executeQuery(find).use { if (it.next()) it.getString(1) else null } }
                    schema() ?: run {
                        c.createStatement().use { it.execute("create extension if not exists pgcrypto") }
                        schema()!!
                    }
                }
                val anonKey = setting("parity.standin.anonKey", "PARITY_STANDIN_ANON_KEY", "standin-anon-${hex(16)}")
                val auth = Auth(db, anonKey, crypto)
                val rest = Rest(db, auth)
                val realtime = Realtime(db, auth, anonKey)
                // The server listens only on the loopback address over plain HTTP, while a hosted
                // Supabase project is reached over HTTPS at its own domain.
                val server = embeddedServer(CIO, host = "127.0.0.1", port = port) {
                    install(WebSockets)
                    intercept(ApplicationCallPipeline.Plugins) {
                        val key = call.request.headers["apikey"] ?: call.request.queryParameters["apikey"]
                        // Only the anon key gets through here, whether sent as the apikey header
                        // or the apikey query parameter; hosted Supabase also accepts its
                        // service_role key, which bypasses row-level security, but this check
                        // answers 401 to any other key.
                        if (key != anonKey) {
                            call.respondText(
                                """{"message":"Invalid API key","hint":"Use the stand-in's anon key."}""",
                                json, HttpStatusCode.Unauthorized,
                            )
                            finish()
                        }
                    }
                    routing {
                        auth.routes(this)
                        rest.routes(this)
                        realtime.routes(this)
                        route("{...}") {
                            handle {
                                call.respondText("""{"message":"no Route matched with those values"}""", json, HttpStatusCode.NotFound)
                            }
                        }
                    }
                }.start(wait = false)
                val actualPort = runBlocking { server.engine.resolvedConnectors().first().port }
                return SupabaseStandIn("http://127.0.0.1:$actualPort", anonKey, jdbcUrl, server, db, realtime, drop)
            } catch (e: Throwable) {
                drop()
                throw e
            }
        }
    }
}

private val json = ContentType.Application.Json.withCharset(Charsets.UTF_8)

private suspend fun ApplicationCall.send(status: Int, body: String?) {
    if (body == null) respond(HttpStatusCode.fromValue(status)) else respondText(body, json, HttpStatusCode.fromValue(status))
}

/** Runs a REST handler off the event loop and answers its reply, or its error as PostgREST does. */
internal suspend fun ApplicationCall.answerRest(block: suspend () -> RestReply) {
    val reply = try {
        withContext(Dispatchers.IO) { block() }
    } catch (e: ApiError) {
        RestReply(e.status, e.body())
    } catch (e: Exception) {
        System.err.println("stand-in rest: ${e.stackTraceToString()}")
        RestReply(500, ApiError(500, "XX000", e.message ?: e.toString()).body())
    }
    send(reply.status, reply.body)
}

/** Runs an Auth handler off the event loop: its JSON with 200, 204 for null, or its error as GoTrue does. */
internal suspend fun ApplicationCall.answerAuth(block: suspend () -> String?) {
    try {
        val body = withContext(Dispatchers.IO) { block() }
        send(if (body == null) 204 else 200, body)
    } catch (e: AuthError) {
        send(e.status, e.body())
    } catch (e: Exception) {
        System.err.println("stand-in auth: ${e.stackTraceToString()}")
        send(500, AuthError(500, "unexpected_failure", e.message ?: e.toString()).body())
    }
}

/** Starts the stand-in on port `parity.standin.port` / PARITY_STANDIN_PORT (default 54321) until the process is killed. */
fun main() {
    val port = (System.getProperty("parity.standin.port") ?: System.getenv("PARITY_STANDIN_PORT"))?.toInt() ?: 54321
    val standIn = SupabaseStandIn.start(port)
    Runtime.getRuntime().addShutdownHook(Thread { standIn.close() })
    println("Supabase stand-in: ${standIn.url}")
    println("anon key: ${standIn.anonKey}")
    println("database: ${standIn.jdbcUrl}")
    Thread.currentThread().join()
}
