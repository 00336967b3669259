package com.example.data.repository

/**
 * Kegagalan login yang membawa pesan yang BISA DITAMPILKAN ke pengguna
 * + kode dan tahap tempat error terjadi.
 */
class LoginFailure(
    val code: String,
    val userMessage: String,
    val stage: String,
    cause: Throwable? = null,
) : Exception("$stage/$code: $userMessage", cause)
