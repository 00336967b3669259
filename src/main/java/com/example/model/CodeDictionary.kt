/*
 * Classifies attendance codes in three independent ways. getCategory sorts a code into a category
 * key and an Indonesian title using the code sets, getDescription looks up its sentence in
 * DEFINITIONS, and getShiftType infers the shift from the code's prefix. Each function trims and
 * uppercases its input first, so " s11" and "S11" give the same answers. The functions share only
 * read-only tables and need no call order. A code can be in PRESENCE_CODES yet have no DEFINITIONS
 * entry, as with "EM", and it then gets the generic description.
 */
package com.example.model

/**
 * Core dictionary containing the list of attendance codes and their meanings.
 */
object CodeDictionary {
    // Translation table from attendance code to its description
    val DEFINITIONS = mapOf(
        // Shift Siang
        "S" to "Ontime, Shift Siang",
        "S11" to "Telat <1 jam, Shift Siang",
        "S10" to "Telat >1 jam, Shift Siang",
        "S9" to "Telat >2 jam, Shift Siang",
        "S8" to "Telat >3 jam, Shift Siang",

        // Shift Siang (E-prefixed)
        "ES" to "Ontime, Shift Siang",
        "ES11" to "Telat <1 jam, Shift Siang",
        "ES10" to "Telat >1 jam, Shift Siang",
        "ES9" to "Telat >2 jam, Shift Siang",

        // Shift Malam
        "M" to "Ontime, Shift Malam",
        "M11" to "Telat <1 jam, Shift Malam",
        "M10" to "Telat >1 jam, Shift Malam",
        "M9" to "Telat >2 jam, Shift Malam",
        "M8" to "Telat >3 jam, Shift Malam",

        // Absensi Alpha & Status Khusus
        "A" to "Mangkir tanpa keterangan (Alpha)",
        "L" to "Libur Perusahaan/Nasional",
        "OFF" to "Hari Off Karyawan",
        "CT" to "Cuti Tahunan",
        "FB" to "Fieldbreak",
        "SJ" to "Sakit Rawat Jalan",
        "SI" to "Sakit Rawat Inap",
        "SC" to "Sakit Kontrol",
        "SAKIT" to "Sakit dengan Surat Dokter",
        "WAITING" to "Masih diproses Tim HR",

        // Shift Siang (B-suffixed)
        "SB" to "Ontime, Shift Siang",
        "SB10" to "Telat >1 jam, Shift Siang",
        "SB9" to "Telat >2 jam, Shift Siang",
        "ESB" to "Ontime, Shift Siang",

        // Shift Malam (B-suffixed)
        "MB" to "Ontime, Shift Malam",
        "MB11" to "Telat <1 jam, Shift Malam",
        "MB10" to "Telat >1 jam, Shift Malam",
        "MB9" to "Telat >2 jam, Shift Malam",
        "EMB" to "Ontime, Shift Malam",

        // Dinas
        "DS" to "Dinas, Shift Siang",
        "DM" to "Dinas, Shift Malam",
        "DSB" to "Dinas, Shift Siang",
        "DMB" to "Dinas, Shift Malam",

        // Hadir Hari Libur
        "HLS" to "Hadir Hari Libur, Shift Siang",
        "HLM" to "Hadir Hari Libur, Shift Malam",
        "HLSB" to "Hadir Hari Libur, Shift Siang",
        "HLMB" to "Hadir Hari Libur, Shift Malam",

        // Misc
        "SHO" to "Shift Hari Off",
        "DHO" to "Dinas Hari Off",
        "IC" to "Izin Potong Cuti",
        "ID" to "Izin Dispensasi Perusahaan",

        // Pulang Cepat
        "SBPC" to "Pulang Cepat, Shift Siang",
        "MBPC" to "Pulang Cepat, Shift Malam",
        "SPC" to "Pulang Cepat, Shift Siang",
        "MPC" to "Pulang Cepat, Shift Malam"
    )

    // Codes counted as presence; a trailing digit marks lateness
    private val PRESENCE_CODES = setOf(
        "S", "S11", "S10", "S9", "S8",
        "ES", "ES11", "ES10", "ES9",
        "SPC", "ESPC",
        "M", "M11", "M10", "M9", "M8",
        "EM", "EM11", "EM10", "EM9", "MPC", "EMPC",
        "SB", "SB10", "SB9", "ESB", "ESB10", "ESB9", "SBPC", "ESBPC",
        "MB", "MB11", "MB10", "MB9", "EMB", "EMB11", "EMB10", "EMB9", "MBPC", "EMBPC",
        "PS", "PS10", "PS9", "EPS", "EPS10", "EPS9", "CPS",
        "SLP", "ESLP",
        "PM", "PM9", "EPM", "EPM9", "CPM",
        "OS", "OS11", "OS10", "OS9", "OM", "OM11", "OM10", "OM9",
        "OSB", "OSB11", "OSB10", "OSB9", "OMB", "OMB11", "OMB10", "OMB9",
        "HLS", "HLS11", "HLS10", "HLS9", "HLSPC", "HLM", "HLM11", "HLM10", "HLM9", "HLMPC",
        "HLSB", "HLSB10", "HLSB9", "HLSBPC", "HLMB", "HLMB10", "HLMB9", "HLMBPC",
        "HLPM", "HLPM9", "HLPM8",
        "DS", "EDS", "DM", "EDM", "DSB", "EDSB", "DMB", "EDMB", "DPM", "EDPM",
        "DHO", "SHO"
    )
    /**
     * Checked only after PRESENCE_CODES. getShiftType also uses this set to keep these S-prefixed
     * codes out of Shift Siang.
     */
    private val SAKIT_CODES = setOf("SJ", "SI", "SC", "SAKIT")
    private val IZIN_CODES = setOf("IC", "ID")
    private val CUTI_CODES = setOf("CT")

    /**
     * Maps a single attendance code string to its categorical key and Indonesian title.
     */
    fun getCategory(code: String): Pair<String, String> {
        // Normalising here makes every lookup case- and whitespace-insensitive, and a blank or
        // all-space code becomes empty.
        val cleaned = code.trim().uppercase()
        if (cleaned.isEmpty()) {
            return "empty" to "Kosong"
        }
        if (PRESENCE_CODES.contains(cleaned)) {
            val last = cleaned.lastOrNull()
            // A trailing digit marks lateness: "S11" and "HLPM8" give telat, while "S", "SPC" and
            // "DHO" give hadir. Codes outside PRESENCE_CODES never reach this test.
            if (last != null && last.isDigit()) {
                return "telat" to "Telat"
            }
            return "hadir" to "Hadir"
        }
        if (SAKIT_CODES.contains(cleaned)) return "sakit" to "Sakit"
        if (IZIN_CODES.contains(cleaned)) return "izin" to "Izin"
        if (CUTI_CODES.contains(cleaned)) return "cuti" to "Cuti"
        if (cleaned == "A") return "alpha" to "Alpha"
        // These are the same three codes that getShiftType maps to Off.
        if (cleaned == "OFF" || cleaned == "L" || cleaned == "FB") {
            return "off" to "Libur / Off"
        }
        if (cleaned == "WAITING") {
            return "waiting" to "Proses HR"
        }
        // Unknown codes fall through to "lain" with the cleaned code as the title, so "xyz" gives
        // ("lain", "XYZ").
        return "lain" to cleaned
    }

    /**
     * Retrieves the descriptive sentence of an attendance code.
     */
    fun getDescription(code: String): String {
        val cleaned = code.trim().uppercase()
        // The fallback runs only for codes absent from DEFINITIONS. Blank input gives the
        // no-record sentence, and "em" gives "Kode absensi: EM".
        return DEFINITIONS[cleaned] ?: if (cleaned.isEmpty()) "Tidak ada absensi tercatat" else "Kode absensi: $cleaned"
    }

    /**
     * Infers shift context from code prefix.
     */
    fun getShiftType(code: String): String {
        val cleaned = code.trim().uppercase()
        // The night test runs first, so every code beginning with M, such as "MBPC", is Shift
        // Malam. "EM..." and "HLM..." codes need their own prefixes because they start with E or
        // H.
        if (cleaned.startsWith("M") || cleaned.startsWith("EM") || cleaned.startsWith("HLM")) {
            return "Shift Malam"
        }
        // Codes starting with S count as day shift except the sick codes, so "SHO" gives Shift
        // Siang while "SJ" falls through to Reguler.
        if ((cleaned.startsWith("S") && cleaned !in SAKIT_CODES) || cleaned.startsWith("ES") || cleaned.startsWith("HLS")) {
            return "Shift Siang"
        }
        // Reached only by codes not matched above, so "DS", "DM" and "DHO" all give Dinas instead
        // of a shift.
        if (cleaned.startsWith("D")) {
            return "Dinas"
        }
        if (cleaned == "OFF" || cleaned == "L" || cleaned == "FB") {
            return "Off"
        }
        // Blank input, sick codes and codes like "A" or "OS" end here.
        return "Reguler"
    }
}
