/*
 * Checks the Room database that AppDatabase.getDatabase opens. A hand-made version 1 file is
 * upgraded when its push_notifications table matches the entity and refused when it does not. The
 * repository's HR message and notification rules are also checked on the real tables.
 * versionOneFile has to run before getDatabase, because it writes the very file Room then opens.
 */
package com.example

import android.app.Application
import android.database.sqlite.SQLiteDatabase
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.example.data.local.AppDatabase
import com.example.data.local.entity.HrMessageEntity
import com.example.data.local.entity.NotificationEntity
import com.example.data.remote.GoogleSheetService
import com.example.data.repository.AttendanceRepository
import com.example.model.HrMessage
import com.example.service.NotificationHelper
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

/** The Room database: migration 1 -> 2, schema validation, and the repository's rules on it. */
@RunWith(AndroidJUnit4::class)
class DatabaseTest {
    @get:Rule val stub = StubServerRule()
    private val app: Application = ApplicationProvider.getApplicationContext()

    /** A database file as version 1 of the app left it, with [pushColumns] for push_notifications. */
    private fun versionOneFile(pushColumns: String) {
        // Writes directly to the file Room will open, with user version 1, so getDatabase must
        // migrate it instead of creating a new one.
        val f = app.getDatabasePath("jb_employee_info.db").apply { parentFile?.mkdirs() }
        SQLiteDatabase.openOrCreateDatabase(f, null).use { db ->
            db.execSQL("CREATE TABLE `finger_scan_logs` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `nik` TEXT NOT NULL, `namaKaryawan` TEXT NOT NULL, `scanTimeMillis` INTEGER NOT NULL, `timeDisplay` TEXT NOT NULL, `dateDisplay` TEXT NOT NULL, `scanType` TEXT NOT NULL, `machineId` TEXT NOT NULL, `machineName` TEXT NOT NULL, `location` TEXT NOT NULL, `verificationMode` TEXT NOT NULL, `verifyScore` TEXT NOT NULL, `isSuccess` INTEGER NOT NULL)")
            db.execSQL("CREATE TABLE `push_notifications` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `title` TEXT NOT NULL, `body` TEXT NOT NULL, `timestamp` INTEGER NOT NULL, `scanType` TEXT NOT NULL, `machineName` TEXT NOT NULL, `isRead` INTEGER NOT NULL$pushColumns)")
            db.execSQL("INSERT INTO push_notifications (title, body, timestamp, scanType, machineName, isRead) VALUES ('Scan lama', '', 1, 'scan', 'Pos', 0)")
            db.version = 1
        }
    }

    @Test
    fun versionOneFileGainsHrMessagesAndKeepsItsRows() {
        // With extraData present, the migration must keep the old row and leave a usable HR
        // message table.
        versionOneFile(", `extraData` TEXT NOT NULL DEFAULT ''")
        val db = AppDatabase.getDatabase(app)
        assertEquals(listOf("Scan lama"), runBlocking { db.notificationDao().getAllNotifications().first() }.map { it.title })
        runBlocking { db.hrMessageDao().insert(HrMessageEntity(5, "T", "B", "HR", 1)) }
        assertEquals(1, runBlocking { db.hrMessageDao().countById(5) })
    }

    @Test
    fun fileWithWrongTableIsRefused() {
        // Without extraData the table does not match NotificationEntity. Room's schema check then
        // throws an IllegalStateException naming the table and entity, and this surfaces on the
        // first query.
        versionOneFile("")
        val e = runCatching { runBlocking { AppDatabase.getDatabase(app).notificationDao().getAllNotifications().first() } }.exceptionOrNull()
        assertTrue(e.toString(), e is IllegalStateException && e.message!!.contains("push_notifications(com.example.data.local.entity.NotificationEntity)"))
    }

    @Test
    fun storedHrMessagesAreNotDuplicatedOrOverwrittenAndNotificationsLeaveThemOut() {
        val db = AppDatabase.getDatabase(app)
        val repo = AttendanceRepository(app, db, GoogleSheetService(), NotificationHelper(app))
        runBlocking {
            // The first batch gives 102 a blank title and timestamp 0. It also has a non-numeric
            // id "x" that must not end up stored.
            repo.storeHrMessages(listOf(HrMessage("102", "", "Slip", "Payroll", 0, false), HrMessage("x", "t", "", "", 5, false)))
            repo.markHrMessageRead("102")
            // Storing 102 again after it was read must neither add a row nor overwrite its read
            // flag or title.
            repo.storeHrMessages(listOf(HrMessage("102", "Slip gaji", "Slip", "Payroll", 9, false), HrMessage("103", "Koreksi", "", "HRD", 8, false)))
        }
        val msgs = runBlocking { repo.getHrMessages().first() }
        assertEquals(listOf("102" to true, "103" to false), msgs.map { it.id to it.read })
        // The blank title became the default "Pesan HRD" at first store. The stored timestamp is
        // neither the 0 nor the 9 supplied.
        assertEquals("Pesan HRD", msgs[0].title)
        assertTrue(msgs[0].ts > 9)
        assertEquals(1, runBlocking { repo.getHrUnreadCount().first() })

        runBlocking {
            // Timestamps 0, 1 and 2 make mading the newest. getNotifications is expected to leave
            // out the message row and list the rest newest first.
            listOf("scan", "message", "mading").forEachIndexed { i, t -> db.notificationDao().insertNotification(NotificationEntity(title = t, body = "", timestamp = i.toLong(), scanType = t, machineName = "")) }
        }
        assertEquals(listOf("mading", "scan"), runBlocking { repo.getNotifications().first() }.map { it.title })
        runBlocking { repo.markAllNotificationsAsRead() }
        assertEquals(0, runBlocking { repo.getUnreadCount().first() })
    }
}
