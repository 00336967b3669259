/*
 * Collects attendance data from several sources and turns it into the app's models. Server calls
 * go through JbWebService and are signed with the device secret from SecurePrefs. Employee data
 * comes from the Google Sheets service. Finger scans, notifications and HR messages come from Room
 * DAOs. Session, theme and a per-NIK JSON cache live in one SharedPreferences file. Server history
 * rows and cached rows both pass through buildRecord, so their derived fields are built the same
 * way, and calculateRekap turns a record list into category counts; network calls and DB writes
 * run on Dispatchers.IO, and DB reads are exposed as mapped Flows.
 */
package com.example.data.repository

import android.content.Context
import android.content.SharedPreferences
import com.example.data.local.AppDatabase
import com.example.data.local.SecurePrefs
import com.example.data.local.entity.FingerScanEntity
import com.example.data.local.entity.HrMessageEntity
import com.example.data.remote.GoogleSheetService
import com.example.data.remote.JbWebService
import com.example.model.AttendanceRecord
import com.example.model.CodeDictionary
import com.example.model.Employee
import com.example.model.FingerScanLog
import com.example.model.HrMessage
import com.example.model.MadingArticle
import com.example.model.OfficialRekap
import com.example.model.PushNotificationItem
import com.example.model.RekapSummary
import com.example.model.ScanType
import com.example.service.NotificationHelper
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/**
 * Repository utama.
 *
 *  ✔ Baca rekap resmi + riwayat  → server (REST)
 *  ✔ Data karyawan               → Google Sheets
 *  ✔ Notifikasi & pesan HRD      → Room
 *  ✔ Cache data per NIK          → SharedPreferences
 */
class AttendanceRepository(
    private val context: Context,
    private val database: AppDatabase,
    private val sheetService: GoogleSheetService,
    private val notificationHelper: NotificationHelper
) {

    // ── SharedPreferences untuk session ──────────────────────────────────
    private val prefs: SharedPreferences =
        context.getSharedPreferences("jb_employee_prefs", Context.MODE_PRIVATE)

    // ── REST client server ───────────────────────────────────────────────
    private val jbWeb = JbWebService()

    // ── Secure prefs (device secret, dll) ────────────────────────────────
    private val securePrefs = SecurePrefs(context)

    /**
     * Keys in the same prefs file as the cache entries, which use the cache_emp_ prefix from
     * cacheKey and so cannot collide with these.
     */
    companion object {
        private const val PREF_SAVED_NIK  = "saved_nik"
        private const val PREF_SAVED_NAME = "saved_name"
        private const val PREF_DARK_THEME = "dark_theme"
    }

    // ── Data rekap resmi langsung dari server ────────────────────────────
    suspend fun fetchOfficialRekap(nik: String, from: String, to: String): OfficialRekap =
        jbWeb.rekap(nik, from, to, securePrefs.deviceSecret)

    // ── Mading dari server ───────────────────────────────────────────────
    suspend fun fetchMading(): List<MadingArticle> = jbWeb.mading()

    // ── Riwayat dari server ──────────────────────────────────────────────
    suspend fun fetchHistory(nik: String, from: String, to: String): List<AttendanceRecord> =
        withContext(Dispatchers.IO) {
            // SimpleDateFormat is not thread-safe, so a fresh instance per call keeps it local to
            // this coroutine; Locale.US keeps parsing of the numeric pattern independent of the
            // device locale.
            val fmt = SimpleDateFormat("yyyy-MM-dd", Locale.US)
            // Rows whose tanggalYmd does not parse are skipped rather than failing the whole list,
            // and the result is sorted newest first.
            jbWeb.riwayat(nik, from, to, securePrefs.deviceSecret)
                .mapNotNull { row ->
                    val date = runCatching { fmt.parse(row.tanggalYmd) }.getOrNull() ?: return@mapNotNull null
                    // Server history rows carry no overtime value here, so each record gets 0.0
                    // hours.
                    buildRecord(nik, date, row.code, 0.0)
                }
                .sortedByDescending { it.epochMillis }
        }

    /** Gabungkan riwayat server + riwayat lokal, hilangkan duplikat berdasarkan tanggal. */
    fun mergeHistory(sheetRecords: List<AttendanceRecord>, serverRecords: List<AttendanceRecord>): List<AttendanceRecord> {
        // On the same date the sheet record wins and the server one is dropped. Duplicates inside
        // either list are kept as they are.
        val sheetDates = sheetRecords.map { it.dateFormatted }.toHashSet()
        // Sheet records win on a shared dateFormatted. For example, three sheet dates plus four
        // server dates, one of them shared, give six records. Duplicates within one list survive.
        val serverUnique = serverRecords.filter { it.dateFormatted !in sheetDates }
        // The merged list is ordered newest first by epochMillis, the same order fetchHistory
        // returns.
        return (sheetRecords + serverUnique).sortedByDescending { it.epochMillis }
    }
    /**
     * Shared by fetchHistory and loadCachedEmployeeData, so a server row and a cached row with the
     * same date and code produce equal records, including the id "<nik>-<dd/MM/yyyy>".
     */
    private fun buildRecord(nik: String, date: Date, rawCode: String, otHours: Double): AttendanceRecord {
        // The formatters are rebuilt on every call. dateStr and dayNumber use the device locale,
        // while the day and month names always come out in Indonesian.
        val fmtBase    = SimpleDateFormat("dd/MM/yyyy", Locale.getDefault())
        val fmtDay     = SimpleDateFormat("EEE", Locale("id", "ID"))
        val fmtMonth   = SimpleDateFormat("MMMM yyyy", Locale("id", "ID"))
        val fmtDayNum  = SimpleDateFormat("dd", Locale.getDefault())

        // Codes are trimmed and upper-cased, so " ab " becomes "AB". The placeholders "-" and "0"
        // become an empty code before lookup.
        val code = rawCode.trim().uppercase().let { if (it == "-" || it == "0") "" else it }
        val dateStr = fmtBase.format(date)
        // CodeDictionary returns a pair whose first value is the category key used by
        // calculateRekap and the colour choice, and whose second value is the display title.
        val (cat, catTitle) = CodeDictionary.getCategory(code)
        // ARGB colour as a Long per category. izin and cuti share a value, and every other key,
        // including "off", gets the default value.
        val badgeColor = when (cat) {
            "hadir"  -> 0xFF3EE6A8L
            "telat"  -> 0xFFFFCE73L
            "alpha"  -> 0xFFFF8A8AL
            "sakit"  -> 0xFF7CC0FFL
            "izin"   -> 0xFF38BDF8L
            "cuti"   -> 0xFF38BDF8L
            else     -> 0xFF94A3B8L
        }
        // isLate is set only for the "telat" category. The dictionary supplies the description and
        // shift type from the normalised code.
        return AttendanceRecord(
            id            = "$nik-$dateStr",
            dateFormatted = dateStr,
            dayOfWeek     = fmtDay.format(date),
            dayNumber     = fmtDayNum.format(date),
            monthYear     = fmtMonth.format(date),
            epochMillis   = date.time,
            code          = code,
            categoryKey   = cat,
            categoryTitle = catTitle,
            description   = CodeDictionary.getDescription(code),
            isLate        = cat == "telat",
            otHours       = otHours,
            shiftType     = CodeDictionary.getShiftType(code),
            statusColorHex = badgeColor
        )
    }

    // ── Cache data karyawan per NIK ───────────────────────────────────────
    fun cacheEmployeeData(nik: String, employee: Employee, records: List<AttendanceRecord>) {
        // Any JSON or prefs failure is swallowed, so a failed write leaves the previous cache
        // entry in place without throwing.
        runCatching {
            // limitCuti is stored under the key "totalOt", and loadCachedEmployeeData reads that
            // same key back into limitCuti; both sides must change together.
            val empJson = JSONObject()
                .put("nik", employee.nik)
                .put("nama", employee.nama)
                .put("jabatan", employee.jabatan)
                .put("lokasi", employee.lokasi)
                .put("perner", employee.perner)
                .put("fotoUrl", employee.fotoUrl)
                .put("totalOt", employee.limitCuti)

            // Only epochMillis, code and otHours are stored per record. Everything else is rebuilt
            // by buildRecord on load, so dictionary changes also apply to cached data.
            val recArr = JSONArray()
            records.forEach { r ->
                recArr.put(JSONObject()
                    .put("t", r.epochMillis)
                    .put("c", r.code)
                    .put("ot", r.otHours)
                )
            }

            val obj = JSONObject()
                .put("employee", empJson)
                .put("records", recArr)
                .put("savedAt", System.currentTimeMillis())

            // One entry per NIK, overwritten on each call. apply() writes asynchronously, so a
            // read right after may still see the old value in storage.
            prefs.edit().putString(cacheKey(nik), obj.toString()).apply()
        }
    }

    /**
     * Returns null when nothing is cached for this NIK or when the stored JSON cannot be read.
     */
    fun loadCachedEmployeeData(nik: String): Pair<Employee, List<AttendanceRecord>>? {
        val raw = prefs.getString(cacheKey(nik), null) ?: return null
        return runCatching {
            val obj    = JSONObject(raw)
            val empObj = obj.getJSONObject("employee")
            // Missing fields become empty strings. nik falls back to the argument and limitCuti to
            // "0".
            val emp    = Employee(
                nik     = empObj.optString("nik", nik),
                nama    = empObj.optString("nama"),
                jabatan = empObj.optString("jabatan"),
                lokasi  = empObj.optString("lokasi"),
                perner  = empObj.optString("perner"),
                fotoUrl = empObj.optString("fotoUrl"),
                limitCuti = empObj.optString("totalOt", "0")
            )
            // A missing records array yields an employee with an empty record list.
            val recArr  = obj.optJSONArray("records") ?: JSONArray()
            val records = (0 until recArr.length()).mapNotNull { i ->
                val ro = recArr.optJSONObject(i) ?: return@mapNotNull null
                // Non-object entries are skipped. A missing "t" gives 0, i.e. the epoch start
                // date, and a missing "ot" gives 0.0.
                buildRecord(nik, Date(ro.optLong("t")), ro.optString("c"), ro.optDouble("ot", 0.0))
            }.sortedByDescending { it.epochMillis }
            Pair(emp, records)
        }.getOrNull()
    }

    /**
     * Prefix plus NIK, so each employee has a separate cache entry.
     */
    private fun cacheKey(nik: String) = "cache_emp_$nik"

    // ── Session ───────────────────────────────────────────────────────────
    fun getSavedNik(): String?  = prefs.getString(PREF_SAVED_NIK, null)

    /**
     * Dark theme is on when nothing has been saved yet.
     */
    fun isDarkTheme(): Boolean  = prefs.getBoolean(PREF_DARK_THEME, true)
    fun setDarkTheme(enabled: Boolean) = prefs.edit().putBoolean(PREF_DARK_THEME, enabled).apply()

    /**
     * Both values go into one editor, so they are stored together.
     */
    fun saveSession(nik: String, name: String) {
        prefs.edit()
            .putString(PREF_SAVED_NIK, nik)
            .putString(PREF_SAVED_NAME, name)
            .apply()
    }

    /**
     * Removes only the session keys. The theme setting and the per-NIK cache entries remain.
     */
    fun clearSession() {
        prefs.edit().remove(PREF_SAVED_NIK).remove(PREF_SAVED_NAME).apply()
    }

    // ── Ambil & parse data dari Google Sheets ─────────────────────────────
    suspend fun getEmployeeData(nik: String): Pair<Employee, List<AttendanceRecord>> =
        withContext(Dispatchers.IO) {
            // A null from the sheet service becomes an IllegalStateException, so callers must
            // catch it to show the message.
            sheetService.fetchEmployeeData(nik)
                ?: throw IllegalStateException("Data karyawan tidak ditemukan. Periksa NIK atau koneksi.")
        }

    // ── Hitung rekap ──────────────────────────────────────────────────────
    fun calculateRekap(records: List<AttendanceRecord>): RekapSummary {
        // One counter per category, plus the overtime total and the number of records with
        // overtime.
        var hadir = 0; var telat = 0; var sakit = 0
        var izin  = 0; var cuti  = 0; var alpha = 0; var off = 0
        var totalOt = 0.0; var daysWithOt = 0

        // A "hadir" record flagged late counts as telat. Categories not listed fall into no bucket
        // but still count in totalHari.
        records.forEach { r ->
            when (r.categoryKey) {
                "hadir" -> if (r.isLate) telat++ else hadir++
                "telat" -> telat++
                "sakit" -> sakit++
                "izin"  -> izin++
                "cuti"  -> cuti++
                "alpha" -> alpha++
                "off"   -> off++
            }
            // Any positive otHours adds to the total and counts as one overtime day, whatever its
            // category.
            if (r.otHours > 0.0) { totalOt += r.otHours; daysWithOt++ }
        }

        // Overtime is rounded to one decimal: 7.25 becomes round(72.5) = 73, then 7.3. izin and
        // alpha map to the fields ijin and alpa.
        return RekapSummary(
            hadir = hadir, telat = telat, sakit = sakit,
            ijin  = izin,  cuti  = cuti,  alpa = alpha, off = off,
            totalHari = records.size,
            totalOtJam     = Math.round(totalOt * 10.0) / 10.0,
            otHariCount    = daysWithOt
        )
    }

    // ── FingerScan ────────────────────────────────────────────────────────
    fun getFingerScanLogs(nik: String): Flow<List<FingerScanLog>> =
        database.fingerScanDao().getLogsForNik(nik).map { list -> list.map { it.toModel() } }

    // ── Notifikasi (tanpa pesan HRD — pesan HRD ada di getHrMessages) ─────
    fun getNotifications(): Flow<List<PushNotificationItem>> {
        // One formatter serves every emission of this Flow. timeAgo holds an absolute time such as
        // day, Indonesian month abbreviation and HH:mm, not a relative age.
        val fmt = SimpleDateFormat("dd MMM, HH:mm", Locale("id", "ID"))
        // Rows with scanType "message" are removed here, because HR messages are read through
        // getHrMessages instead.
        return database.notificationDao().getAllNotifications().map { list ->
            list.filter { it.scanType != "message" } // pesan HRD tidak ditampilkan di sini
                .map { entity ->
                PushNotificationItem(
                    id          = entity.id,
                    title       = entity.title,
                    body        = entity.body,
                    timestamp   = entity.timestamp,
                    timeAgo     = fmt.format(Date(entity.timestamp)),
                    scanType    = entity.scanType,
                    machineName = entity.machineName,
                    isRead      = entity.isRead,
                    extraData   = entity.extraData
                )
            }
        }
    }

    /**
     * Comes straight from the DAO with no scanType filter, unlike the list from getNotifications.
     */
    fun getUnreadCount() = database.notificationDao().getUnreadCount()

    /**
     * Both mark-as-read calls move the DAO write onto Dispatchers.IO.
     */
    suspend fun markNotificationAsRead(id: Long): Unit =
        withContext(Dispatchers.IO) { database.notificationDao().markAsRead(id) }

    suspend fun markAllNotificationsAsRead(): Unit =
        withContext(Dispatchers.IO) { database.notificationDao().markAllAsRead() }

    // ── Pesan HRD ────────────────────────────────────────────────────────
    /** Simpan pesan ke DB lokal (abaikan pesan yang sudah pernah tersimpan). */
    suspend fun storeHrMessages(messages: List<HrMessage>) = withContext(Dispatchers.IO) {
        // Messages whose id is not numeric are skipped. The countById check means an already
        // stored message is never overwritten, so its local read state is kept.
        val dao = database.hrMessageDao()
        messages.forEach { m ->
            val idLong = m.id.toLongOrNull() ?: return@forEach
            if (dao.countById(idLong) == 0) {
                // A blank title becomes "Pesan HRD", and a non-positive timestamp is replaced by
                // the current time at storage.
                dao.insert(HrMessageEntity(
                    id = idLong,
                    title = m.title.ifBlank { "Pesan HRD" },
                    body = m.body,
                    sender = m.sender,
                    timestamp = if (m.ts > 0) m.ts else System.currentTimeMillis(),
                    isRead = m.read
                ))
            }
        }
    }

    /** Pesan HRD dari DB lokal. */
    fun getHrMessages(): Flow<List<HrMessage>> =
        database.hrMessageDao().getAll().map { list ->
            list.map { e ->
                HrMessage(
                    id = e.id.toString(),
                    title = e.title,
                    body = e.body,
                    sender = e.sender,
                    ts = e.timestamp,
                    read = e.isRead
                )
            }
        }

    /**
     * Unread count of stored HR messages, as reported by the DAO.
     */
    fun getHrUnreadCount() = database.hrMessageDao().getUnreadCount()

    /**
     * A non-numeric id does nothing and raises no error, matching how storeHrMessages skips such
     * ids.
     */
    suspend fun markHrMessageRead(id: String) = withContext(Dispatchers.IO) {
        id.toLongOrNull()?.let { database.hrMessageDao().markAsRead(it) }
    }

    /**
     * Marks every stored HR message read on the IO dispatcher.
     */
    suspend fun markAllHrMessagesRead(): Unit = withContext(Dispatchers.IO) {
        database.hrMessageDao().markAllAsRead()
    }

    /**
     * Always returns an empty list; articles are only available through fetchMading.
     */
    fun getMadingArticles(): List<MadingArticle> {
        // Tidak ada mock data.
        return emptyList()
    }

    // ── Mapper ────────────────────────────────────────────────────────────
    private fun FingerScanEntity.toModel() = FingerScanLog(
        id              = id,
        nik             = nik,
        namaKaryawan    = namaKaryawan,
        scanTimeMillis  = scanTimeMillis,
        timeDisplay     = timeDisplay,
        dateDisplay     = dateDisplay,
        scanType        = runCatching { ScanType.valueOf(scanType) }.getOrDefault(ScanType.MASUK),
        machineId       = machineId,
        machineName     = machineName,
        location        = location,
        verificationMode = verificationMode,
        verifyScore     = verifyScore,
        isSuccess       = isSuccess
    )

    /**
     * Any non-positive id is stored as 0. scanType is written as the enum name, which toModel
     * parses back with valueOf and falls back to MASUK when the string is not recognised.
     */
    private fun FingerScanLog.toEntity() = FingerScanEntity(
        id              = if (id > 0) id else 0,
        nik             = nik,
        namaKaryawan    = namaKaryawan,
        scanTimeMillis  = scanTimeMillis,
        timeDisplay     = timeDisplay,
        dateDisplay     = dateDisplay,
        scanType        = scanType.name,
        machineId       = machineId,
        machineName     = machineName,
        location        = location,
        verificationMode = verificationMode,
        verifyScore     = verifyScore,
        isSuccess       = isSuccess
    )
}
