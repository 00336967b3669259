/*
 * Names each settings sub-page as an enum constant that carries its own title string.
 */
package com.example.ui.screens

// ── Navigation state for settings sub-pages ─────────────────────────────────
enum class SettingsPage(val title: String) {
    MAIN("Pengaturan"),
    NOTIFIKASI("Notifikasi"),
    TAMPILAN("Tampilan"),
    KEAMANAN("Keamanan"),
    BANTUAN("Bantuan"),
    AKUN("Akun")
}
