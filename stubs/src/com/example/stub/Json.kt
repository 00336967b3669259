/*
 * A small JSON reader and writer on plain Kotlin values (maps, lists, strings, numbers, booleans
 * and null). parse rejects any text left after the first value, while write quotes any type it
 * does not know through its toString.
 */
package com.example.stub

/**
 * Stub-only: a small JSON reader/writer on plain Kotlin values (Map, List, String, Number,
 * Boolean, null), so the stub server and the token stand-ins need nothing beyond the JDK.
 */
object Json {

    fun parse(text: String): Any? {
        val p = Parser(text)
        val v = p.value()
        p.ws()
        require(p.i == text.length) { "Sisa teks setelah JSON pada posisi ${p.i}" }
        return v
    }

    fun write(v: Any?): String = StringBuilder().also { write(v, it) }.toString()

    private fun write(v: Any?, sb: StringBuilder) {
        when (v) {
            null -> sb.append("null")
            is Boolean, is Int, is Long -> sb.append(v)
            is Number -> if (v.toDouble() % 1.0 == 0.0) sb.append(v.toLong()) else sb.append(v.toDouble())
            is Map<*, *> -> {
                sb.append('{')
                v.entries.forEachIndexed { n, (k, x) ->
                    if (n > 0) sb.append(',')
                    write(k.toString(), sb); sb.append(':'); write(x, sb)
                }
                sb.append('}')
            }
            is Iterable<*> -> {
                sb.append('[')
                v.forEachIndexed { n, x -> if (n > 0) sb.append(','); write(x, sb) }
                sb.append(']')
            }
            else -> {
                sb.append('"')
                for (c in v.toString()) when {
                    c == '"' -> sb.append("\\\"")
                    c == '\\' -> sb.append("\\\\")
                    c == '\n' -> sb.append("\\n")
                    c == '\r' -> sb.append("\\r")
                    c == '\t' -> sb.append("\\t")
                    c < ' ' -> sb.append("\\u%04x".format(c.code))
                    else -> sb.append(c)
                }
                sb.append('"')
            }
        }
    }

    private class Parser(val s: String) {
        var i = 0

        fun ws() { while (i < s.length && s[i].isWhitespace()) i++ }

        fun value(): Any? {
            ws()
            require(i < s.length) { "JSON terpotong" }
            return when (s[i]) {
                '{' -> obj()
                '[' -> arr()
                '"' -> str()
                't' -> word("true", true)
                'f' -> word("false", false)
                'n' -> word("null", null)
                else -> num()
            }
        }

        fun word(w: String, v: Any?): Any? {
            require(s.startsWith(w, i)) { "Token tidak dikenal pada posisi $i" }
            i += w.length
            return v
        }

        fun num(): Number {
            val start = i
            while (i < s.length && (s[i].isDigit() || s[i] in "+-.eE")) i++
            val t = s.substring(start, i)
            // A number without a fraction or exponent comes back as a Long, so "12" gives 12L and
            // "1.5" gives a Double.
            return t.toLongOrNull() ?: t.toDoubleOrNull() ?: throw IllegalArgumentException("Angka tidak valid: '$t'")
        }

        fun str(): String {
            i++ // opening quote
            val sb = StringBuilder()
            while (true) {
                require(i < s.length) { "String tidak ditutup" }
                val c = s[i++]
                when (c) {
                    '"' -> return sb.toString()
                    '\\' -> {
                        val e = s[i++]
                        when (e) {
                            'n' -> sb.append('\n')
                            't' -> sb.append('\t')
                            'r' -> sb.append('\r')
                            'b' -> sb.append('\b')
                            'f' -> sb.append('\u000c')
                            'u' -> { sb.append(s.substring(i, i + 4).toInt(16).toChar()); i += 4 }
                            else -> sb.append(e)
                        }
                    }
                    else -> sb.append(c)
                }
            }
        }

        fun obj(): Map<String, Any?> {
            i++
            val m = LinkedHashMap<String, Any?>()
            ws()
            if (s[i] == '}') { i++; return m }
            while (true) {
                ws()
                require(s[i] == '"') { "Kunci objek harus string pada posisi $i" }
                val k = str()
                ws()
                require(s[i++] == ':') { "':' diharapkan pada posisi ${i - 1}" }
                m[k] = value()
                ws()
                when (s[i++]) {
                    ',' -> continue
                    '}' -> return m
                    else -> throw IllegalArgumentException("',' atau '}' diharapkan pada posisi ${i - 1}")
                }
            }
        }

        fun arr(): List<Any?> {
            i++
            val l = ArrayList<Any?>()
            ws()
            if (s[i] == ']') { i++; return l }
            while (true) {
                l.add(value())
                ws()
                when (s[i++]) {
                    ',' -> continue
                    ']' -> return l
                    else -> throw IllegalArgumentException("',' atau ']' diharapkan pada posisi ${i - 1}")
                }
            }
        }
    }
}
