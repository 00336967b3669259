/*
 * Connects AppDatabase to Room at runtime. It creates DAO implementations on first use and
 * supplies an open delegate that creates, drops, migrates around and validates the three tables.
 * When Room opens the file, createAllTables runs for a new file. For an older version, migrations
 * run between onPreMigrate and onPostMigrate. onValidateSchema then checks the live tables before
 * any DAO is used. The same three table names appear in table creation, dropping, validation,
 * invalidation tracking and clearing, so renaming one table means changing every list.
 */
package com.example.data.local

import androidx.room.InvalidationTracker
import androidx.room.RoomDatabase
import androidx.room.RoomOpenDelegate
import androidx.room.migration.AutoMigrationSpec
import androidx.room.migration.Migration
import androidx.room.util.TableInfo
import androidx.room.util.TableInfo.Companion.read
import androidx.room.util.dropFtsSyncTriggers
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.execSQL
import com.example.data.local.dao.FingerScanDao
import com.example.data.local.dao.FingerScanDao_Impl
import com.example.data.local.dao.HrMessageDao
import com.example.data.local.dao.HrMessageDao_Impl
import com.example.data.local.dao.NotificationDao
import com.example.data.local.dao.NotificationDao_Impl
import kotlin.Lazy
import kotlin.reflect.KClass

@Suppress(names = ["UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION", "REMOVAL"])
public class AppDatabase_Impl : AppDatabase() {
  /**
   * Each DAO is built on the first call to its getter and then reused for the life of this
   * database object. Kotlin's default lazy is synchronized, so concurrent first calls still share
   * one instance.
   */
  private val _fingerScanDao: Lazy<FingerScanDao> = lazy {
    FingerScanDao_Impl(this)
  }

  private val _notificationDao: Lazy<NotificationDao> = lazy {
    NotificationDao_Impl(this)
  }

  private val _hrMessageDao: Lazy<HrMessageDao> = lazy {
    HrMessageDao_Impl(this)
  }

  protected override fun createOpenDelegate(): RoomOpenDelegate {
    // The version 2 here must equal the @Database version. The first string is the one
    // createAllTables stores in room_master_table.
    val _openDelegate: RoomOpenDelegate = object : RoomOpenDelegate(2, "aa4b05cd61e0ca2fe09ebb217872870e", "51b1ef95d28d1aba24280c0f83a625d6") {
      public override fun createAllTables(connection: SQLiteConnection) {
        // finger_scan_logs and push_notifications use AUTOINCREMENT ids. hr_messages below has a
        // plain INTEGER primary key, so its id is whatever the insert supplies, or a rowid SQLite
        // picks.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `finger_scan_logs` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `nik` TEXT NOT NULL, `namaKaryawan` TEXT NOT NULL, `scanTimeMillis` INTEGER NOT NULL, `timeDisplay` TEXT NOT NULL, `dateDisplay` TEXT NOT NULL, `scanType` TEXT NOT NULL, `machineId` TEXT NOT NULL, `machineName` TEXT NOT NULL, `location` TEXT NOT NULL, `verificationMode` TEXT NOT NULL, `verifyScore` TEXT NOT NULL, `isSuccess` INTEGER NOT NULL)")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `push_notifications` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `title` TEXT NOT NULL, `body` TEXT NOT NULL, `timestamp` INTEGER NOT NULL, `scanType` TEXT NOT NULL, `machineName` TEXT NOT NULL, `isRead` INTEGER NOT NULL, `extraData` TEXT NOT NULL)")
        // This must stay identical to the statement in MIGRATION_1_2, so that fresh and upgraded
        // installs pass the same validation.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `hr_messages` (`id` INTEGER NOT NULL, `title` TEXT NOT NULL, `body` TEXT NOT NULL, `sender` TEXT NOT NULL, `timestamp` INTEGER NOT NULL, `isRead` INTEGER NOT NULL, PRIMARY KEY(`id`))")
        connection.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)")
        // INSERT OR REPLACE keeps room_master_table at a single row even if createAllTables runs
        // again.
        connection.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, 'aa4b05cd61e0ca2fe09ebb217872870e')")
      }

      // Only the three entity tables are dropped; room_master_table stays. This runs when the
      // destructive fallback set in AppDatabase rebuilds the schema.
      public override fun dropAllTables(connection: SQLiteConnection) {
        connection.execSQL("DROP TABLE IF EXISTS `finger_scan_logs`")
        connection.execSQL("DROP TABLE IF EXISTS `push_notifications`")
        connection.execSQL("DROP TABLE IF EXISTS `hr_messages`")
      }

      public override fun onCreate(connection: SQLiteConnection) {
      }

      public override fun onOpen(connection: SQLiteConnection) {
        // Tracking is set up on every open, so queries that observe these tables see later writes.
        internalInitInvalidationTracker(connection)
      }

      public override fun onPreMigrate(connection: SQLiteConnection): Unit {
        // Sync triggers of any full-text tables are removed before migration SQL runs.
        dropFtsSyncTriggers(connection)
      }

      public override fun onPostMigrate(connection: SQLiteConnection) {
      }

      // For each table in turn, the expected shape is built, the live table is read from the
      // connection, and the two are compared. The first mismatch stops the check and returns a
      // failure message that holds both shapes.
      public override fun onValidateSchema(connection: SQLiteConnection): RoomOpenDelegate.ValidationResult {
        val _columnsFingerScanLogs: MutableMap<String, TableInfo.Column> = mutableMapOf()
        // The Column arguments are name, SQL type, NOT NULL flag, position in the primary key (1
        // for id, 0 for other columns), and default value (none). Example: if sender were created
        // nullable, the found column would have NOT NULL false, so the comparison for hr_messages
        // fails.
        _columnsFingerScanLogs.put("id", TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsFingerScanLogs.put("nik", TableInfo.Column("nik", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsFingerScanLogs.put("namaKaryawan", TableInfo.Column("namaKaryawan", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsFingerScanLogs.put("scanTimeMillis", TableInfo.Column("scanTimeMillis", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsFingerScanLogs.put("timeDisplay", TableInfo.Column("timeDisplay", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsFingerScanLogs.put("dateDisplay", TableInfo.Column("dateDisplay", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsFingerScanLogs.put("scanType", TableInfo.Column("scanType", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsFingerScanLogs.put("machineId", TableInfo.Column("machineId", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsFingerScanLogs.put("machineName", TableInfo.Column("machineName", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsFingerScanLogs.put("location", TableInfo.Column("location", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsFingerScanLogs.put("verificationMode", TableInfo.Column("verificationMode", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsFingerScanLogs.put("verifyScore", TableInfo.Column("verifyScore", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsFingerScanLogs.put("isSuccess", TableInfo.Column("isSuccess", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysFingerScanLogs: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesFingerScanLogs: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoFingerScanLogs: TableInfo = TableInfo("finger_scan_logs", _columnsFingerScanLogs, _foreignKeysFingerScanLogs, _indicesFingerScanLogs)
        // This reads the table's actual columns, foreign keys and indices as they exist on disk
        // now.
        val _existingFingerScanLogs: TableInfo = read(connection, "finger_scan_logs")
        // Equality covers the whole table description, so an extra, missing or retyped column all
        // count as mismatches.
        if (!_infoFingerScanLogs.equals(_existingFingerScanLogs)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |finger_scan_logs(com.example.data.local.entity.FingerScanEntity).
              | Expected:
              |""".trimMargin() + _infoFingerScanLogs + """
              |
              | Found:
              |""".trimMargin() + _existingFingerScanLogs)
        }
        // push_notifications is checked only after finger_scan_logs matched, and the same holds
        // for hr_messages below.
        val _columnsPushNotifications: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsPushNotifications.put("id", TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPushNotifications.put("title", TableInfo.Column("title", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPushNotifications.put("body", TableInfo.Column("body", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPushNotifications.put("timestamp", TableInfo.Column("timestamp", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPushNotifications.put("scanType", TableInfo.Column("scanType", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPushNotifications.put("machineName", TableInfo.Column("machineName", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPushNotifications.put("isRead", TableInfo.Column("isRead", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPushNotifications.put("extraData", TableInfo.Column("extraData", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysPushNotifications: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesPushNotifications: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoPushNotifications: TableInfo = TableInfo("push_notifications", _columnsPushNotifications, _foreignKeysPushNotifications, _indicesPushNotifications)
        val _existingPushNotifications: TableInfo = read(connection, "push_notifications")
        if (!_infoPushNotifications.equals(_existingPushNotifications)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |push_notifications(com.example.data.local.entity.NotificationEntity).
              | Expected:
              |""".trimMargin() + _infoPushNotifications + """
              |
              | Found:
              |""".trimMargin() + _existingPushNotifications)
        }
        val _columnsHrMessages: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsHrMessages.put("id", TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsHrMessages.put("title", TableInfo.Column("title", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsHrMessages.put("body", TableInfo.Column("body", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsHrMessages.put("sender", TableInfo.Column("sender", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsHrMessages.put("timestamp", TableInfo.Column("timestamp", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsHrMessages.put("isRead", TableInfo.Column("isRead", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysHrMessages: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesHrMessages: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoHrMessages: TableInfo = TableInfo("hr_messages", _columnsHrMessages, _foreignKeysHrMessages, _indicesHrMessages)
        val _existingHrMessages: TableInfo = read(connection, "hr_messages")
        if (!_infoHrMessages.equals(_existingHrMessages)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |hr_messages(com.example.data.local.entity.HrMessageEntity).
              | Expected:
              |""".trimMargin() + _infoHrMessages + """
              |
              | Found:
              |""".trimMargin() + _existingHrMessages)
        }
        // This is reached only when all three tables matched what the entities expect.
        return RoomOpenDelegate.ValidationResult(true, null)
      }
    }
    return _openDelegate
  }

  /**
   * There are no shadow tables or views, so only the three named tables are watched for changes.
   */
  protected override fun createInvalidationTracker(): InvalidationTracker {
    val _shadowTablesMap: MutableMap<String, String> = mutableMapOf()
    val _viewTables: MutableMap<String, Set<String>> = mutableMapOf()
    return InvalidationTracker(this, _shadowTablesMap, _viewTables, "finger_scan_logs", "push_notifications", "hr_messages")
  }

  public override fun clearAllTables() {
    // All rows are removed from the three tables, while the tables themselves remain.
    super.performClear(false, "finger_scan_logs", "push_notifications", "hr_messages")
  }

  /**
   * For each DAO, this maps the converter classes that DAO needs.
   */
  protected override fun getRequiredTypeConverterClasses(): Map<KClass<*>, List<KClass<*>>> {
    val _typeConvertersMap: MutableMap<KClass<*>, List<KClass<*>>> = mutableMapOf()
    _typeConvertersMap.put(FingerScanDao::class, FingerScanDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(NotificationDao::class, NotificationDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(HrMessageDao::class, HrMessageDao_Impl.getRequiredConverters())
    return _typeConvertersMap
  }

  /**
   * No auto-migration specs exist, so upgrades rely only on migrations added in AppDatabase.
   */
  public override fun getRequiredAutoMigrationSpecClasses(): Set<KClass<out AutoMigrationSpec>> {
    val _autoMigrationSpecsSet: MutableSet<KClass<out AutoMigrationSpec>> = mutableSetOf()
    return _autoMigrationSpecsSet
  }

  /**
   * This returns an empty list because no automatic migrations are declared.
   */
  public override fun createAutoMigrations(autoMigrationSpecs: Map<KClass<out AutoMigrationSpec>, AutoMigrationSpec>): List<Migration> {
    val _autoMigrations: MutableList<Migration> = mutableListOf()
    return _autoMigrations
  }

  /**
   * These getters return the lazily built DAO, so repeated calls give the same object.
   */
  public override fun fingerScanDao(): FingerScanDao = _fingerScanDao.value

  public override fun notificationDao(): NotificationDao = _notificationDao.value

  public override fun hrMessageDao(): HrMessageDao = _hrMessageDao.value
}
