/*
 * Checks the attendance rules against the real classes: CodeDictionary lookups, GoogleSheetService
 * turning a sheet row into an Employee and dated AttendanceRecords, and AttendanceRepository's
 * rekap totals, history merge and per-NIK cache. In one test a MockWebServer serves the sheet,
 * reached through the app.server.origin property. The rec helper builds records relative to today,
 * and all dates go through the same dd/MM/yyyy formatter, so the tests hold on any run day.
 */
package com.example

import android.app.Application
import android.content.Context
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.example.data.local.AppDatabase
import com.example.data.remote.GoogleSheetService
import com.example.data.repository.AttendanceRepository
import com.example.model.AttendanceRecord
import com.example.model.CodeDictionary
import com.example.model.Employee
import com.example.model.RekapSummary
import com.example.service.NotificationHelper
import java.time.LocalDate
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

/** The attendance rules: code dictionary, sheet CSV, rekap, history merge, per-NIK cache. */
@RunWith(AndroidJUnit4::class)
class DataRulesTest {
    @get:Rule val stub = StubServerRule()
    private val app: Application = ApplicationProvider.getApplicationContext()
    /**
     * Created on first use, so the sheet and dictionary tests never open the database. JUnit makes
     * a new test instance per test, so each test gets a fresh repository.
     */
    private val repo by lazy { AttendanceRepository(app, AppDatabase.getDatabase(app), GoogleSheetService(), NotificationHelper(app)) }
    private val dmy = DateTimeFormatter.ofPattern("dd/MM/yyyy")

    @Test
    fun codeDictionaryCategorisesShiftsAndDescribes() {
        // Inputs are expected to be trimmed and upper-cased before lookup. " s11 " reads as S11
        // (telat) and a blank cell as empty. The unknown " zz" falls into lain, while the pair's
        // second part keeps the cleaned code "ZZ".
        val cat = listOf(" s11 ", "SB", "SHO", "HLPM8", "SJ", "IC", "CT", "A", "FB", "WAITING", " ", " zz")
            .map { CodeDictionary.getCategory(it).first }
        assertEquals(listOf("telat", "hadir", "hadir", "telat", "sakit", "izin", "cuti", "alpha", "off", "waiting", "empty", "lain"), cat)
        assertEquals("ZZ", CodeDictionary.getCategory(" zz").second)
        // The shift type goes by code: EM10 and HLM give Shift Malam, ES and HLSB give Shift
        // Siang, DS gives Dinas and L gives Off. Both A and the empty code fall back to Reguler.
        val shift = listOf("EM10", "HLM", "ES", "HLSB", "DS", "L", "A", "").map { CodeDictionary.getShiftType(it) }
        assertEquals(listOf("Shift Malam", "Shift Malam", "Shift Siang", "Shift Siang", "Dinas", "Off", "Reguler", "Reguler"), shift)
        // A known code gets its own description and an unknown one (EM) a generic "Kode absensi:
        // EM". A blank one gets the no-attendance text.
        assertEquals(listOf("Telat <1 jam, Shift Siang", "Kode absensi: EM", "Tidak ada absensi tercatat"),
            listOf("s11", "EM", " ").map { CodeDictionary.getDescription(it) })
    }

    @Test
    fun sheetRowBecomesEmployeeAndDatedRecords() {
        // The padded NIK must still match Andi's row. The !! fails the test if no row is found.
        val (emp, recs) = runBlocking { GoogleSheetService().fetchEmployeeData(" $ANDI_NIK ") }!!
        assertEquals(Employee(ANDI_NIK, "Andi Pratama", "Operator Dump Truck", "Pit Utara", "50012345", emp.fotoUrl, "8.5"), emp)
        assertEquals(31, recs.size)
        val today = LocalDate.now()
        assertEquals(today.format(dmy), recs.first().dateFormatted)
        assertEquals(recs.sortedByDescending { it.epochMillis }, recs)
        // single() also fails the test if two records share a date.
        fun on(daysAgo: Long) = recs.single { it.dateFormatted == today.minusDays(daysAgo).format(dmy) }
        // today has "-" in the sheet; "1,5" hours of overtime
        assertEquals(listOf("", "empty", 0.0), on(0).let { listOf(it.code, it.categoryKey, it.otHours) })
        assertEquals(listOf("M", "hadir", 1.5, "Shift Malam"), on(6).let { listOf(it.code, it.categoryKey, it.otHours, it.shiftType) })
        // Three days ago is S11, a late code. The record id is the NIK, a dash and that day's
        // dd/MM/yyyy date.
        assertEquals(listOf("S11", true, "$ANDI_NIK-${on(3).dateFormatted}"), on(3).let { listOf(it.code, it.isLate, it.id) })
        // epochMillis is the start of that day in the system zone, not UTC midnight.
        assertEquals(today.minusDays(9).atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli(), on(9).epochMillis)
        assertEquals("alpha", on(9).categoryKey)
        assertNull(runBlocking { GoogleSheetService().fetchEmployeeData("99999999") })
    }

    @Test
    fun sheetCsvQuotesBlankLinesHeadersAndFailures() {
        // Setting app.server.origin makes the sheet fetch read the responses queued below, in
        // order.
        val web = MockWebServer().apply { start() }
        System.setProperty("app.server.origin", web.url("/").toString())
        val head = "NIK,Nama,Jabatan,Bagian,01/03/2025,02/03/2025,ot 01/03/2025,PERNER"
        // The body covers the parser's edge cases: a leading CRLF, a blank line after the header,
        // and a quoted name holding a comma. It also has a quoted "2,5" with a decimal comma,
        // padded cells, mixed \r\n and \n endings, and a second row for NIK 7.
        val csv = "\r\n$head\r\n\r\n7,\"Sari, S.T.\",Staf,Site, 0 ,es9,\"2,5\",  P7 \n7,Dobel,,,S,S,,\n"
        web.enqueue(MockResponse().setBody(csv))
        web.enqueue(MockResponse().setResponseCode(500))
        val (emp, recs) = runBlocking { GoogleSheetService().fetchEmployeeData("7") }!!
        // The first matching row wins over "Dobel", and the padded PERNER is trimmed.
        assertEquals(listOf("Sari, S.T.", "P7", "0"), listOf(emp.nama, emp.perner, emp.limitCuti))
        // Only the two dated columns become records, newest first. The 02/03 "es9" becomes the
        // late code ES9, and the " 0 " cell for 01/03 gives an empty code.
        assertEquals(listOf("ES9" to "telat", "" to "empty"), recs.map { it.code to it.categoryKey })
        // The "ot 01/03/2025" column gives the 01/03 record 2.5 hours. 02/03 has no ot column, so
        // its record has 0.0.
        assertEquals(listOf(0.0, 2.5), recs.map { it.otHours })
        // The second queued response is HTTP 500, so this fetch must return null.
        assertNull(runBlocking { GoogleSheetService().fetchEmployeeData("7") })
        web.shutdown()
    }

    @Test
    fun rekapCountsCategoriesLateAndOvertime() {
        // Eleven records, one per day. Day 2 is hadir but late, so it counts with day 3 under
        // telat (2), leaving hadir at 2 (days 1 and 9). Overtime 2.25 + 5.0 = 7.25 is expected as
        // 7.3, and otHariCount counts the 2 days that have overtime. totalHari is 11, so the empty
        // and lain days still count.
        val recs = listOf(rec("hadir", 1), rec("hadir", 2, late = true), rec("telat", 3), rec("sakit", 4), rec("izin", 5),
            rec("cuti", 6), rec("alpha", 7), rec("off", 8, ot = 2.25), rec("hadir", 9, ot = 5.0), rec("empty", 10), rec("lain", 11))
        assertEquals(RekapSummary(hadir = 2, telat = 2, sakit = 1, ijin = 1, cuti = 1, alpa = 1, off = 1, totalHari = 11, totalOtJam = 7.3, otHariCount = 2),
            repo.calculateRekap(recs))
        assertEquals(RekapSummary(), repo.calculateRekap(emptyList()))
    }

    @Test
    fun mergeKeepsSheetRecordOnSameDateAndSortsNewestFirst() {
        val sheet = listOf(rec("hadir", 3), rec("telat", 1))
        val server = listOf(rec("alpha", 1), rec("sakit", 2), rec("cuti", 5))
        // Day 1 is in both lists, and the sheet's telat wins over the server's alpha. The merged
        // list is newest first: days 1, 2, 3, 5.
        assertEquals(listOf("telat", "sakit", "hadir", "cuti"), repo.mergeHistory(sheet, server).map { it.categoryKey })
    }

    @Test
    fun cacheIsKeptPerNikAndRulesRecomputedOnLoad() {
        val andi = Employee(ANDI_NIK, "Andi", "Operator", "Pit Utara", "50012345", "http://foto/a.jpg", "8.5")
        val siti = Employee("10230046", "Siti", "Admin", "HC")
        // The cached record has a stale category: code " s11 " stored as hadir.
        val stale = rec("hadir", 2, ot = 1.5).copy(code = " s11 ")
        repo.cacheEmployeeData(ANDI_NIK, andi, listOf(rec("off", 3).copy(code = "OFF"), stale))
        repo.cacheEmployeeData("10230046", siti, emptyList())

        val (e, r) = repo.loadCachedEmployeeData(ANDI_NIK)!!
        assertEquals(andi, e)
        // On load, the code and category are worked out again from the stored code, so " s11 "
        // comes back as S11/telat. The list is also reordered newest first, day 2 before day 3.
        assertEquals(listOf("S11" to "telat", "OFF" to "off"), r.map { it.code to it.categoryKey })
        // Date, epoch and overtime are kept as stored, while isLate follows the recomputed
        // category.
        assertEquals(listOf(stale.epochMillis, stale.dateFormatted, 1.5, true), r[0].let { listOf(it.epochMillis, it.dateFormatted, it.otHours, it.isLate) })
        assertEquals(siti to emptyList<AttendanceRecord>(), repo.loadCachedEmployeeData("10230046"))
        assertNull(repo.loadCachedEmployeeData("10230047"))
        // Writes unparsable JSON under the key the cache uses for this NIK. Loading must then give
        // null rather than throw.
        app.getSharedPreferences("jb_employee_prefs", Context.MODE_PRIVATE).edit().putString("cache_emp_10230047", "{rusak").commit()
        assertNull(repo.loadCachedEmployeeData("10230047"))
    }

    /** A record [daysAgo] days before today with the given category. */
    private fun rec(key: String, daysAgo: Long, late: Boolean = key == "telat", ot: Double = 0.0): AttendanceRecord {
        // late defaults to true only for telat. The id uses days-ago, not the date, so it never
        // equals a sheet record's id.
        val d = LocalDate.now().minusDays(daysAgo)
        return AttendanceRecord("$ANDI_NIK-$daysAgo", d.format(dmy), "", "", "", d.atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli(),
            "", key, key, "", late, ot, "", 0L)
    }
}
