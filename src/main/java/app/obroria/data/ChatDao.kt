/*
 * Gives Room queries over the conversations, messages and vault_items tables. Flow queries emit
 * again whenever a table they read changes, while suspend ones run once. Messages are found by
 * key, tied to a conversation through convId, and get a serverId only through markSent, so calls
 * that match on serverId skip rows that were never sent.
 */
package app.obroria.data

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface ChatDao {
    /**
     * Conversations with the newest lastTs come first, and the list emits again on every table
     * change.
     */
    @Query("SELECT * FROM conversations ORDER BY lastTs DESC") fun conversations(): Flow<List<ConversationEntity>>
    /**
     * Emits null while no row has this id, and again if the row is later deleted.
     */
    @Query("SELECT * FROM conversations WHERE id=:id") fun conversation(id: String): Flow<ConversationEntity?>
    @Query("SELECT * FROM conversations WHERE id=:id") suspend fun getConversation(id: String): ConversationEntity?
    @Query("SELECT * FROM messages WHERE convId=:convId ORDER BY ts ASC") fun messages(convId: String): Flow<List<MessageEntity>>
    /**
     * Unlike messages, this has no ORDER BY, so callers must not rely on row order.
     */
    @Query("SELECT * FROM messages WHERE convId=:convId") suspend fun messagesOnce(convId: String): List<MessageEntity>

    /**
     * ABORT makes a duplicate primary key throw instead of overwriting, and the returned Long is
     * the new rowid.
     */
    @Insert(onConflict = OnConflictStrategy.ABORT) suspend fun insertMessage(m: MessageEntity): Long
    /**
     * REPLACE deletes any row with the same key and inserts this whole entity, so every column is
     * overwritten.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE) suspend fun upsertConversation(c: ConversationEntity)

    /**
     * Like the other key-based updates, a key that matches no row changes nothing and raises no
     * error.
     */
    @Query("UPDATE messages SET status=:status WHERE key=:key") suspend fun setStatus(key: String, status: String)
    /**
     * ts is replaced too, so a message can move within the ts-ordered messages list once it is
     * sent.
     */
    @Query("UPDATE messages SET serverId=:serverId, status=:status, ts=:ts WHERE key=:key")
    suspend fun markSent(key: String, serverId: String, status: String, ts: Long)
    @Query("UPDATE messages SET body=:body WHERE key=:key") suspend fun setDecrypted(key: String, body: String)
    @Query("UPDATE messages SET wire=:wire WHERE key=:key") suspend fun setWire(key: String, wire: String)
    @Query("UPDATE conversations SET active=:active WHERE id=:id") suspend fun setActive(id: String, active: Boolean)
    // Исчезающие сообщения, срок которых уже истёк.
    @Query("SELECT * FROM messages WHERE burn=1 AND burnAt>0 AND burnAt<=:now")
    suspend fun dueBurns(now: Long): List<MessageEntity>
    /**
     * Clears the content columns but keeps the row, so the message still shows as deleted.
     */
    @Query("UPDATE messages SET dstate='burn', body=NULL, media=NULL, card=NULL, mstate='none' WHERE serverId=:serverId")
    suspend fun markDeleted(serverId: String)
    @Query("DELETE FROM messages WHERE key=:key") suspend fun deleteMessage(key: String)
    @Query("DELETE FROM messages WHERE convId=:convId") suspend fun deleteMessagesOf(convId: String)
    /**
     * Only the messages table is cleared, and conversations need clearConversations.
     */
    @Query("DELETE FROM messages") suspend fun clearMessages()
    @Query("DELETE FROM conversations") suspend fun clearConversations()
    @Query("UPDATE messages SET dstate=:dstate WHERE key=:key")
    suspend fun setDState(key: String, dstate: String)
    @Query("SELECT * FROM messages WHERE kind='placeholder'") suspend fun pending(): List<MessageEntity>
    /**
     * An incoming row whose body is still NULL has not been decrypted yet.
     */
    @Query("SELECT * FROM messages WHERE senderId=:sender AND dir='in' AND body IS NULL")
    suspend fun undecryptedFrom(sender: String): List<MessageEntity>
    /**
     * DISTINCT folds placeholders in either direction and undecrypted incoming rows into one list
     * of senders.
     */
    @Query("SELECT DISTINCT senderId FROM messages WHERE kind='placeholder' OR (body IS NULL AND dir='in')")
    suspend fun sendersWithIdentityProblems(): List<String>
    @Query("UPDATE messages SET status='queued' WHERE key=:key") suspend fun requeue(key: String)
    @Query("SELECT * FROM messages WHERE serverId=:serverId") suspend fun byServerId(serverId: String): MessageEntity?
    @Query("SELECT * FROM messages WHERE key=:key") suspend fun byKey(key: String): MessageEntity?
    @Query("UPDATE messages SET body=:body, media=:media, burn=:burn, card=:card WHERE key=:key")
    suspend fun setDecryptedFull(key: String, body: String?, media: String?, burn: Int, card: String?)
    @Query("UPDATE messages SET mstate=:mstate, media=:media WHERE key=:key")
    suspend fun setMedia(key: String, media: String, mstate: String)
    @Query("UPDATE messages SET mstate=:mstate WHERE key=:key") suspend fun setMstate(key: String, mstate: String)
    /**
     * Reads no status or read flag, so every incoming 'msg' row with downOnly 0 is returned.
     */
    @Query("SELECT * FROM messages WHERE convId=:convId AND dir='in' AND downOnly=0 AND kind='msg'")
    suspend fun unreadIncoming(convId: String): List<MessageEntity>
    /**
     * Any at above 0 makes the row eligible for dueBurns once now reaches it.
     */
    @Query("UPDATE messages SET burnAt=:at WHERE key=:key")
    suspend fun startBurn(key: String, at: Long)
    @Query("UPDATE messages SET fav=:fav WHERE key=:key") suspend fun setFav(key: String, fav: Boolean)
    @Query("SELECT * FROM messages WHERE fav=1 ORDER BY ts DESC") fun favorites(): Flow<List<MessageEntity>>
    /**
     * The subquery yields one id. If no conversation has this peerUsername it yields NULL, and no
     * rows match.
     */
    @Query("SELECT * FROM messages WHERE status='failed' AND convId=(SELECT id FROM conversations WHERE peerUsername=:peer)")
    suspend fun failedTo(peer: String): List<MessageEntity>
    @Query("SELECT id FROM conversations") suspend fun conversationIds(): List<String>
    /**
     * unread is set to the given value, not added to, so callers pass the final count.
     */
    @Query("UPDATE conversations SET lastTs=:ts, lastPrev=:preview, unread=:unread WHERE id=:id")
    suspend fun touch(id: String, ts: Long, preview: String, unread: Int)
    /**
     * Prefix match: q "hel" becomes 'hel%'. LIKE ignores ASCII case, % or _ in q act as wildcards,
     * and NULL bodies never match.
     */
    @Query("SELECT * FROM messages WHERE kind='msg' AND body LIKE :q || '%' ORDER BY ts DESC")
    suspend fun searchMessages(q: String): List<MessageEntity>
    @Query("UPDATE conversations SET unread=0 WHERE id=:id")
    suspend fun clearUnread(id: String)
    // Медиа-галерея: сообщения с готовым медиа.
    @Query("SELECT * FROM messages WHERE media IS NOT NULL AND mstate IN ('ready','saved') ORDER BY ts DESC")
    fun gallery(): Flow<List<MessageEntity>>
    // Статистика: по строке на сообщение (время, своё ли, медиа).
    @Query("SELECT ts, dir='out' AS mine, media FROM messages")
    fun statRows(): Flow<List<StatRow>>
    // Хранилище медиа (vault_items).
    @Insert(onConflict = OnConflictStrategy.REPLACE) suspend fun insertVault(v: VaultEntity)
    @Query("SELECT * FROM vault_items ORDER BY createdAt DESC") fun vaultItems(): Flow<List<VaultEntity>>
    @Query("SELECT * FROM vault_items WHERE id=:id") suspend fun vaultItem(id: String): VaultEntity?
    @Query("DELETE FROM vault_items WHERE id=:id") suspend fun deleteVault(id: String)
    /**
     * Removes only vault_items rows and leaves messages and conversations untouched.
     */
    @Query("DELETE FROM vault_items") suspend fun clearVault()
}
