package com.example.data.dao

import androidx.room.EntityDeleteOrUpdateAdapter
import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.SQLiteStatement
import com.example.data.model.ChatMessage
import kotlinx.coroutines.flow.Flow
import kotlin.reflect.KClass

/**
 * Room-backed implementation of ChatMessageDao. Writes run in a write transaction; one-shot reads
 * run read-only without a transaction, and the Flow re-runs when `chat_messages` changes.
 */
class ChatMessageDao_Impl(
  private val __db: RoomDatabase,
) : ChatMessageDao {
  private val insertAdapterOfChatMessage: EntityInsertAdapter<ChatMessage> = object : EntityInsertAdapter<ChatMessage>() {
    // nullif(?, 0) turns an id of 0 into NULL, so SQLite assigns a fresh id. Any other id is
    // inserted as given and OR REPLACE replaces the row that has it: sync and restore re-insert
    // rows whose id already exists.
    protected override fun createQuery(): String = "INSERT OR REPLACE INTO `chat_messages` (`id`,`sender`,`message`,`timestamp`,`jalaliDate`,`jalaliTime`,`isEdited`,`replyToSender`,`replyToText`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?)"

    protected override fun bind(statement: SQLiteStatement, entity: ChatMessage) {
      bindChatMessage(statement, entity)
    }
  }

  private val deleteAdapterOfChatMessage: EntityDeleteOrUpdateAdapter<ChatMessage> = object : EntityDeleteOrUpdateAdapter<ChatMessage>() {
    protected override fun createQuery(): String = "DELETE FROM `chat_messages` WHERE `id` = ?"

    protected override fun bind(statement: SQLiteStatement, entity: ChatMessage) {
      statement.bindLong(1, entity.id.toLong())
    }
  }

  /**
   * Rewrites every column of the row whose id matches; a missing id changes nothing.
   */
  private val updateAdapterOfChatMessage: EntityDeleteOrUpdateAdapter<ChatMessage> = object : EntityDeleteOrUpdateAdapter<ChatMessage>() {
    protected override fun createQuery(): String = "UPDATE OR ABORT `chat_messages` SET `id` = ?,`sender` = ?,`message` = ?,`timestamp` = ?,`jalaliDate` = ?,`jalaliTime` = ?,`isEdited` = ?,`replyToSender` = ?,`replyToText` = ? WHERE `id` = ?"

    protected override fun bind(statement: SQLiteStatement, entity: ChatMessage) {
      bindChatMessage(statement, entity)
      // The WHERE placeholder comes 10th, after the 9 SET values.
      statement.bindLong(10, entity.id.toLong())
    }
  }

  /**
   * Oldest first; messages with the same timestamp keep their insertion (id) order.
   */
  public override fun getAllMessages(): Flow<List<ChatMessage>> = createFlow(__db, false, arrayOf("chat_messages")) { _connection ->
    queryMessages(_connection)
  }

  public override suspend fun getAllMessagesDirect(): List<ChatMessage> = performSuspending(__db, true, false) { _connection ->
    queryMessages(_connection)
  }

  public override suspend fun insertMessage(message: ChatMessage): Long = performSuspending(__db, false, true) { _connection ->
    insertAdapterOfChatMessage.insertAndReturnId(_connection, message)
  }

  public override suspend fun updateMessage(message: ChatMessage): Unit = performSuspending(__db, false, true) { _connection ->
    updateAdapterOfChatMessage.handle(_connection, message)
  }

  public override suspend fun deleteMessage(message: ChatMessage): Unit = performSuspending(__db, false, true) { _connection ->
    deleteAdapterOfChatMessage.handle(_connection, message)
  }

  public override suspend fun clearAllMessages(): Unit = performSuspending(__db, false, true) { _connection ->
    val _stmt: SQLiteStatement = _connection.prepare("DELETE FROM chat_messages")
    try {
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  /**
   * Binds slots 1 to 9 in column order, as both the insert and the update list them.
   */
  private fun bindChatMessage(statement: SQLiteStatement, entity: ChatMessage) {
    statement.bindLong(1, entity.id.toLong())
    statement.bindText(2, entity.sender)
    statement.bindText(3, entity.message)
    statement.bindLong(4, entity.timestamp)
    statement.bindText(5, entity.jalaliDate)
    statement.bindText(6, entity.jalaliTime)
    statement.bindLong(7, if (entity.isEdited) 1L else 0L)
    val _tmpReplyToSender: String? = entity.replyToSender
    if (_tmpReplyToSender == null) statement.bindNull(8) else statement.bindText(8, _tmpReplyToSender)
    val _tmpReplyToText: String? = entity.replyToText
    if (_tmpReplyToText == null) statement.bindNull(9) else statement.bindText(9, _tmpReplyToText)
  }

  /**
   * Reads every message in display order, the query both getAllMessages variants run.
   */
  private fun queryMessages(_connection: SQLiteConnection): List<ChatMessage> {
    val _stmt: SQLiteStatement = _connection.prepare("SELECT * FROM chat_messages ORDER BY timestamp ASC, id ASC")
    try {
      val _columns = ChatMessageColumns(_stmt)
      val _result: MutableList<ChatMessage> = mutableListOf()
      while (_stmt.step()) {
        _result.add(readChatMessage(_stmt, _columns))
      }
      return _result
    } finally {
      _stmt.close()
    }
  }

  /**
   * Column indexes looked up by name once per query. A missing column throws before any row is
   * read.
   */
  private class ChatMessageColumns(_stmt: SQLiteStatement) {
    val id: Int = getColumnIndexOrThrow(_stmt, "id")
    val sender: Int = getColumnIndexOrThrow(_stmt, "sender")
    val message: Int = getColumnIndexOrThrow(_stmt, "message")
    val timestamp: Int = getColumnIndexOrThrow(_stmt, "timestamp")
    val jalaliDate: Int = getColumnIndexOrThrow(_stmt, "jalaliDate")
    val jalaliTime: Int = getColumnIndexOrThrow(_stmt, "jalaliTime")
    val isEdited: Int = getColumnIndexOrThrow(_stmt, "isEdited")
    val replyToSender: Int = getColumnIndexOrThrow(_stmt, "replyToSender")
    val replyToText: Int = getColumnIndexOrThrow(_stmt, "replyToText")
  }

  /**
   * Builds the ChatMessage of the current row. Any nonzero isEdited counts as true.
   */
  private fun readChatMessage(_stmt: SQLiteStatement, c: ChatMessageColumns): ChatMessage = ChatMessage(
    id = _stmt.getLong(c.id).toInt(),
    sender = _stmt.getText(c.sender),
    message = _stmt.getText(c.message),
    timestamp = _stmt.getLong(c.timestamp),
    jalaliDate = _stmt.getText(c.jalaliDate),
    jalaliTime = _stmt.getText(c.jalaliTime),
    isEdited = _stmt.getLong(c.isEdited) != 0L,
    replyToSender = if (_stmt.isNull(c.replyToSender)) null else _stmt.getText(c.replyToSender),
    replyToText = if (_stmt.isNull(c.replyToText)) null else _stmt.getText(c.replyToText),
  )

  public companion object {
    /**
     * This DAO uses no type converters.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
