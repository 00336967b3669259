/*
 * Handles incoming Firebase Cloud Messaging pushes: it reads the payload, shows a notification
 * chosen by its type, then writes the message to the local database. Non-"message" types become
 * notification rows; a "message" with a numeric id becomes an HR message row. A "scan" push that
 * carries a NIK also adds a scan log entry. parseMillis supplies the shared timestamp, and
 * onNewToken hands refreshed tokens to PushRepository in the background.
 */
package com.example.service

import com.example.data.local.AppDatabase
import com.example.data.local.SecurePrefs
import com.example.data.local.entity.FingerScanEntity
import com.example.data.local.entity.HrMessageEntity
import com.example.data.local.entity.NotificationEntity
import com.example.data.repository.PushRepository
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking

class JbMessagingService : FirebaseMessagingService() {

    override fun onMessageReceived(message: RemoteMessage) {
        // Prefer the data payload fields, falling back to the notification block.
        val data = message.data
        val title = data["title"] ?: message.notification?.title ?: "Presensi Terkonfirmasi"
        val body = data["body"] ?: message.notification?.body ?: ""
        // A missing type defaults to "scan", so payloads without a type follow the scan path both
        // for display and for storage.
        val type = data["type"] ?: "scan"
        val machine = data["machine"] ?: ""

        val helper = NotificationHelper(this)
        // Any type not listed here, including "scan" itself, falls through to
        // showScanNotification, which alone receives the raw type and machine name.
        when (type) {
            "mading" -> helper.showMadingNotification(title = title, body = body)
            "update" -> helper.showUpdateNotification(title = title, body = body)
            "reminder" -> helper.showReminderNotification(title = title, body = body)
            "message" -> helper.showMessageNotification(title = title, body = body)
            else -> helper.showScanNotification(title = title, body = body, type = type, machine = machine)
        }

        // Persist the message locally.
        try {
            val db = AppDatabase.getDatabase(applicationContext)
            val nik = data["nik"] ?: ""
            val checktimeStr = data["checktime"] ?: ""
            val messageIdStr = data["id"] ?: ""
            
            // The result is computed once and reused for the notification timestamp and for both
            // scan display strings, so a blank or malformed checktime gives every one of them the
            // current time.
            val parsedMillis = parseMillis(checktimeStr)
            
            val fingerprint = if (type == "message" && messageIdStr.isNotBlank()) "hrm:$messageIdStr" else checktimeStr
            val senderName = data["sender"] ?: ""
            
            // runBlocking holds the callback thread until all inserts finish, so the writes are
            // done before onMessageReceived returns.
            runBlocking(Dispatchers.IO) {
                if (type != "message") {
                    db.notificationDao().insertNotification(
                        NotificationEntity(
                            title = title,
                            body = body,
                            timestamp = parsedMillis,
                            scanType = type,
                            machineName = machine,
                            isRead = false,
                            extraData = fingerprint
                        )
                    )
                } else {
                    // Admin HR Chat message.
                    val id = messageIdStr.toLongOrNull()
                    // A missing or non-numeric id skips storing the HR message, but the
                    // notification has already been shown above.
                    if (id != null) {
                        db.hrMessageDao().insert(
                            HrMessageEntity(
                                id = id,
                                title = if (title.isBlank()) "Pesan HRD" else title,
                                body = body,
                                sender = senderName, // sender from the payload
                                timestamp = System.currentTimeMillis(),
                                isRead = false
                            )
                        )
                    }
                }
                
                // This row is written in addition to the notification row from the first branch,
                // and only when type is exactly "scan" and the NIK is not blank.
                if (type == "scan" && nik.isNotBlank()) {
                    // Record the scan in the local scan log.
                    val scanDao = db.fingerScanDao()
                    val prefs = SecurePrefs(applicationContext)
                    // The employee name comes from locally stored preferences, not from the
                    // payload, and a null name is stored as empty.
                    val namaKaryawan = prefs.nama ?: ""
                    
                    // The time uses the device locale plus a literal "WITA" suffix, while the date
                    // uses Indonesian month names.
                    val timeSdf = SimpleDateFormat("HH:mm:ss 'WITA'", Locale.getDefault())
                    val dateSdf = SimpleDateFormat("dd MMM yyyy", Locale("id", "ID"))
                    
                    // Every row written here is marked "MASUK" and successful, whatever the
                    // payload contains.
                    scanDao.insertLog(
                        FingerScanEntity(
                            nik = nik,
                            namaKaryawan = namaKaryawan,
                            scanTimeMillis = parsedMillis,
                            timeDisplay = timeSdf.format(Date(parsedMillis)),
                            dateDisplay = dateSdf.format(Date(parsedMillis)),
                            scanType = "MASUK",
                            machineId = "",
                            machineName = machine,
                            location = "",
                            verificationMode = "Sidik Jari (ADMS)",
                            verifyScore = "",
                            isSuccess = true
                        )
                    )
                }
            }
        } catch (e: Exception) {
            // Database failures are ignored silently.
        }
    }

    /**
     * The pattern is parsed in the device's default time zone, and both a null result and an
     * exception fall back to the current time, so this never throws.
     */
    private fun parseMillis(checktime: String): Long {
        return try {
            val sdf = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault())
            sdf.parse(checktime)?.time ?: System.currentTimeMillis()
        } catch (e: Exception) {
            System.currentTimeMillis()
        }
    }

    /**
     * Each call starts a new coroutine scope that is not tied to the service's lifecycle, and any
     * failure in the repository call is swallowed.
     */
    override fun onNewToken(token: String) {
        // Push the new FCM token to the backend, best-effort.
        CoroutineScope(Dispatchers.IO).launch {
            try {
                val repository = PushRepository(applicationContext)
                repository.onTokenRefreshed(token)
            } catch (e: Exception) {
                // Ignored.
            }
        }
    }
}
