package com.example.data.remote

/**
 * Every server address of the app goes through here. When the JVM system property
 * "app.server.origin" is set (e.g. "http://127.0.0.1:8765"), the scheme, host and port of [url]
 * are replaced by that origin and its path and query are kept; unset, [url] is returned as is.
 */
fun serverUrl(url: String): String {
    val origin = System.getProperty("app.server.origin")?.trimEnd('/')
    if (origin.isNullOrBlank()) return url
    val rest = url.substringAfter("://")
    val pathStart = rest.indexOfAny(charArrayOf('/', '?'))
    return if (pathStart < 0) origin else origin + rest.substring(pathStart)
}
