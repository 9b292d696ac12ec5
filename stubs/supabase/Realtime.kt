// Stand-in of the Supabase platform for local runs and tests: Realtime (Phoenix channels vsn 1.0.0, postgres_changes for published tables).
package stubs.supabase

import io.ktor.server.routing.Route
import io.ktor.server.websocket.webSocket
import io.ktor.websocket.Frame
import io.ktor.websocket.readText
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.launch
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import org.postgresql.PGConnection
import java.sql.Connection
import java.time.Instant
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLong
import kotlin.concurrent.thread

/**
 * Changes reach the stand-in the way Supabase's own realtime sees them: every table of the
 * `supabase_realtime` publication gets an AFTER ROW trigger that sends (op, table, primary key)
 * with pg_notify, delivered at commit. For each subscriber the row is then read back by primary key
 * as that subscriber (role and claims), so row-level security decides who receives it. DELETE
 * carries only the old primary key and goes to unfiltered subscriptions, as in Supabase.
 */
internal class Realtime(private val db: Db, private val auth: Auth, private val anonKey: String) : AutoCloseable {
    private class Sub(val id: Long, val schema: String, val table: String?, val event: String, val filter: String?)
    private class Chan(val topic: String, @Volatile var token: String?, val subs: List<Sub>)
    private class Socket(val out: Channel<String>) { val chans = ConcurrentHashMap<String, Chan>() }

    private val sockets: MutableSet<Socket> = ConcurrentHashMap.newKeySet()
    private val ids = AtomicLong(System.nanoTime() % 1_000_000_000L)
    @Volatile private var running = true
    private val listener: Thread

    init {
        // Triggers are placed only on tables that are in the supabase_realtime publication when
        // this instance is built. Tables added to the publication later send nothing until a new
        // instance is made. Supabase Realtime, by contrast, follows changes to the publication
        // while it runs.
        db.tx { c -> installTriggers(c) }
        val conn = db.connect()
        conn.createStatement().use { it.execute("listen standin_changes") }
        listener = thread(isDaemon = true, name = "supabase-standin-realtime") {
            conn.use {
                while (running) {
                    val notes = runCatching { conn.unwrap(PGConnection::class.java).getNotifications(250) }
                        .getOrElse { if (running) System.err.println("stand-in realtime: listener stopped: $it"); return@thread }
                    notes?.forEach { n -> runCatching { dispatch(n.parameter) }.onFailure { System.err.println("stand-in realtime: $it") } }
                }
            }
        }
    }

    private fun installTriggers(c: Connection) {
        c.createStatement().use { st ->
            st.execute("create schema if not exists _standin")
            st.execute("grant usage on schema _standin to public")
            st.execute(
                """
                create or replace function _standin.notify_change() returns trigger language plpgsql as $$
                declare
                  n jsonb := case when TG_OP <> 'DELETE' then to_jsonb(NEW) end;
                  o jsonb := case when TG_OP <> 'INSERT' then to_jsonb(OLD) end;
                  np jsonb := '{}'; op jsonb := '{}'; k text;
                begin
                  foreach k in array TG_ARGV loop
                    if n is not null then np := np || jsonb_build_object(k, n -> k); end if;
                    if o is not null then op := op || jsonb_build_object(k, o -> k); end if;
                  end loop;
                  perform pg_notify('standin_changes', jsonb_build_object('type', TG_OP, 'schema', TG_TABLE_SCHEMA,
                    'table', TG_TABLE_NAME, 'new', np, 'old', op)::text);
                  return null;
                end $$
                """.trimIndent()
            )
        }
        val published = mutableListOf<Pair<String, String>>()
        Sql().add("select schemaname::text, tablename::text from pg_publication_tables where pubname = 'supabase_realtime'")
            .query(c) { rs -> while (rs.next()) published += rs.getString(1) to rs.getString(2) }
        for ((schema, name) in published) {
            val pk = db.table(c, name, schema)?.pk.orEmpty()
            if (pk.isEmpty()) continue
            c.createStatement().use {
                it.execute(
                    "create trigger zz_standin_realtime after insert or update or delete on " +
                        "${quoteIdent(schema)}.${quoteIdent(name)} for each row execute function " +
                        "_standin.notify_change(${pk.joinToString(", ") { k -> quoteLiteral(k) }})"
                )
            }
        }
    }

    private fun message(topic: String, event: String, payload: JsonElement, ref: JsonElement) = buildJsonObject {
        put("topic", topic); put("event", event); put("payload", payload); put("ref", ref)
    }.toString()

    private fun reply(topic: String, ref: JsonElement, response: JsonObject = JsonObject(emptyMap())) =
        message(topic, "phx_reply", buildJsonObject { put("status", "ok"); put("response", response) }, ref)

    private fun JsonObject.text(key: String) = (get(key) as? JsonPrimitive)?.contentOrNull

    private fun handle(socket: Socket, text: String) {
        val msg = runCatching { Json.parseToJsonElement(text).jsonObject }.getOrNull() ?: return
        val topic = msg.text("topic") ?: return
        val ref = msg["ref"] ?: JsonNull
        val payload = msg["payload"] as? JsonObject ?: JsonObject(emptyMap())
        // Only heartbeat, phx_join, access_token and phx_leave are answered. Broadcast and
        // presence messages get no reply and have no effect here, unlike Supabase Realtime, which
        // relays them.
        when (msg.text("event")) {
            "heartbeat" -> socket.out.trySend(reply(topic, ref))
            "phx_join" -> {
                val config = payload["config"] as? JsonObject
                val wanted = (config?.get("postgres_changes") as? JsonArray).orEmpty().filterIsInstance<JsonObject>()
                val subs = wanted.map { w ->
                    Sub(ids.incrementAndGet(), w.text("schema") ?: "public", w.text("table"), w.text("event") ?: "*", w.text("filter"))
                }
                // The join is accepted whatever the token is. An invalid or expired token only
                // makes readAs fall back to the anonymous caller, whereas Supabase Realtime
                // refuses such a join with an error reply.
                socket.chans[topic] = Chan(topic, payload.text("access_token"), subs)
                val echoed = JsonArray(wanted.zip(subs) { w, s -> JsonObject(w + ("id" to JsonPrimitive(s.id))) })
                socket.out.trySend(reply(topic, ref, buildJsonObject { put("postgres_changes", echoed) }))
                if (subs.isNotEmpty()) {
                    socket.out.trySend(message(topic, "system", buildJsonObject {
                        put("channel", topic.removePrefix("realtime:")); put("extension", "postgres_changes")
                        put("message", "Subscribed to PostgreSQL"); put("status", "ok")
                    }, JsonNull))
                }
            }
            "access_token" -> {
                socket.chans[topic]?.token = payload.text("access_token")
                socket.out.trySend(reply(topic, ref))
            }
            "phx_leave" -> {
                socket.chans.remove(topic)
                socket.out.trySend(reply(topic, ref))
            }
        }
    }

    /** One change from the trigger: deliver it to every channel with a matching subscription that may see the row. */
    private fun dispatch(note: String) {
        val change = Json.parseToJsonElement(note).jsonObject
        val type = change.text("type")!!
        val schema = change.text("schema")!!
        val table = change.text("table")!!
        val newPk = change["new"]!!.jsonObject
        val oldPk = change["old"]!!.jsonObject
        val targets = sockets.flatMap { s -> s.chans.values.map { s to it } }.mapNotNull { (s, ch) ->
            val subs = ch.subs.filter {
                it.schema == schema && (it.table == null || it.table == table) && (it.event == "*" || it.event == type) &&
                    (type != "DELETE" || it.filter == null)
            }
            if (subs.isEmpty()) null else Triple(s, ch, subs)
        }
        if (targets.isEmpty()) return
        val meta = db.tx { c -> db.table(c, table, schema) } ?: return
        val columns = JsonArray(meta.columns.values.map { col ->
            buildJsonObject { put("name", col.name); put("type", col.udt) }
        })
        for ((socket, chan, subs) in targets) {
            var record: JsonElement? = null
            val ids = subs.filter { sub ->
                if (type == "DELETE") return@filter true
                val row = readAs(chan.token, meta, newPk, sub.filter) ?: return@filter false
                record = row
                true
            }.map { it.id }
            if (ids.isEmpty()) continue
            val data = buildJsonObject {
                put("type", type); put("schema", schema); put("table", table)
                // The timestamp is taken when the notification is dispatched, not at commit as
                // Supabase reports it.
                put("commit_timestamp", Instant.now().toString()); put("columns", columns)
                record?.let { put("record", it) }
                // old_record holds only the primary key columns, even on a table with replica
                // identity full, where Supabase sends the whole old row.
                if (type != "INSERT") put("old_record", oldPk)
                put("errors", JsonNull)
            }
            socket.out.trySend(message(chan.topic, "postgres_changes", buildJsonObject {
                putJsonArray("ids") { ids.forEach { add(JsonPrimitive(it)) } }
                put("data", data)
            }, JsonNull))
        }
    }

    /** The row with primary key [pk], read as the holder of [token] under row-level security, or null if invisible. */
    private fun readAs(token: String?, table: Table, pk: JsonObject, filter: String?): JsonElement? = try {
        db.tx { c ->
            val caller = if (token == null || token == anonKey) Caller(null)
            else (auth.token(c, token) as? Auth.Valid)?.let { Caller(it.uid) } ?: Caller(null)
            db.become(c, caller)
            val sql = Sql().add("select row_to_json(_t0)::text from ${quoteIdent(table.schema)}.${quoteIdent(table.name)} _t0")
            val filters = pk.entries.map { (k, v) -> k to "eq." + (v.asParam() ?: "") } +
                listOfNotNull(filter?.let { it.substringBefore('=') to it.substringAfter('=') })
            where(table, "_t0", filters, sql)
            sql.single(c)?.let { Json.parseToJsonElement(it) }
        }
    } catch (e: Exception) {
        null
    }

    fun routes(route: Route) = with(route) {
        webSocket("/realtime/v1/websocket") {
            val socket = Socket(Channel(Channel.UNLIMITED))
            sockets += socket
            val writer = launch { for (m in socket.out) send(Frame.Text(m)) }
            try {
                for (frame in incoming) if (frame is Frame.Text) handle(socket, frame.readText())
            } catch (_: Exception) {
                // the client may drop the connection without a close frame
            } finally {
                sockets -= socket
                socket.out.close()
                writer.cancel()
            }
        }
    }

    override fun close() {
        running = false
        listener.join(2000)
    }
}
