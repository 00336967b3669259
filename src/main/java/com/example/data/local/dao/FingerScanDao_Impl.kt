package com.example.data.local.dao

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import com.example.data.local.entity.FingerScanEntity
import kotlin.reflect.KClass
import kotlinx.coroutines.flow.Flow

/**
 * Room implementation of FingerScanDao on the finger_scan_logs table that AppDatabase_Impl creates.
 */
@Suppress(names = ["UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION", "REMOVAL"])
public class FingerScanDao_Impl(
  __db: RoomDatabase,
) : FingerScanDao {
  private val __db: RoomDatabase

  private val __insertAdapterOfFingerScanEntity: EntityInsertAdapter<FingerScanEntity>
  init {
    this.__db = __db
    this.__insertAdapterOfFingerScanEntity = object : EntityInsertAdapter<FingerScanEntity>() {
      // nullif turns the default id 0 into NULL, so AUTOINCREMENT assigns the key.
      protected override fun createQuery(): String = "INSERT OR ABORT INTO `finger_scan_logs` (`id`,`nik`,`namaKaryawan`,`scanTimeMillis`,`timeDisplay`,`dateDisplay`,`scanType`,`machineId`,`machineName`,`location`,`verificationMode`,`verifyScore`,`isSuccess`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: FingerScanEntity) {
        statement.bindLong(1, entity.id)
        statement.bindText(2, entity.nik)
        statement.bindText(3, entity.namaKaryawan)
        statement.bindLong(4, entity.scanTimeMillis)
        statement.bindText(5, entity.timeDisplay)
        statement.bindText(6, entity.dateDisplay)
        statement.bindText(7, entity.scanType)
        statement.bindText(8, entity.machineId)
        statement.bindText(9, entity.machineName)
        statement.bindText(10, entity.location)
        statement.bindText(11, entity.verificationMode)
        statement.bindText(12, entity.verifyScore)
        val _tmp: Int = if (entity.isSuccess) 1 else 0
        statement.bindLong(13, _tmp.toLong())
      }
    }
  }

  public override suspend fun insertLog(log: FingerScanEntity): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfFingerScanEntity.insert(_connection, log)
  }

  public override fun getLogsForNik(nik: String): Flow<List<FingerScanEntity>> {
    val _sql: String = "SELECT * FROM finger_scan_logs WHERE nik = ? ORDER BY scanTimeMillis DESC"
    return createFlow(__db, false, arrayOf("finger_scan_logs")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, nik)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfNik: Int = getColumnIndexOrThrow(_stmt, "nik")
        val _columnIndexOfNamaKaryawan: Int = getColumnIndexOrThrow(_stmt, "namaKaryawan")
        val _columnIndexOfScanTimeMillis: Int = getColumnIndexOrThrow(_stmt, "scanTimeMillis")
        val _columnIndexOfTimeDisplay: Int = getColumnIndexOrThrow(_stmt, "timeDisplay")
        val _columnIndexOfDateDisplay: Int = getColumnIndexOrThrow(_stmt, "dateDisplay")
        val _columnIndexOfScanType: Int = getColumnIndexOrThrow(_stmt, "scanType")
        val _columnIndexOfMachineId: Int = getColumnIndexOrThrow(_stmt, "machineId")
        val _columnIndexOfMachineName: Int = getColumnIndexOrThrow(_stmt, "machineName")
        val _columnIndexOfLocation: Int = getColumnIndexOrThrow(_stmt, "location")
        val _columnIndexOfVerificationMode: Int = getColumnIndexOrThrow(_stmt, "verificationMode")
        val _columnIndexOfVerifyScore: Int = getColumnIndexOrThrow(_stmt, "verifyScore")
        val _columnIndexOfIsSuccess: Int = getColumnIndexOrThrow(_stmt, "isSuccess")
        val _result: MutableList<FingerScanEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: FingerScanEntity
          val _tmpIsSuccess: Boolean
          val _tmp: Int = _stmt.getLong(_columnIndexOfIsSuccess).toInt()
          _tmpIsSuccess = _tmp != 0
          _item = FingerScanEntity(
            id = _stmt.getLong(_columnIndexOfId),
            nik = _stmt.getText(_columnIndexOfNik),
            namaKaryawan = _stmt.getText(_columnIndexOfNamaKaryawan),
            scanTimeMillis = _stmt.getLong(_columnIndexOfScanTimeMillis),
            timeDisplay = _stmt.getText(_columnIndexOfTimeDisplay),
            dateDisplay = _stmt.getText(_columnIndexOfDateDisplay),
            scanType = _stmt.getText(_columnIndexOfScanType),
            machineId = _stmt.getText(_columnIndexOfMachineId),
            machineName = _stmt.getText(_columnIndexOfMachineName),
            location = _stmt.getText(_columnIndexOfLocation),
            verificationMode = _stmt.getText(_columnIndexOfVerificationMode),
            verifyScore = _stmt.getText(_columnIndexOfVerifyScore),
            isSuccess = _tmpIsSuccess
          )
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public companion object {
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
