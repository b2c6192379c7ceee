// Stand-in for the app's server: conversations (direct invites, groups, leave), messages, deletes and blocks.
package app.obroria.stub

import java.util.UUID
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.addJsonObject
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * Requests: `convs`, `conv.direct {username}`, `conv.respond {conv, accept}`, `conv.group {title, members}`,
 * `conv.leave {conv}`, `msg {conv, cid, body, to?}` → `{id, ts}`, `msg.delete {conv, id}`, `block {username, blocked}`.
 * Pushed frames (all stored and replayed): `conv {conv}` (the app's ConversationDto, whenever one is created or
 * changes), `msg {conv, from, id, cid, body, ts}`, `msg.deleted {conv, id}`. A direct conversation is pending
 * (invited) → active | declined, or left; inviting again re-opens a non-active one as pending with epoch+1.
 */
class Chats(private val store: Store, private val hub: Hub) {
    /** Server message id → (conversation id, sender id), for msg.delete. */
    private val sent = HashMap<String, Pair<String, String>>()

    fun register(handlers: MutableMap<String, Handler>) {
        handlers["convs"] = { r -> buildJsonObject { put("convs", JsonArray(store.conversations.values.filter { r.user.id in it.members }.map { dto(it) })) } }
        handlers["conv.direct"] = ::direct
        handlers["conv.respond"] = ::respond
        handlers["conv.group"] = ::group
        handlers["conv.leave"] = ::leave
        handlers["msg"] = ::msg
        handlers["msg.delete"] = ::delete
        handlers["block"] = ::block
    }

    private fun direct(r: Req): JsonObject {
        val peer = peer(r, r.need("username"))
        if (peer.id == r.user.id) throw ApiError(400, "bad_request", "no conversation with yourself")
        if (r.user.id in peer.blocking) throw forbidden("blocked")
        var c = store.conversations.values.firstOrNull { it.kind == "direct" && it.members.size == 2 && r.user.id in it.members && peer.id in it.members }
        if (c?.state == "active") return reply(c)
        if (c == null) {
            c = Conversation(UUID.randomUUID().toString(), "direct", "", mutableListOf(r.user.id, peer.id), r.user.id)
            store.conversations[c.id] = c
        } else c.epoch++
        c.state = "pending"; c.stateBy = r.user.id
        announce(c)
        return reply(c)
    }

    private fun respond(r: Req): JsonObject {
        val c = member(r)
        val accept = (r.frame["accept"] as? JsonPrimitive)?.booleanOrNull ?: throw ApiError(400, "bad_request", "missing field accept")
        if (c.kind != "direct" || c.state != "pending") throw forbidden("not a pending invitation")
        // The inviter may only withdraw (decline) their own invitation.
        if (accept && c.stateBy == r.user.id) throw forbidden("cannot accept your own invitation")
        c.state = if (accept) "active" else "declined"; c.stateBy = r.user.id
        announce(c)
        return reply(c)
    }

    private fun group(r: Req): JsonObject {
        val title = r.need("title")
        val names = (r.frame["members"] as? JsonArray)?.map { (it as? JsonPrimitive)?.takeIf { p -> p.isString }?.content ?: throw ApiError(400, "bad_request", "members are usernames") }
            ?: throw ApiError(400, "bad_request", "missing field members")
        val ids = (listOf(r.user.id) + names.map { peer(r, it).id }).distinct()
        val c = Conversation(UUID.randomUUID().toString(), "group", title, ids.toMutableList(), r.user.id)
        store.conversations[c.id] = c
        announce(c)
        return reply(c)
    }

    private fun leave(r: Req): JsonObject {
        val c = member(r)
        if (c.kind != "group") { c.state = "left"; c.stateBy = r.user.id; announce(c); return reply(c) }
        c.members.remove(r.user.id); c.epoch++
        announce(c)
        val mine = dto(c, "left", r.user.id)
        hub.push(r.user, Hub.fields("t" to "conv", "conv" to mine))
        return Hub.fields("conv" to mine)
    }

    private fun msg(r: Req): JsonObject {
        val c = member(r)
        if (c.kind == "direct" && c.state != "active") throw forbidden("conversation is ${c.state}")
        val cid = r.need("cid")
        val body = r.frame["body"] ?: throw ApiError(400, "bad_request", "missing field body")
        val to = r.str("to")
        if (to != null && (to == r.user.id || to !in c.members)) throw forbidden("recipient is not a member")
        val recipients = (if (to != null) listOf(to) else c.members - r.user.id).mapNotNull { store.usersById[it] }
        val refusing = recipients.filter { r.user.id in it.blocking }
        if (c.kind == "direct" && refusing.isNotEmpty()) throw forbidden("blocked")
        val id = UUID.randomUUID().toString(); val ts = System.currentTimeMillis()
        sent[id] = c.id to r.user.id
        for (u in recipients - refusing.toSet()) hub.push(u, Hub.fields(
            "t" to "msg", "conv" to c.id, "from" to r.user.id, "id" to id, "cid" to cid, "body" to body, "ts" to ts,
            "reply" to r.str("reply"),
        ))
        return Hub.fields("id" to id, "ts" to ts)
    }

    private fun delete(r: Req): JsonObject? {
        val c = member(r); val id = r.need("id")
        val (conv, sender) = sent[id]?.takeIf { it.first == c.id } ?: throw ApiError(404, "not_found", "no such message")
        if (sender != r.user.id) throw forbidden("not your message")
        sent.remove(id)
        for (uid in c.members) if (uid != r.user.id) store.usersById[uid]?.let { hub.push(it, Hub.fields("t" to "msg.deleted", "conv" to conv, "id" to id)) }
        return null
    }

    private fun block(r: Req): JsonObject? {
        val peer = peer(r, r.need("username"))
        val on = (r.frame["blocked"] as? JsonPrimitive)?.booleanOrNull ?: throw ApiError(400, "bad_request", "missing field blocked")
        if (on) r.user.blocking.add(peer.id) else r.user.blocking.remove(peer.id)
        return null
    }

    /** A user of the caller's tenant by username, else not_found. */
    private fun peer(r: Req, username: String): User =
        store.byName(username)?.takeIf { it.tenant == r.user.tenant } ?: throw ApiError(404, "not_found", "no such user")

    /** The request's conversation (`conv` field), of which the caller is a member. */
    private fun member(r: Req): Conversation {
        val c = store.conversations[r.need("conv")] ?: throw ApiError(404, "not_found", "no such conversation")
        if (r.user.id !in c.members) throw forbidden("not a member")
        return c
    }

    private fun forbidden(why: String) = ApiError(403, "forbidden", why)

    /** Pushes the conversation as it now is to each of its members. Under the lock. */
    private fun announce(c: Conversation) {
        val f = Hub.fields("t" to "conv", "conv" to dto(c))
        for (uid in c.members) store.usersById[uid]?.let { hub.push(it, f) }
    }

    private fun reply(c: Conversation) = Hub.fields("conv" to dto(c))

    /** The conversation as the app's ConversationDto; the group's creator is its admin. */
    private fun dto(c: Conversation, state: String = c.state, stateBy: String = c.stateBy) = buildJsonObject {
        put("id", c.id); put("kind", c.kind); put("title", c.title); put("created_by", c.createdBy)
        put("members", buildJsonArray {
            for (uid in c.members) store.usersById[uid]?.let { u ->
                addJsonObject {
                    put("user_id", u.id); put("username", u.username); put("name", u.name)
                    put("role", if (c.kind == "group" && u.id == c.createdBy) "admin" else "member")
                }
            }
        })
        put("state", state); put("state_by", stateBy); put("epoch", c.epoch)
    }
}
