// Stand-in of the Supabase platform for local runs and tests: PostgREST (tables and RPC) as parameterised SQL run as the caller, under row-level security.
package stubs.supabase

import io.ktor.server.application.ApplicationCall
import io.ktor.server.request.receiveText
import io.ktor.server.routing.Route
import io.ktor.server.routing.delete
import io.ktor.server.routing.get
import io.ktor.server.routing.patch
import io.ktor.server.routing.post
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import java.sql.Connection
import java.sql.SQLException

/** One entry of `select=`: a column, `*`, or an embedded resource `[alias:]table[!hint](...)`. */
private sealed interface Item
private object Star : Item
private class Col(val name: String, val alias: String) : Item
private class Embed(val alias: String, val target: String, val hint: String?, val items: List<Item>) : Item

/** Splits on commas outside parentheses and double quotes. */
private fun splitTop(s: String): List<String> {
    val out = mutableListOf<String>()
    var depth = 0
    var quoted = false
    val cur = StringBuilder()
    for (ch in s) {
        when {
            ch == '"' -> { quoted = !quoted; cur.append(ch) }
            quoted -> cur.append(ch)
            ch == '(' -> { depth++; cur.append(ch) }
            ch == ')' -> { depth--; cur.append(ch) }
            ch == ',' && depth == 0 -> { out.add(cur.toString()); cur.clear() }
            else -> cur.append(ch)
        }
    }
    out.add(cur.toString())
    return out.map { it.trim() }.filter { it.isNotEmpty() }
}

private fun parseSelect(s: String): List<Item> = splitTop(s.filterNot { it.isWhitespace() }).map { part ->
    val open = part.indexOf('(')
    val head = if (open >= 0) part.substring(0, open) else part
    val alias = head.substringBefore(':', "").takeIf { head.contains(':') }
    val name = head.substringAfter(':')
    when {
        open >= 0 -> {
            if (!part.endsWith(")")) throw ApiError(400, "PGRST100", "\"failed to parse select parameter ($s)\"")
            val target = name.substringBefore('!')
            // The inner and left modifiers are dropped, so every embed acts as a left join. Unlike
            // PostgREST, !inner does not remove parent rows that have no match.
            val hint = name.substringAfter('!', "").takeIf { it.isNotEmpty() && it != "inner" && it != "left" }
            Embed(alias ?: target, target, hint, parseSelect(part.substring(open + 1, part.length - 1)))
        }
        name == "*" -> Star
        else -> Col(name, alias ?: name)
    }
}

/** A foreign key between two tables, as seen from the embedding side. */
private class Relation(val manyToOne: Boolean, val name: String, val cols: List<String>, val refCols: List<String>)

private class RestQuery(val db: Db, val c: Connection) {
    private var aliases = 0

    fun tableNamed(name: String) =
        db.table(c, name) ?: throw ApiError(404, "PGRST205", "Could not find the table 'public.$name' in the schema cache")

    private fun relation(base: Table, target: Table, hint: String?): Relation {
        val found = mutableListOf<Relation>()
        Sql().add("select c.conname, c.conrelid = ").param(base.oid.toString(), "oid").add(
            ", array(select a.attname::text from unnest(c.conkey) with ordinality k(n, i) " +
                "join pg_attribute a on a.attrelid = c.conrelid and a.attnum = k.n order by k.i), " +
                "array(select a.attname::text from unnest(c.confkey) with ordinality k(n, i) " +
                "join pg_attribute a on a.attrelid = c.confrelid and a.attnum = k.n order by k.i) " +
                "from pg_constraint c where c.contype = 'f' and ((c.conrelid = "
        ).param(base.oid.toString(), "oid").add(" and c.confrelid = ").param(target.oid.toString(), "oid")
            .add(") or (c.conrelid = ").param(target.oid.toString(), "oid").add(" and c.confrelid = ")
            .param(base.oid.toString(), "oid").add("))")
            .query(c) { rs ->
                while (rs.next()) {
                    @Suppress("UNCHECKED_CAST")
                    found += Relation(
                        rs.getBoolean(2), rs.getString(1),
                        (rs.getArray(3).array as Array<String>).toList(), (rs.getArray(4).array as Array<String>).toList(),
                    )
                }
            }
        val matching = found.filter { hint == null || it.name == hint || it.cols == listOf(hint) }
        return matching.singleOrNull() ?: if (matching.isEmpty()) {
            throw ApiError(400, "PGRST200", "Could not find a relationship between '${base.name}' and '${target.name}' in the schema cache")
        } else {
            throw ApiError(300, "PGRST201", "Could not embed because more than one relationship was found for '${base.name}' and '${target.name}'")
        }
    }

    /** The select list for [items] over the row alias [alias] of [table]. */
    fun selectList(table: Table, alias: String, items: List<Item>, sql: Sql) {
        items.forEachIndexed { i, item ->
            if (i > 0) sql.add(", ")
            when (item) {
                Star -> sql.add("$alias.*")
                is Col -> sql.add("$alias.${quoteIdent(table.column(item.name).name)} as ${quoteIdent(item.alias)}")
                is Embed -> {
                    val target = tableNamed(item.target)
                    val rel = relation(table, target, item.hint)
                    val inner = "_t${++aliases}"
                    val row = "_e$aliases"
                    sql.add(if (rel.manyToOne) "(select row_to_json($row) from (select " else "(select coalesce(json_agg($row), '[]'::json) from (select ")
                    selectList(target, inner, item.items, sql)
                    sql.add(" from public.${quoteIdent(target.name)} $inner where ")
                    // many-to-one: base.cols -> target.refCols; one-to-many: target.cols -> base.refCols
                    val pairs = if (rel.manyToOne) rel.refCols.zip(rel.cols) else rel.cols.zip(rel.refCols)
                    sql.add(pairs.joinToString(" and ") { (t, b) -> "$inner.${quoteIdent(t)} = $alias.${quoteIdent(b)}" })
                    sql.add(") $row) as ${quoteIdent(item.alias)}")
                }
            }
        }
    }

    /** `select coalesce(json_agg(..))` over rows from [from] (aliased _t0), shaped by `select=`. */
    fun jsonRows(table: Table, select: String?, sql: Sql, from: String, tail: (Sql) -> Unit = {}) {
        sql.add("select coalesce(json_agg(_r), '[]'::json)::text from (select ")
        selectList(table, "_t0", parseSelect(select ?: "*"), sql)
        sql.add(" from $from _t0")
        tail(sql)
        sql.add(") _r")
    }
}

private val reserved = setOf("select", "order", "limit", "offset", "columns", "on_conflict")

/** Appends ` where ...` for the filter parameters (`col=op.value`, values bound as the column's type). */
internal fun where(table: Table, alias: String, filters: List<Pair<String, String>>, sql: Sql) {
    filters.forEachIndexed { i, (key, raw) ->
        if (key == "or" || key == "and" || key == "not") throw ApiError(400, "PGRST100", "\"$key\" filters are not supported by the stand-in")
        sql.add(if (i == 0) " where " else " and ")
        val col = table.column(key)
        val ref = "$alias.${quoteIdent(col.name)}"
        val negated = raw.startsWith("not.")
        val value = raw.removePrefix("not.")
        if (!value.contains('.')) throw ApiError(400, "PGRST100", "\"failed to parse filter ($raw)\"")
        val op = value.substringBefore('.')
        val arg = value.substringAfter('.')
        if (negated) sql.add("not (")
        // Only these operators are known. PostgREST's others, such as fts, cs, cd, ov and match,
        // give 400 here instead of filtering.
        when (op) {
            "eq", "neq", "gt", "gte", "lt", "lte" -> {
                val sym = mapOf("eq" to "=", "neq" to "<>", "gt" to ">", "gte" to ">=", "lt" to "<", "lte" to "<=")[op]
                sql.add("$ref $sym ").param(arg, col.type)
            }
            "like", "ilike" -> sql.add("$ref::text $op ").param(arg.replace('*', '%'), "text")
            "is" -> when (arg.lowercase()) {
                "null" -> sql.add("$ref is null")
                "true" -> sql.add("$ref is true")
                "false" -> sql.add("$ref is false")
                "unknown" -> sql.add("$ref is unknown")
                else -> throw ApiError(400, "PGRST100", "\"failed to parse filter ($raw)\"")
            }
            "in" -> {
                if (!arg.startsWith("(") || !arg.endsWith(")")) throw ApiError(400, "PGRST100", "\"failed to parse filter ($raw)\"")
                val values = splitTop(arg.substring(1, arg.length - 1)).map { it.removeSurrounding("\"") }
                if (values.isEmpty()) sql.add("false")
                else {
                    sql.add("$ref in (")
                    values.forEachIndexed { j, v -> if (j > 0) sql.add(", "); sql.param(v, col.type) }
                    sql.add(")")
                }
            }
            else -> throw ApiError(400, "PGRST100", "\"failed to parse filter ($raw)\"")
        }
        if (negated) sql.add(")")
    }
}

private fun orderBy(table: Table, order: String?, sql: Sql) {
    if (order.isNullOrEmpty()) return
    sql.add(" order by ")
    sql.add(splitTop(order).joinToString(", ") { term ->
        val parts = term.split('.')
        val dir = parts.drop(1).firstOrNull { it == "asc" || it == "desc" } ?: "asc"
        val nulls = when {
            parts.contains("nullsfirst") -> " nulls first"
            parts.contains("nullslast") -> " nulls last"
            else -> ""
        }
        "_t0.${quoteIdent(table.column(parts[0]).name)} $dir$nulls"
    })
}

/** What one REST request carries, already read from the HTTP call. */
internal class RestRequest(
    val name: String,
    val params: List<Pair<String, String>>,
    val prefer: Set<String>,
    val body: String,
) {
    fun param(key: String) = params.firstOrNull { it.first == key }?.second
    val filters get() = params.filter { it.first !in reserved }
    val representation get() = "return=representation" in prefer
}

/** The answer: status and JSON text (null = no body). */
internal class RestReply(val status: Int, val body: String?)

internal class Rest(private val db: Db, private val auth: Auth) {

    /** Runs [block] in one transaction as the bearer's role and user, so row-level security applies. */
    private fun <T> asCaller(bearer: String?, block: (RestQuery) -> T): T {
        var caller = Caller(null)
        try {
            return db.tx { c ->
                caller = auth.caller(c, bearer)
                db.become(c, caller)
                block(RestQuery(db, c))
            }
        } catch (e: SQLException) {
            throw e.toApiError(caller)
        }
    }

    private fun json(text: String): JsonElement = runCatching { Json.parseToJsonElement(text) }
        .getOrElse { throw ApiError(400, "PGRST102", "Empty or invalid json") }

    fun select(bearer: String?, r: RestRequest): RestReply = asCaller(bearer) { q ->
        val table = q.tableNamed(r.name)
        val sql = Sql()
        q.jsonRows(table, r.param("select"), sql, "public.${quoteIdent(table.name)}") { s ->
            where(table, "_t0", r.filters, s)
            orderBy(table, r.param("order"), s)
            // Only the limit and offset parameters page the result. A Range header and Prefer
            // count are ignored, and RestReply carries no headers, so no Content-Range is sent as
            // PostgREST does.
            r.param("limit")?.let { s.add(" limit ").param(it, "bigint") }
            r.param("offset")?.let { s.add(" offset ").param(it, "bigint") }
        }
        RestReply(200, sql.single(q.c))
    }

    fun insert(bearer: String?, r: RestRequest): RestReply = asCaller(bearer) { q ->
        val table = q.tableNamed(r.name)
        val rows = when (val body = json(r.body)) {
            is JsonArray -> body.map { it as? JsonObject ?: throw ApiError(400, "PGRST102", "All object keys must match") }
            is JsonObject -> listOf(body)
            else -> throw ApiError(400, "PGRST102", "Empty or invalid json")
        }
        if (rows.isEmpty()) return@asCaller RestReply(201, if (r.representation) "[]" else null)
        val names = r.param("columns")?.split(',')?.map { it.trim().removeSurrounding("\"") }
            ?: rows.flatMap { it.keys }.distinct()
        val cols = names.map { table.column(it) }
        val missingDefault = "missing=default" in r.prefer
        val sql = Sql()
        if (r.representation) sql.add("with _w as (")
        sql.add("insert into public.${quoteIdent(table.name)} ")
        if (cols.isEmpty()) {
            if (rows.size > 1) throw ApiError(400, "PGRST102", "rows without columns")
            sql.add("default values")
        } else {
            sql.add(cols.joinToString(", ", "(", ") values ") { quoteIdent(it.name) })
            rows.forEachIndexed { i, row ->
                sql.add(if (i == 0) "(" else ", (")
                cols.forEachIndexed { j, col ->
                    if (j > 0) sql.add(", ")
                    val v = row[col.name]
                    if (v == null && missingDefault) sql.add("default") else sql.param(v?.asParam(), col.type)
                }
                sql.add(")")
            }
        }
        val resolution = r.prefer.firstOrNull { it.startsWith("resolution=") }?.substringAfter('=')
        if (resolution != null) {
            val target = r.param("on_conflict")?.split(',')?.map { table.column(it.trim()).name } ?: table.pk
            if (target.isEmpty()) throw ApiError(400, "PGRST100", "table ${table.name} has no primary key for an upsert")
            sql.add(" on conflict (${target.joinToString(", ") { quoteIdent(it) }}) ")
            val set = cols.filter { it.name !in target }
            if (resolution == "ignore-duplicates" || set.isEmpty()) sql.add("do nothing")
            else sql.add("do update set " + set.joinToString(", ") { "${quoteIdent(it.name)} = excluded.${quoteIdent(it.name)}" })
        }
        if (!r.representation) {
            sql.update(q.c)
            return@asCaller RestReply(201, null)
        }
        sql.add(" returning *) ")
        q.jsonRows(table, r.param("select"), sql, "_w")
        RestReply(201, sql.single(q.c))
    }

    fun update(bearer: String?, r: RestRequest): RestReply = asCaller(bearer) { q ->
        val table = q.tableNamed(r.name)
        val body = json(r.body) as? JsonObject ?: throw ApiError(400, "PGRST102", "Empty or invalid json")
        if (r.filters.isEmpty()) throw ApiError(400, "21000", "UPDATE requires a WHERE clause")
        if (body.isEmpty()) return@asCaller if (r.representation) RestReply(200, "[]") else RestReply(204, null)
        val sql = Sql()
        if (r.representation) sql.add("with _w as (")
        sql.add("update public.${quoteIdent(table.name)} as _t0 set ")
        body.entries.forEachIndexed { i, (k, v) ->
            val col = table.column(k)
            if (i > 0) sql.add(", ")
            sql.add("${quoteIdent(col.name)} = ").param(v.asParam(), col.type)
        }
        where(table, "_t0", r.filters, sql)
        finishWrite(q, table, r, sql)
    }

    fun delete(bearer: String?, r: RestRequest): RestReply = asCaller(bearer) { q ->
        val table = q.tableNamed(r.name)
        if (r.filters.isEmpty()) throw ApiError(400, "21000", "DELETE requires a WHERE clause")
        val sql = Sql()
        if (r.representation) sql.add("with _w as (")
        sql.add("delete from public.${quoteIdent(table.name)} as _t0")
        where(table, "_t0", r.filters, sql)
        finishWrite(q, table, r, sql)
    }

    private fun finishWrite(q: RestQuery, table: Table, r: RestRequest, sql: Sql): RestReply {
        if (!r.representation) {
            sql.update(q.c)
            return RestReply(204, null)
        }
        sql.add(" returning _t0.*) ")
        q.jsonRows(table, r.param("select"), sql, "_w")
        return RestReply(200, sql.single(q.c))
    }

    /** POST /rest/v1/rpc/<fn>: calls public.<fn> with named arguments, typed from pg_proc. */
    fun rpc(bearer: String?, r: RestRequest): RestReply = asCaller(bearer) { q ->
        val args = if (r.body.isBlank()) JsonObject(emptyMap())
        else json(r.body) as? JsonObject ?: throw ApiError(400, "PGRST102", "Empty or invalid json")
        // PostgREST's single unnamed json or jsonb argument (Prefer params=single-object) is not
        // recognised here. The body keys must match the function's input argument names.
        val fn = findFunction(q.c, r.name, args.keys)
        val call = Sql().add("public.${quoteIdent(r.name)}(")
        args.entries.forEachIndexed { i, (k, v) ->
            if (i > 0) call.add(", ")
            call.add("${quoteIdent(k)} => ").param(v.asParam(), fn.args.getValue(k))
        }
        call.add(")")
        val sql = Sql()
        fun wrap(before: String, after: String) { sql.add(before).add(call.text.toString()).add(after); sql.params += call.params }
        when {
            fn.void -> wrap("select ", "")
            fn.set && fn.rows -> wrap("select coalesce(json_agg(_r), '[]'::json)::text from ", " _r")
            fn.set -> wrap("select coalesce(json_agg(_r.v), '[]'::json)::text from ", " as _r(v)")
            fn.rows -> wrap("select row_to_json(_r)::text from ", " _r")
            else -> wrap("select to_json(", ")::text")
        }
        if (fn.void) { sql.query(q.c) { it.next() }; RestReply(204, null) }
        else RestReply(200, sql.single(q.c) ?: "null")
    }

    private class Fn(val args: Map<String, String>, val set: Boolean, val rows: Boolean, val void: Boolean)

    private fun findFunction(c: Connection, name: String, given: Set<String>): Fn {
        val candidates = mutableListOf<Fn>()
        Sql().add(
            "select p.proretset, t.typtype = 'c' or p.prorettype = 'record'::regtype, p.prorettype = 'void'::regtype, " +
                "p.pronargs, p.pronargdefaults, coalesce(p.proargnames, '{}'), coalesce(p.proargmodes::text[], '{}'), " +
                "coalesce(p.proallargtypes, p.proargtypes::oid[])::regtype[]::text[] " +
                "from pg_proc p join pg_namespace n on n.oid = p.pronamespace join pg_type t on t.oid = p.prorettype " +
                "where n.nspname = 'public' and p.proname = "
        ).param(name, "text").query(c) { rs ->
            while (rs.next()) {
                @Suppress("UNCHECKED_CAST") val names = rs.getArray(6).array as Array<String>
                @Suppress("UNCHECKED_CAST") val modes = rs.getArray(7).array as Array<String>
                @Suppress("UNCHECKED_CAST") val types = rs.getArray(8).array as Array<String>
                // input arguments, in order: all when there are no modes, else modes i (in), b (inout), v (variadic)
                val inputs = types.indices.filter { modes.isEmpty() || modes[it] in setOf("i", "b", "v") }
                    .map { (names.getOrNull(it) ?: "") to types[it] }
                val required = inputs.take(rs.getInt(4) - rs.getInt(5)).map { it.first }.toSet()
                val args = inputs.toMap()
                if (given.all { it in args } && required.all { it in given }) {
                    candidates += Fn(args, rs.getBoolean(1), rs.getBoolean(2), rs.getBoolean(3))
                }
            }
        }
        return candidates.singleOrNull() ?: if (candidates.isEmpty()) {
            throw ApiError(404, "PGRST202", "Could not find the function public.$name(${given.sorted().joinToString(", ")}) in the schema cache")
        } else {
            throw ApiError(300, "PGRST203", "Could not choose the best candidate function between overloads of public.$name")
        }
    }

    fun routes(route: Route) = with(route) {
        // Only POST reaches functions, and only GET, POST, PATCH and DELETE reach tables.
        // PostgREST also calls stable functions by GET and upserts a single row by PUT.
        post("/rest/v1/rpc/{fn}") { call.answerRest { rpc(call.bearer(), call.restRequest("fn")) } }
        get("/rest/v1/{table}") { call.answerRest { select(call.bearer(), call.restRequest("table")) } }
        post("/rest/v1/{table}") { call.answerRest { insert(call.bearer(), call.restRequest("table")) } }
        patch("/rest/v1/{table}") { call.answerRest { update(call.bearer(), call.restRequest("table")) } }
        delete("/rest/v1/{table}") { call.answerRest { delete(call.bearer(), call.restRequest("table")) } }
    }
}

private suspend fun ApplicationCall.restRequest(nameParam: String): RestRequest {
    val profile = request.headers["Accept-Profile"] ?: request.headers["Content-Profile"]
    // Only the public schema is served, whereas PostgREST accepts whichever schemas it is
    // configured to expose.
    if (profile != null && profile != "public") {
        throw ApiError(406, "PGRST106", "The schema must be one of the following: public")
    }
    val params = request.queryParameters.entries().flatMap { (k, vs) -> vs.map { k to it } }
        .filter { it.first != "apikey" }
    val prefer = request.headers.getAll("Prefer").orEmpty().flatMap { it.split(',') }.map { it.trim() }
        .filter { it.isNotEmpty() }.toSet()
    return RestRequest(parameters[nameParam]!!, params, prefer, receiveText())
}
