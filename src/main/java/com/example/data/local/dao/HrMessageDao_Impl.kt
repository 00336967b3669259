package com.example.data.local.dao

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import com.example.data.local.entity.HrMessageEntity
import kotlin.reflect.KClass
import kotlinx.coroutines.flow.Flow

/**
 * Room implementation of HrMessageDao on the hr_messages table that AppDatabase_Impl creates.
 */
@Suppress(names = ["UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION", "REMOVAL"])
public class HrMessageDao_Impl(
  __db: RoomDatabase,
) : HrMessageDao {
  private val __db: RoomDatabase

  private val __insertAdapterOfHrMessageEntity: EntityInsertAdapter<HrMessageEntity>
  init {
    this.__db = __db
    this.__insertAdapterOfHrMessageEntity = object : EntityInsertAdapter<HrMessageEntity>() {
      // The id is bound as given; a stored id makes the insert abort.
      protected override fun createQuery(): String = "INSERT OR ABORT INTO `hr_messages` (`id`,`title`,`body`,`sender`,`timestamp`,`isRead`) VALUES (?,?,?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: HrMessageEntity) {
        statement.bindLong(1, entity.id)
        statement.bindText(2, entity.title)
        statement.bindText(3, entity.body)
        statement.bindText(4, entity.sender)
        statement.bindLong(5, entity.timestamp)
        val _tmp: Int = if (entity.isRead) 1 else 0
        statement.bindLong(6, _tmp.toLong())
      }
    }
  }

  public override suspend fun insert(message: HrMessageEntity): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfHrMessageEntity.insert(_connection, message)
  }

  public override fun getAll(): Flow<List<HrMessageEntity>> {
    val _sql: String = "SELECT * FROM hr_messages ORDER BY timestamp DESC"
    return createFlow(__db, false, arrayOf("hr_messages")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
        val _columnIndexOfBody: Int = getColumnIndexOrThrow(_stmt, "body")
        val _columnIndexOfSender: Int = getColumnIndexOrThrow(_stmt, "sender")
        val _columnIndexOfTimestamp: Int = getColumnIndexOrThrow(_stmt, "timestamp")
        val _columnIndexOfIsRead: Int = getColumnIndexOrThrow(_stmt, "isRead")
        val _result: MutableList<HrMessageEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: HrMessageEntity
          val _tmpIsRead: Boolean
          val _tmp: Int = _stmt.getLong(_columnIndexOfIsRead).toInt()
          _tmpIsRead = _tmp != 0
          _item = HrMessageEntity(
            id = _stmt.getLong(_columnIndexOfId),
            title = _stmt.getText(_columnIndexOfTitle),
            body = _stmt.getText(_columnIndexOfBody),
            sender = _stmt.getText(_columnIndexOfSender),
            timestamp = _stmt.getLong(_columnIndexOfTimestamp),
            isRead = _tmpIsRead
          )
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override fun getUnreadCount(): Flow<Int> {
    val _sql: String = "SELECT COUNT(*) FROM hr_messages WHERE isRead = 0"
    return createFlow(__db, false, arrayOf("hr_messages")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _result: Int
        if (_stmt.step()) {
          _result = _stmt.getLong(0).toInt()
        } else {
          _result = 0
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun countById(id: Long): Int {
    val _sql: String = "SELECT COUNT(*) FROM hr_messages WHERE id = ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, id)
        val _result: Int
        if (_stmt.step()) {
          _result = _stmt.getLong(0).toInt()
        } else {
          _result = 0
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun markAsRead(id: Long) {
    val _sql: String = "UPDATE hr_messages SET isRead = 1 WHERE id = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, id)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun markAllAsRead() {
    val _sql: String = "UPDATE hr_messages SET isRead = 1 WHERE isRead = 0"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public companion object {
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
