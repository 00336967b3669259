/*
 * Downloads a published spreadsheet as CSV over HTTP and turns its rows into Employee objects and,
 * for one employee, a list of AttendanceRecord values sorted by date. Both public fetchers run on
 * the IO dispatcher, build the request URL the same way, parse the body with parseCsv and treat
 * row 0 as the header row. fetchAllEmployees reads only fixed leading columns of every data row.
 * fetchEmployeeData picks one row by its first column and passes it, with the headers, to
 * processEmployeeData, which finds attendance and overtime columns by their header text. Failures
 * end as null or an empty list rather than a thrown exception.
 */
package com.example.data.remote

import com.example.model.AttendanceRecord
import com.example.model.CodeDictionary
import com.example.model.Employee
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.concurrent.TimeUnit

class GoogleSheetService {
    companion object {
        const val SPREADSHEET_URL = "https://docs.google.com/spreadsheets/d/e/YOUR_PUBLISHED_SHEET_ID/pub?output=csv"
        const val FOTO_BASE_URL = "https://photos.example/absen/foto_karyawan/"
    }

    /**
     * One client is shared by every call. A connect slower than 12 seconds or a read stall longer
     * than 15 seconds throws, and the callers' catch blocks turn that into null or an empty list.
     */
    private val client = OkHttpClient.Builder()
        .connectTimeout(12, TimeUnit.SECONDS)
        .readTimeout(15, TimeUnit.SECONDS)
        .build()

    /**
     * Returns null on a non-success status, a missing body, an empty CSV, no data row whose
     * trimmed first column equals the trimmed targetNik, or any exception. The blocking execute
     * call is acceptable here because the whole body runs on Dispatchers.IO.
     */
    suspend fun fetchEmployeeData(targetNik: String): Pair<Employee, List<AttendanceRecord>>? = withContext(Dispatchers.IO) {
        try {
            // The current time in milliseconds is appended as the t query parameter, so each call
            // requests a different URL.
            val csvUrl = serverUrl("$SPREADSHEET_URL&t=${System.currentTimeMillis()}")
            val request = Request.Builder()
                .url(csvUrl)
                .build()

            val response = client.newCall(request).execute()
            // The response is closed here before giving up on a non-success status.
            if (!response.isSuccessful) { response.close(); return@withContext null }

            val csvText = response.body?.string() ?: return@withContext null
            val rows = parseCsv(csvText)
            if (rows.isEmpty()) return@withContext null

            val headers = rows[0]
            val dataRows = rows.drop(1)

            // Row 0 has already been dropped, so the header row is never chosen. With duplicate
            // NIKs, the first matching data row wins.
            val targetRow = dataRows.firstOrNull { row ->
                row.isNotEmpty() && row[0].trim() == targetNik.trim()
            } ?: return@withContext null

            // Process the target row
            processEmployeeData(targetRow, headers)
        } catch (e: Exception) {
            e.printStackTrace()
            null
        }
    }

    /**
     * Uses the same download as fetchEmployeeData but returns every employee without attendance
     * data. Any failure, including an exception, yields an empty list and is not logged.
     */
    suspend fun fetchAllEmployees(): List<Employee> = withContext(Dispatchers.IO) {
        try {
            val csvUrl = serverUrl("$SPREADSHEET_URL&t=${System.currentTimeMillis()}")
            val request = Request.Builder()
                .url(csvUrl)
                .build()

            val response = client.newCall(request).execute()
            if (!response.isSuccessful) { response.close(); return@withContext emptyList() }

            val csvText = response.body?.string() ?: return@withContext emptyList()
            val rows = parseCsv(csvText)
            // A CSV holding only the header row has no employees.
            if (rows.size <= 1) return@withContext emptyList()

            val dataRows = rows.drop(1)

            dataRows.mapNotNull { row ->
                if (row.size > 1 && row[0].isNotBlank()) {
                    val nik = row[0].trim()
                    val nama = row.getOrNull(1)?.trim() ?: ""
                    val jabatan = row.getOrNull(2)?.trim() ?: ""
                    val bagian = row.getOrNull(3)?.trim() ?: ""
                    // The leave limit stays a string. A missing column 35 gives "0", and a decimal
                    // comma becomes a dot, so "12,5" is stored as "12.5".
                    val limitCutiStr = row.getOrNull(35)?.trim() ?: "0"
                    val limitCuti = limitCutiStr.replace(',', '.')
                    
                    Employee(
                        nik = nik,
                        nama = nama,
                        jabatan = jabatan,
                        lokasi = bagian,
                        fotoUrl = serverUrl("$FOTO_BASE_URL$nik.jpg"),
                        limitCuti = limitCuti
                    )
                } else {
                    null
                }
            }
        } catch (e: Exception) {
            emptyList()
        }
    }

    /**
     * Builds the Employee from fixed columns 0 to 3 and 35, plus the header named perner. It then
     * turns every header of the form dd/MM/yyyy into one AttendanceRecord. Short rows fall back to
     * defaults such as "Karyawan" or "Staff" instead of failing.
     */
    private fun processEmployeeData(row: List<String>, headers: List<String>): Pair<Employee, List<AttendanceRecord>> {
        val nik = row.getOrNull(0)?.trim() ?: ""
        val nama = row.getOrNull(1)?.trim() ?: "Karyawan"
        val jabatan = row.getOrNull(2)?.trim() ?: "Staff"
        val bagian = row.getOrNull(3)?.trim() ?: "Sungai Dua"
        
        // Read leave limit (sisa cuti) directly from index 35
        val limitCutiStr = row.getOrNull(35)?.trim() ?: "0"
        val limitCuti = limitCutiStr.replace(',', '.')
        
        // Get Perner from column named "perner"
        val pernerIndex = headers.indexOfFirst { it.trim().equals("perner", ignoreCase = true) }
        // A missing perner header, or a row too short to reach that column, leaves perner empty.
        val perner = if (pernerIndex >= 0 && pernerIndex < row.size) row[pernerIndex].trim() else ""
        
        val fotoUrl = serverUrl("$FOTO_BASE_URL${nik}.jpg")

        val employee = Employee(
            nik = nik,
            nama = nama,
            jabatan = jabatan,
            lokasi = bagian,
            perner = perner,
            fotoUrl = fotoUrl,
            limitCuti = limitCuti
        )

        // Extract attendance columns (which have names in date format 'dd/MM/yyyy')
        val attendanceColumns = mutableListOf<Pair<Int, String>>()
        val otColumns = mutableMapOf<String, Int>() // map 'dd/MM/yyyy' -> column index of OT hours

        // A header counts as an attendance date only if it is exactly two digits, slash, two
        // digits, slash, four digits, so "5/3/2024" is ignored.
        val columnPattern = Regex("^\\d{2}/\\d{2}/\\d{4}$")
        val otPattern = Regex("^OT\\s+(\\d{2}/\\d{2}/\\d{4})$", RegexOption.IGNORE_CASE)
        
        for (i in headers.indices) {
            val headerText = headers[i].trim()
            if (columnPattern.matches(headerText)) {
                attendanceColumns.add(i to headerText)
            } else {
                // An overtime header such as "ot 05/03/2024" (any case, one or more spaces) is
                // stored under the key "05/03/2024". That key is later looked up with the
                // attendance header's text. If two OT headers share a date, the later column wins.
                val otMatch = otPattern.find(headerText)
                if (otMatch != null) {
                    val dateStr = otMatch.groupValues[1]
                    otColumns[dateStr] = i
                }
            }
        }

        val dateFormat = SimpleDateFormat("dd/MM/yyyy", Locale.getDefault())
        val dayFormat = SimpleDateFormat("EEE", Locale("id", "ID"))
        val monthFormat = SimpleDateFormat("MMMM yyyy", Locale("id", "ID"))

        // Each attendance column yields at most one record. A parse failure or any exception in
        // the block drops only that date.
        val records = attendanceColumns.mapNotNull { (colIdx, dateStr) ->
            try {
                val date = dateFormat.parse(dateStr) ?: return@mapNotNull null
                val rawCode = row.getOrNull(colIdx)?.trim()?.uppercase() ?: ""
                // Cell text is uppercased, and "-" or "0" become the same empty code as a blank
                // cell.
                val codeStr = if (rawCode == "-" || rawCode == "0") "" else rawCode
                
                // Fetch overtime hours for this date
                var hours = 0.0
                val otIdx = otColumns[dateStr]
                // With no OT column for the date, or a row too short to reach it, hours stay 0.0.
                // For example, "1,5" becomes 1.5, while unparsable text also gives 0.0.
                if (otIdx != null && otIdx < row.size) {
                    val otValStr = row[otIdx].trim().replace(',', '.')
                    hours = otValStr.toDoubleOrNull() ?: 0.0
                }

                val category = CodeDictionary.getCategory(codeStr)
                val categoryId = category.first
                val categoryTitle = category.second
                
                val isTelat = categoryId == "telat"
                val description = CodeDictionary.getDescription(codeStr)
                val shiftType = CodeDictionary.getShiftType(codeStr)
                
                val dayNum = SimpleDateFormat("dd", Locale.getDefault()).format(date)
                val dayName = dayFormat.format(date)
                val monthName = monthFormat.format(date)

                // Any category id outside the listed cases gets the else color.
                val colorLong = when (categoryId) {
                    "hadir" -> 0xFF3EE6A8L
                    "telat" -> 0xFFFFCE73L
                    "sakit" -> 0xFF7CC0FFL
                    "izin", "cuti" -> 0xFF38BDF8L
                    "alpha" -> 0xFFFF8A8AL
                    else -> 0xFF94A3B8L
                }

                // The id joins the NIK and the header date, for example "123-05/03/2024".
                AttendanceRecord(
                    id = "$nik-$dateStr",
                    dateFormatted = dateStr,
                    dayOfWeek = dayName,
                    dayNumber = dayNum,
                    monthYear = monthName,
                    epochMillis = date.time,
                    code = codeStr,
                    categoryKey = categoryId,
                    categoryTitle = categoryTitle,
                    description = description,
                    isLate = isTelat,
                    otHours = hours,
                    shiftType = shiftType,
                    statusColorHex = colorLong
                )
            } catch (e: Exception) {
                null
            }
        }
        
        // Return sorted descending by date (latest first)
        return employee to records.sortedByDescending { it.epochMillis }
    }

    /**
     * Splits on LF or CRLF, skips blank lines, then walks each line one character at a time. A
     * double quote only toggles inQuotes and is never appended, so commas inside quotes stay part
     * of the field. Rows can differ in length, which is why callers use getOrNull and size checks.
     */
    private fun parseCsv(csv: String): List<List<String>> {
        val rows = mutableListOf<List<String>>()
        val lines = csv.split(Regex("\\r?\\n"))
        
        for (line in lines) {
            if (line.isBlank()) continue
            
            // Parse CSV line with quoted comma support
            val cols = mutableListOf<String>()
            var inQuotes = false
            val sb = StringBuilder()
            
            for (c in line) {
                when (c) {
                    '"' -> {
                        inQuotes = !inQuotes
                    }
                    ',' -> {
                        if (inQuotes) {
                            sb.append(c)
                        } else {
                            cols.add(sb.toString().trim().removeSurrounding("\""))
                            sb.setLength(0)
                        }
                    }
                    else -> {
                        sb.append(c)
                    }
                }
            }
            // The last field has no trailing comma, so it is added after the loop. As a result, a
            // line ending in a comma gets an empty final field.
            cols.add(sb.toString().trim().removeSurrounding("\""))
            rows.add(cols)
        }
        return rows
    }
}
