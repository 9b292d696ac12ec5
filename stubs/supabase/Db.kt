// Stand-in of the Supabase platform for local runs and tests: PostgreSQL access (pooled JDBC, per-request transactions as a role, catalog look-ups, errors).
package stubs.supabase

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import org.postgresql.util.PSQLException
import java.sql.Connection
import java.sql.SQLException
import java.util.Properties
import java.util.concurrent.ConcurrentLinkedQueue

/** An error answered to the client: [status] plus PostgREST's {code, message, details, hint}. */
internal class ApiError(
    val status: Int, val code: String, message: String,
    val details: String? = null, val hint: String? = null,
) : Exception(message) {
    fun body(): String = buildJsonObject {
        put("code", code); put("details", details); put("hint", hint); put("message", message)
    }.toString()
}

/** Who a request runs as: `uid == null` is the anon role. */
internal data class Caller(val uid: String?) {
    val role get() = if (uid == null) "anon" else "authenticated"
}

internal class Column(val name: String, val type: String, val udt: String)

internal class Table(val oid: Long, val schema: String, val name: String, val columns: Map<String, Column>, val pk: List<String>) {
    fun column(name: String): Column =
        columns[name] ?: throw ApiError(400, "42703", "column ${this.name}.$name does not exist")
}

/** SQL text with its parameters, appended in order; every value is bound as text and cast. */
internal class Sql {
    val text = StringBuilder()
    val params = mutableListOf<String?>()
    fun add(s: String) = apply { text.append(s) }
    fun param(value: String?, type: String) = apply { text.append("?::").append(type); params.add(value) }

    fun <T> query(c: Connection, read: (java.sql.ResultSet) -> T): T =
        c.prepareStatement(text.toString()).use { st ->
            params.forEachIndexed { i, v -> st.setString(i + 1, v) }
            st.executeQuery().use(read)
        }

    fun update(c: Connection): Int = c.prepareStatement(text.toString()).use { st ->
        params.forEachIndexed { i, v -> st.setString(i + 1, v) }
        st.executeUpdate()
    }

    /** First column of the first row as text (null if no row or SQL NULL). */
    fun single(c: Connection): String? = query(c) { rs -> if (rs.next()) rs.getString(1) else null }
}

internal fun quoteIdent(name: String) = "\"" + name.replace("\"", "\"\"") + "\""
internal fun quoteLiteral(s: String) = "'" + s.replace("'", "''") + "'"

/** A JSON value as the text PostgreSQL parses after a cast: strings raw, numbers/booleans literal, objects/arrays as JSON. */
internal fun JsonElement.asParam(): String? = when (this) {
    is JsonNull -> null
    is JsonPrimitive -> content
    else -> toString()
}

/** Opens a connection through the driver itself (DriverManager can miss it under another class loader, e.g. Robolectric's). */
internal fun pgConnect(url: String, user: String, password: String): Connection =
    org.postgresql.Driver().connect(url, Properties().apply { setProperty("user", user); setProperty("password", password) })
        ?: error("not a PostgreSQL JDBC URL: $url")

internal class Db(val jdbcUrl: String, private val user: String, private val password: String) : AutoCloseable {
    private val idle = ConcurrentLinkedQueue<Connection>()

    fun connect(): Connection = pgConnect(jdbcUrl, user, password).also { c ->
        c.createStatement().use { it.execute("set time zone 'UTC'") }
    }

    /** Runs [block] in one transaction on a pooled superuser connection. */
    fun <T> tx(block: (Connection) -> T): T {
        val c = idle.poll() ?: connect()
        var done = false
        try {
            c.autoCommit = false
            val result = block(c)
            c.commit()
            done = true
            return result
        } finally {
            if (!done) done = runCatching { c.rollback() }.isSuccess
            if (done && idle.size < 8) idle.add(c) else runCatching { c.close() }
        }
    }

    /** Makes the rest of the transaction run as [caller]: its role, and its claims for auth.uid() and row-level security. */
    fun become(c: Connection, caller: Caller) {
        c.createStatement().use {
            it.execute("set local role " + caller.role) // one of two fixed names
            it.execute("set local statement_timeout = '8s'")
        }
        val claims = buildJsonObject {
            put("sub", caller.uid ?: ""); put("role", caller.role); put("aud", caller.role)
        }.toString()
        Sql().add("select set_config('request.jwt.claim.sub', ").param(caller.uid ?: "", "text")
            .add(", true), set_config('request.jwt.claim.role', ").param(caller.role, "text")
            .add(", true), set_config('request.jwt.claims', ").param(claims, "text").add(", true)")
            .query(c) { it.next() }
    }

    /** A table or view (of the public schema unless told), from the catalog; null if there is none. */
    fun table(c: Connection, name: String, schema: String = "public"): Table? {
        var oid = 0L
        val cols = LinkedHashMap<String, Column>()
        Sql().add(
            "select t.oid, a.attname, format_type(a.atttypid, null), ty.typname from pg_class t " +
                "join pg_namespace n on n.oid = t.relnamespace " +
                "join pg_attribute a on a.attrelid = t.oid and a.attnum > 0 and not a.attisdropped " +
                "join pg_type ty on ty.oid = a.atttypid " +
                "where t.relkind in ('r','p','v','m','f') and n.nspname = "
        ).param(schema, "text").add(" and t.relname = ").param(name, "text").add(" order by a.attnum")
            .query(c) { rs ->
                while (rs.next()) {
                    oid = rs.getLong(1)
                    cols[rs.getString(2)] = Column(rs.getString(2), rs.getString(3), rs.getString(4))
                }
            }
        if (cols.isEmpty()) return null
        val pk = mutableListOf<String>()
        Sql().add(
            "select a.attname from pg_index i join pg_attribute a on a.attrelid = i.indrelid and a.attnum = any(i.indkey) " +
                "where i.indisprimary and i.indrelid = "
        ).param(oid.toString(), "oid").add(" order by array_position(i.indkey::int2[], a.attnum)")
            .query(c) { rs -> while (rs.next()) pk.add(rs.getString(1)) }
        return Table(oid, schema, name, cols, pk)
    }

    override fun close() {
        while (true) (idle.poll() ?: break).let { runCatching { it.close() } }
    }
}

/** PostgreSQL's error as PostgREST answers it (status by SQLSTATE, as docs.postgrest.org "Errors" lists). */
internal fun SQLException.toApiError(caller: Caller): ApiError {
    val state = sqlState ?: "XX000"
    val server = (this as? PSQLException)?.serverErrorMessage
    val status = when {
        state == "23505" || state == "23503" -> 409
        state == "42501" -> if (caller.uid == null) 401 else 403
        state == "42P01" || state == "42883" -> 404
        state == "P0001" -> 400
        state.matches(Regex("PT\\d\\d\\d")) -> state.substring(2).toInt()
        state.startsWith("08") || state.startsWith("53") || state.startsWith("57") || state.startsWith("XX") -> 500
        else -> 400
    }
    return ApiError(status, state, server?.message ?: message ?: "database error", server?.detail, server?.hint)
}
