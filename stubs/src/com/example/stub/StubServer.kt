/*
 * Each request goes through handle, which lets route pick an endpoint by path alone and turns a
 * thrown Fail into a JSON error with that status, and any other exception into a 500. POST
 * endpoints read a JSON object body and GET endpoints take none. Endpoints for a registered phone
 * find it in the in-memory device map by the X-Device-Secret header; login, register, and the
 * verify-then-register-token ticket flow fill that map. Employees and day codes are read once when
 * the server is constructed, while version.properties, the APK and mading.json are read again on
 * every request.
 */
package com.example.stub

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.security.MessageDigest
import java.security.SecureRandom
import java.time.LocalDate
import java.time.LocalTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Collections
import java.util.Locale
import java.util.Properties
import java.util.concurrent.ConcurrentHashMap

/**
 * Stub server standing in for every server the app calls: the account backend
 * (/api/app/account/...), ADMS (/api/app/...), the absen server (rekap.php, riwayat.php,
 * version.php and its APK), the portal's mading and the published attendance sheet. The app
 * reaches it when the JVM system property "app.server.origin" names its [origin]: every URL keeps
 * its path and query, so one server serves all paths.
 *
 * Everything is computed from the data files in [dataDir] (each CSV says what it holds in its first line): employees.csv,
 * kode_absen.csv, kode_kategori.csv, scans.csv, messages.csv, mading.json, version.properties and
 * the APK it names. Dates in the data are days relative to today ("hari": 0 = today, -1 =
 * yesterday), so the data stays current. Accounts bound by registration, devices, tickets, read
 * marks and feedback live in memory for the server's lifetime.
 */
class StubServer(private val dataDir: File = File("stubs/data")) {

    private class Employee(
        val nik: String, val nama: String, val jabatan: String, val bagian: String, val perner: String,
        val dob: LocalDate?, val phone: String, val enrollCode: String, val sistemUpah: String, val sisaCuti: String,
    )

    class Device(val nik: String, @Volatile var fcmToken: String?, val label: String, val platform: String)

    private class Fail(val status: Int, message: String) : Exception(message)

    private class Reply(val status: Int, val type: String, val body: ByteArray)

    private val employees = readCsv("employees.csv").associate { r ->
        r.getValue("nik") to Employee(
            r.getValue("nik"), r.getValue("nama"), r.getValue("jabatan"), r.getValue("bagian"), r.getValue("perner"),
            parseDate(r.getValue("tgl_lahir")), r.getValue("telepon"), r.getValue("kode_enroll"),
            r.getValue("sistem_upah"), r.getValue("sisa_cuti"),
        )
    }
    /** Google account email (lower case) -> NIK; seeded with accounts already bound. */
    private val accounts = ConcurrentHashMap(
        readCsv("employees.csv").filter { it.getValue("email").isNotBlank() }
            .associate { it.getValue("email").lowercase() to it.getValue("nik") }
    )
    private val dayCodes = readCsv("kode_absen.csv")
    private val categories = readCsv("kode_kategori.csv").associate { it.getValue("kode") to it.getValue("kategori") }
    private val scanRows = readCsv("scans.csv")
    private val messageRows = readCsv("messages.csv")
    /** "nik:id" of each message that has been read. */
    private val readMarks: MutableSet<String> = ConcurrentHashMap.newKeySet<String>().apply {
        messageRows.filter { it["dibaca"] == "1" }.forEach { add(it.getValue("nik") + ":" + it.getValue("id")) }
    }
    private val devices = ConcurrentHashMap<String, Device>()
    /** Verification ticket -> (NIK, expiry millis). */
    private val tickets = ConcurrentHashMap<String, Pair<String, Long>>()
    private val feedbackStore = Collections.synchronizedList(ArrayList<Map<String, Any?>>())

    private val random = SecureRandom()
    private var server: HttpServer? = null

    val port: Int get() = server?.address?.port ?: error("StubServer belum berjalan")
    val origin: String get() = "http://127.0.0.1:$port"

    /** Binds to 127.0.0.1; port 0 picks a free port. */
    fun start(port: Int = 0): StubServer {
        val s = HttpServer.create(InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0)
        s.createContext("/") { handle(it) }
        s.start()
        server = s
        return this
    }

    fun stop() {
        server?.stop(0)
        server = null
    }

    /** Feedback stored so far, oldest first. */
    fun feedback(): List<Map<String, Any?>> = synchronized(feedbackStore) { feedbackStore.toList() }

    /** Devices currently registered for [nik]. */
    fun devicesOf(nik: String): List<Device> = devices.values.filter { it.nik == nik }

    /** Ids of [nik]'s HR messages not yet read. */
    fun unreadMessageIds(nik: String): List<Long> =
        messageRows.filter { it["nik"] == nik && (nik + ":" + it["id"]) !in readMarks }.map { it.getValue("id").toLong() }

    private fun handle(ex: HttpExchange) {
        val reply = try {
            route(ex, ex.requestURI.path)
        } catch (f: Fail) {
            json(mapOf("ok" to false, "error" to f.message), f.status)
        } catch (e: Exception) {
            json(mapOf("ok" to false, "error" to "Kesalahan server: ${e.message}"), 500)
        }
        ex.responseHeaders.add("Content-Type", reply.type)
        ex.sendResponseHeaders(reply.status, if (reply.body.isEmpty()) -1 else reply.body.size.toLong())
        ex.responseBody.use { it.write(reply.body) }
    }

    private fun route(ex: HttpExchange, path: String): Reply = when {
        path == "/api/app/account/login" -> json(login(body(ex)))
        path == "/api/app/account/register" -> json(register(body(ex)))
        path == "/api/app/verify" -> json(verify(body(ex)))
        path == "/api/app/register-token" -> json(registerToken(body(ex)))
        path == "/api/app/unregister" -> { body(ex); device(ex); devices.remove(secret(ex)); json(ok()) }
        path == "/api/app/heartbeat" -> json(heartbeat(device(ex), body(ex)))
        path == "/api/app/profile" -> { body(ex); json(profile(device(ex))) }
        path == "/api/app/messages" -> { body(ex); json(messages(device(ex))) }
        path == "/api/app/messages/read" -> json(markRead(device(ex), body(ex)))
        path == "/api/app/feedback" -> json(feedback(device(ex), body(ex)))
        path == "/api/app/scans" -> json(scans(device(ex), body(ex)))
        path == "/absen/rekap.php" -> json(rekap(ex, body(ex)))
        path == "/absen/riwayat.php" -> json(riwayat(ex, body(ex)))
        path == "/api/app/mading" -> { get(ex); json(mading()) }
        path == "/absen/version.php" -> { get(ex); json(version(ex)) }
        path.startsWith("/absen/apk/") -> { get(ex); apk(path.removePrefix("/absen/apk/")) }
        path.matches(Regex("/spreadsheets/d/e/[^/]+/pub")) -> { get(ex); sheet(ex) }
        else -> throw Fail(404, "Tidak ditemukan: $path")
    }

    // ── Account backend ────────────────────────────────────────────────────

    private fun login(b: Map<String, Any?>): Map<String, Any?> {
        val email = accountEmail(b)
        val nik = accounts[email]
            ?: return mapOf("ok" to false, "need_register" to true, "email" to email, "error" to "Akun belum terdaftar.")
        return session(employee(nik), email, b)
    }

    private fun register(b: Map<String, Any?>): Map<String, Any?> {
        val email = accountEmail(b)
        val emp = employee(b.str("nik"))
        accounts[email]?.let { if (it != emp.nik) throw Fail(409, "Akun Google ini sudah terdaftar untuk NIK lain.") }
        if (accounts.any { (e, n) -> n == emp.nik && e != email }) {
            throw Fail(409, "NIK sudah terdaftar dengan akun Google lain. Hubungi HR.")
        }
        checkIdentity(emp, b)
        accounts[email] = emp.nik
        return session(emp, email, b)
    }

    /** Reads the Firebase ID token in "id_token" and returns its email. */
    private fun accountEmail(b: Map<String, Any?>): String {
        val claims = StubIdToken.decode(b.str("id_token"))
        if (claims == null || claims["iss"] != StubIdToken.FIREBASE_ISSUER) throw Fail(401, "Token login tidak valid.")
        val exp = (claims["exp"] as? Number)?.toLong() ?: 0L
        if (exp * 1000 < System.currentTimeMillis()) throw Fail(401, "Token login kedaluwarsa. Silakan masuk kembali.")
        return (claims["email"] as? String)?.trim()?.lowercase()?.ifEmpty { null }
            ?: throw Fail(401, "Token login tidak memuat email.")
    }

    private fun session(emp: Employee, email: String, b: Map<String, Any?>): Map<String, Any?> = mapOf(
        "ok" to true,
        "nik" to emp.nik,
        "nama" to emp.nama,
        "device_secret" to newDevice(emp.nik, b),
        "email" to email,
        "sistem_upah" to emp.sistemUpah,
    )

    /**
     * An enroll code alone suffices. Otherwise the date of birth and/or the last phone digits are
     * needed, and each one given must match the employee data.
     */
    private fun checkIdentity(emp: Employee, b: Map<String, Any?>) {
        val enroll = b.str("enroll_code")
        if (enroll.isNotEmpty()) {
            if (emp.enrollCode.isBlank() || !enroll.equals(emp.enrollCode, ignoreCase = true)) {
                throw Fail(403, "Kode pendaftaran tidak cocok.")
            }
            return
        }
        val dob = b.str("dob")
        val phone = b.str("phone_last").filter { it.isDigit() }
        if (dob.isEmpty() && phone.isEmpty()) {
            throw Fail(400, "Isi tanggal lahir dan 4 digit terakhir nomor HP, atau kode pendaftaran.")
        }
        if (dob.isNotEmpty()) {
            val d = parseDate(dob) ?: throw Fail(400, "Format tanggal lahir tidak dikenali (YYYY-MM-DD).")
            if (d != emp.dob) throw Fail(403, "Tanggal lahir tidak cocok dengan data HR.")
        }
        if (phone.isNotEmpty() && (phone.length < 4 || !emp.phone.endsWith(phone))) {
            throw Fail(403, "Nomor HP tidak cocok dengan data HR.")
        }
    }

    private fun newDevice(nik: String, b: Map<String, Any?>): String {
        val secret = ByteArray(24).also { random.nextBytes(it) }.joinToString("") { "%02x".format(it) }
        devices[secret] = Device(nik, b.str("fcm_token").ifEmpty { null }, b.str("device_label"), b.str("platform").ifEmpty { "android" })
        return secret
    }

    // ── ADMS ───────────────────────────────────────────────────────────────

    private fun verify(b: Map<String, Any?>): Map<String, Any?> {
        val emp = employee(b.str("nik"))
        checkIdentity(emp, b)
        val ticket = ByteArray(16).also { random.nextBytes(it) }.joinToString("") { "%02x".format(it) }
        tickets[ticket] = emp.nik to System.currentTimeMillis() + 10 * 60_000
        return mapOf("ok" to true, "ticket" to ticket)
    }

    private fun registerToken(b: Map<String, Any?>): Map<String, Any?> {
        val (nik, expiry) = tickets.remove(b.str("ticket")) ?: throw Fail(401, "Tiket verifikasi tidak valid.")
        if (expiry < System.currentTimeMillis()) throw Fail(401, "Tiket verifikasi kedaluwarsa. Ulangi verifikasi.")
        return mapOf("ok" to true, "device_secret" to newDevice(nik, b), "nama" to employee(nik).nama)
    }

    private fun heartbeat(d: Device, b: Map<String, Any?>): Map<String, Any?> {
        b.str("fcm_token").ifEmpty { null }?.let { d.fcmToken = it }
        return ok()
    }

    private fun profile(d: Device): Map<String, Any?> {
        val emp = employee(d.nik)
        return mapOf("ok" to true, "nik" to emp.nik, "nama" to emp.nama, "sistem_upah" to emp.sistemUpah)
    }

    private fun messages(d: Device): Map<String, Any?> = mapOf(
        "ok" to true,
        "messages" to messageRows.filter { it["nik"] == d.nik }
            .map { m ->
                val ts = dateOf(m.getValue("hari")).atTime(LocalTime.parse(m.getValue("jam")))
                    .atZone(ZoneId.systemDefault()).toInstant().toEpochMilli()
                mapOf(
                    "id" to m.getValue("id").toLong(),
                    "title" to m.getValue("judul"),
                    "body" to m.getValue("isi"),
                    "sender" to m.getValue("pengirim"),
                    "ts" to ts,
                    "read" to ((d.nik + ":" + m["id"]) in readMarks),
                )
            }
            .sortedByDescending { it["ts"] as Long },
    )

    /** Marks the given ids read, or all of the employee's messages when "ids" is absent. */
    private fun markRead(d: Device, b: Map<String, Any?>): Map<String, Any?> {
        val ids = (b["ids"] as? List<*>)?.mapNotNull { it?.toString()?.toDoubleOrNull()?.toLong()?.toString() }
        val mine = messageRows.filter { it["nik"] == d.nik && (ids == null || it["id"] in ids) }
        val updated = mine.count { readMarks.add(d.nik + ":" + it["id"]) }
        return mapOf("ok" to true, "updated" to updated)
    }

    private fun feedback(d: Device, b: Map<String, Any?>): Map<String, Any?> {
        val message = b.str("message")
        if (message.length < 5) throw Fail(400, "Tulis masukan minimal 5 karakter.")
        val anonymous = b["anonymous"] == true
        val id = synchronized(feedbackStore) {
            val id = feedbackStore.size + 1L
            feedbackStore.add(
                mapOf(
                    "id" to id,
                    "nik" to if (anonymous) null else d.nik,
                    "category" to b.str("category").ifEmpty { "lainnya" },
                    "subject" to b.str("subject"),
                    "message" to message,
                    "contact" to b.str("contact").ifEmpty { null },
                    "anonymous" to anonymous,
                    "created" to System.currentTimeMillis(),
                )
            )
            id
        }
        return mapOf("ok" to true, "id" to id)
    }

    private fun scans(d: Device, b: Map<String, Any?>): Map<String, Any?> {
        val (from, to) = range(b)
        val out = scanRows.withIndex()
            .filter { (_, r) -> r["nik"] == d.nik && dateOf(r.getValue("hari")) in from..to }
            .map { (i, r) ->
                val date = dateOf(r.getValue("hari")).toString()
                mapOf(
                    "id" to i + 1L,
                    "date" to date,
                    "time" to r.getValue("jam"),
                    "datetime" to "$date ${r.getValue("jam")}",
                    "sn" to r.getValue("sn"),
                    "machine" to r.getValue("mesin"),
                    "verify" to r.getValue("verify").toInt(),
                )
            }
            .sortedBy { it["datetime"] as String }
        return mapOf("ok" to true, "scans" to out)
    }

    // ── Absen server ───────────────────────────────────────────────────────

    /** The employee the request names, who must be the one the device is registered to. */
    private fun ownEmployee(ex: HttpExchange, b: Map<String, Any?>): Employee {
        val d = device(ex)
        val emp = employee(b.str("nik"))
        if (emp.nik != d.nik) throw Fail(403, "NIK tidak sesuai dengan perangkat terdaftar.")
        return emp
    }

    private fun rekap(ex: HttpExchange, b: Map<String, Any?>): Map<String, Any?> {
        val emp = ownEmployee(ex, b)
        val (from, to) = range(b)
        val inRange = codesOf(emp.nik).filterKeys { it in from..to }.values
        val counts = inRange.groupingBy { categories[it.getValue("kode")] ?: "lain" }.eachCount()
        val data = listOf("hadir", "telat", "alpa", "ijin", "sakit", "cuti", "libur").associateWith { counts[it] ?: 0 } +
            ("total_hari" to inRange.size)
        return mapOf("ok" to true, "data" to data)
    }

    private fun riwayat(ex: HttpExchange, b: Map<String, Any?>): Map<String, Any?> {
        val emp = ownEmployee(ex, b)
        val (from, to) = range(b)
        val data = codesOf(emp.nik).filterKeys { it in from..to }
            .map { (d, r) -> mapOf("tanggal" to d.toString(), "kode_absen" to r.getValue("kode")) }
        return mapOf("ok" to true, "data" to data)
    }

    private fun version(ex: HttpExchange): Map<String, Any?> {
        val p = release()
        val apk = p.getProperty("apk")
        val bytes = File(dataDir, apk).readBytes()
        val sha = MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }
        val host = ex.requestHeaders.getFirst("Host") ?: "127.0.0.1:$port"
        return mapOf(
            "ok" to true,
            "latestVersionCode" to p.getProperty("versionCode").toInt(),
            "latestVersionName" to p.getProperty("versionName"),
            "apkUrl" to "http://$host/absen/apk/$apk",
            "sha256" to sha,
            "size" to bytes.size,
            "changelog" to p.getProperty("changelog", ""),
            "minSupportedVersionCode" to p.getProperty("minSupportedVersionCode", "0").toInt(),
            "mandatory" to p.getProperty("mandatory", "false").toBoolean(),
        )
    }

    private fun apk(name: String): Reply {
        if (name != release().getProperty("apk")) throw Fail(404, "APK tidak ditemukan.")
        return Reply(200, "application/vnd.android.package-archive", File(dataDir, name).readBytes())
    }

    private fun release() = Properties().apply { File(dataDir, "version.properties").reader(Charsets.UTF_8).use { load(it) } }

    // ── Portal ─────────────────────────────────────────────────────────────

    /** Articles with their date text and reading time worked out; pinned first, then newest. */
    private fun mading(): Map<String, Any?> {
        val fmt = DateTimeFormatter.ofPattern("d MMM yyyy", Locale("id", "ID"))
        @Suppress("UNCHECKED_CAST")
        val raw = Json.parse(File(dataDir, "mading.json").readText()) as List<Map<String, Any?>>
        val articles = raw.sortedWith(
            compareByDescending<Map<String, Any?>> { it["isPinned"] == true }.thenByDescending { it.str("hari").toLong() }
        ).map { a ->
            val content = a.str("content")
            val words = content.split(Regex("\\s+")).count { it.isNotBlank() }
            a + mapOf(
                "summary" to a.str("summary").ifEmpty { content.take(140) },
                "dateText" to dateOf(a.str("hari")).format(fmt),
                "readTimeMinutes" to maxOf(1, (words + 199) / 200),
            ) - "hari"
        }
        return mapOf("ok" to true, "articles" to articles)
    }

    // ── Published sheet ────────────────────────────────────────────────────

    /**
     * The sheet as published CSV: NIK, Nama, Jabatan, Bagian, one "dd/MM/yyyy" column per day of
     * the last 31 days (columns 4-34), Sisa Cuti (column 35), Perner, then "OT dd/MM/yyyy" per day.
     */
    private fun sheet(ex: HttpExchange): Reply {
        // Any query without output=csv is refused with 400, and gid, single and every other
        // parameter are ignored, so each published link gets the same generated sheet. A sheet
        // published on Google Sheets also serves other formats, such as HTML (its default) or TSV,
        // and picks the tab by gid.
        if (ex.requestURI.query.orEmpty().split('&').none { it == "output=csv" }) throw Fail(400, "Hanya output=csv.")
        val dmy = DateTimeFormatter.ofPattern("dd/MM/yyyy")
        val days = (-30L..0L).map { LocalDate.now().plusDays(it) }
        val header = listOf("NIK", "Nama", "Jabatan", "Bagian") + days.map { it.format(dmy) } +
            listOf("Sisa Cuti", "Perner") + days.map { "OT " + it.format(dmy) }
        val rows = employees.values.map { e ->
            val codes = codesOf(e.nik)
            listOf(e.nik, e.nama, e.jabatan, e.bagian) + days.map { codes[it]?.get("kode") ?: "-" } +
                listOf(e.sisaCuti, e.perner) + days.map { codes[it]?.get("lembur").orEmpty() }
        }
        val csv = (listOf(header) + rows).joinToString("\r\n") { cells ->
            cells.joinToString(",") { c -> if (c.contains(',') || c.contains('"')) "\"" + c.replace("\"", "\"\"") + "\"" else c }
        }
        return Reply(200, "text/csv; charset=utf-8", csv.toByteArray())
    }

    // ── Helpers ────────────────────────────────────────────────────────────

    private fun ok() = mapOf("ok" to true)

    private fun json(v: Any?, status: Int = 200) =
        Reply(status, "application/json; charset=utf-8", Json.write(v).toByteArray())

    private fun get(ex: HttpExchange) {
        if (ex.requestMethod != "GET") throw Fail(405, "Metode harus GET.")
    }

    @Suppress("UNCHECKED_CAST")
    private fun body(ex: HttpExchange): Map<String, Any?> {
        if (ex.requestMethod != "POST") throw Fail(405, "Metode harus POST.")
        val text = ex.requestBody.readBytes().toString(Charsets.UTF_8)
        if (text.isBlank()) return emptyMap()
        return try {
            Json.parse(text) as? Map<String, Any?>
        } catch (_: Exception) {
            null
        } ?: throw Fail(400, "Body harus objek JSON.")
    }

    private fun Map<String, Any?>.str(key: String) = this[key]?.toString()?.trim().orEmpty()

    private fun secret(ex: HttpExchange) = ex.requestHeaders.getFirst("X-Device-Secret").orEmpty()

    private fun device(ex: HttpExchange): Device =
        devices[secret(ex)] ?: throw Fail(401, "Perangkat tidak terdaftar. Silakan masuk kembali.")

    private fun employee(nik: String): Employee {
        if (nik.isEmpty()) throw Fail(400, "NIK wajib diisi.")
        return employees[nik] ?: throw Fail(404, "NIK $nik tidak ditemukan.")
    }

    private fun range(b: Map<String, Any?>): Pair<LocalDate, LocalDate> {
        val from = runCatching { LocalDate.parse(b.str("from")) }.getOrNull()
        val to = runCatching { LocalDate.parse(b.str("to")) }.getOrNull()
        if (from == null || to == null) throw Fail(400, "Tanggal from/to harus berformat YYYY-MM-DD.")
        if (from > to) throw Fail(400, "Rentang tanggal tidak valid.")
        return from to to
    }

    private fun dateOf(hari: String): LocalDate = LocalDate.now().plusDays(hari.toLong())

    /** The employee's coded days, by date. */
    private fun codesOf(nik: String) =
        dayCodes.filter { it["nik"] == nik && it.getValue("kode").isNotBlank() }
            .associateBy { dateOf(it.getValue("hari")) }.toSortedMap()

    private fun parseDate(s: String): LocalDate? = listOf("yyyy-MM-dd", "dd/MM/yyyy", "dd-MM-yyyy").firstNotNullOfOrNull {
        runCatching { LocalDate.parse(s.trim(), DateTimeFormatter.ofPattern(it)) }.getOrNull()
    }

    /** Rows of a CSV data file as header -> cell; lines starting with '#' are comments. */
    private fun readCsv(name: String): List<Map<String, String>> {
        val lines = File(dataDir, name).readLines(Charsets.UTF_8).filter { it.isNotBlank() && !it.startsWith("#") }
        val header = splitCsv(lines.first())
        return lines.drop(1).map { line -> header.zip(splitCsv(line) + List(header.size) { "" }).toMap() }
    }

    private fun splitCsv(line: String): List<String> {
        val cells = ArrayList<String>()
        val sb = StringBuilder()
        var quoted = false
        var i = 0
        while (i < line.length) {
            val c = line[i]
            when {
                quoted && c == '"' && line.getOrNull(i + 1) == '"' -> { sb.append('"'); i++ }
                c == '"' -> quoted = !quoted
                c == ',' && !quoted -> { cells.add(sb.toString().trim()); sb.setLength(0) }
                else -> sb.append(c)
            }
            i++
        }
        cells.add(sb.toString().trim())
        return cells
    }

    companion object {
        /** Start command: StubServer [port (default 8765)] [data folder (default stubs/data)]. */
        @JvmStatic
        fun main(args: Array<String>) {
            val server = StubServer(File(args.getOrElse(1) { "stubs/data" })).start(args.getOrNull(0)?.toInt() ?: 8765)
            println("Stub server berjalan di ${server.origin} (jalankan app dengan -Dapp.server.origin=${server.origin})")
            Thread.currentThread().join()
        }
    }
}
