package com.example.data.local.dao

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import com.example.data.local.entity.NotificationEntity
import kotlin.reflect.KClass
import kotlinx.coroutines.flow.Flow

/**
 * Room implementation of NotificationDao on the push_notifications table that AppDatabase_Impl
 * creates.
 */
@Suppress(names = ["UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION", "REMOVAL"])
public class NotificationDao_Impl(
  __db: RoomDatabase,
) : NotificationDao {
  private val __db: RoomDatabase

  private val __insertAdapterOfNotificationEntity: EntityInsertAdapter<NotificationEntity>
  init {
    this.__db = __db
    this.__insertAdapterOfNotificationEntity = object : EntityInsertAdapter<NotificationEntity>() {
      // nullif turns the default id 0 into NULL, so AUTOINCREMENT assigns the key.
      protected override fun createQuery(): String = "INSERT OR ABORT INTO `push_notifications` (`id`,`title`,`body`,`timestamp`,`scanType`,`machineName`,`isRead`,`extraData`) VALUES (nullif(?, 0),?,?,?,?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: NotificationEntity) {
        statement.bindLong(1, entity.id)
        statement.bindText(2, entity.title)
        statement.bindText(3, entity.body)
        statement.bindLong(4, entity.timestamp)
        statement.bindText(5, entity.scanType)
        statement.bindText(6, entity.machineName)
        val _tmp: Int = if (entity.isRead) 1 else 0
        statement.bindLong(7, _tmp.toLong())
        statement.bindText(8, entity.extraData)
      }
    }
  }

  public override suspend fun insertNotification(notification: NotificationEntity): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfNotificationEntity.insert(_connection, notification)
  }

  public override fun getAllNotifications(): Flow<List<NotificationEntity>> {
    val _sql: String = "SELECT * FROM push_notifications ORDER BY timestamp DESC"
    return createFlow(__db, false, arrayOf("push_notifications")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
        val _columnIndexOfBody: Int = getColumnIndexOrThrow(_stmt, "body")
        val _columnIndexOfTimestamp: Int = getColumnIndexOrThrow(_stmt, "timestamp")
        val _columnIndexOfScanType: Int = getColumnIndexOrThrow(_stmt, "scanType")
        val _columnIndexOfMachineName: Int = getColumnIndexOrThrow(_stmt, "machineName")
        val _columnIndexOfIsRead: Int = getColumnIndexOrThrow(_stmt, "isRead")
        val _columnIndexOfExtraData: Int = getColumnIndexOrThrow(_stmt, "extraData")
        val _result: MutableList<NotificationEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: NotificationEntity
          val _tmpIsRead: Boolean
          val _tmp: Int = _stmt.getLong(_columnIndexOfIsRead).toInt()
          _tmpIsRead = _tmp != 0
          _item = NotificationEntity(
            id = _stmt.getLong(_columnIndexOfId),
            title = _stmt.getText(_columnIndexOfTitle),
            body = _stmt.getText(_columnIndexOfBody),
            timestamp = _stmt.getLong(_columnIndexOfTimestamp),
            scanType = _stmt.getText(_columnIndexOfScanType),
            machineName = _stmt.getText(_columnIndexOfMachineName),
            isRead = _tmpIsRead,
            extraData = _stmt.getText(_columnIndexOfExtraData)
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
    val _sql: String = "SELECT COUNT(*) FROM push_notifications WHERE isRead = 0"
    return createFlow(__db, false, arrayOf("push_notifications")) { _connection ->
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

  public override suspend fun markAsRead(id: Long) {
    val _sql: String = "UPDATE push_notifications SET isRead = 1 WHERE id = ?"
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
    val _sql: String = "UPDATE push_notifications SET isRead = 1 WHERE isRead = 0"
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
