/*
 * Stores the user's notification, sound and lock settings in the private, unencrypted
 * SharedPreferences file jb_settings. Each property reads its key with a fallback for when the key
 * was never written, and writes asynchronously with apply. The fallbacks are: notification toggles
 * and vibrate on, biometric lock off, sound "app", channel version 2.
 */
package com.example.data.local

import android.content.Context

class SettingsStore(context: Context) {
    private val prefs = context.applicationContext
        .getSharedPreferences("jb_settings", Context.MODE_PRIVATE)

    /**
     * This defaults to true, so scan notifications are on until the user turns them off.
     */
    var notifScanEnabled: Boolean
        get() = prefs.getBoolean(KEY_SCAN, true)
        set(v) = prefs.edit().putBoolean(KEY_SCAN, v).apply()

    var notifReminderEnabled: Boolean
        get() = prefs.getBoolean(KEY_REMINDER, true)
        set(v) = prefs.edit().putBoolean(KEY_REMINDER, v).apply()

    var notifMadingEnabled: Boolean
        get() = prefs.getBoolean(KEY_MADING, true)
        set(v) = prefs.edit().putBoolean(KEY_MADING, v).apply()

    var notifMessageEnabled: Boolean
        get() = prefs.getBoolean(KEY_MESSAGE, true)
        set(v) = prefs.edit().putBoolean(KEY_MESSAGE, v).apply()

    /**
     * This is the only toggle that defaults to false, so the lock stays off until it is set
     * explicitly.
     */
    var biometricLockEnabled: Boolean
        get() = prefs.getBoolean(KEY_BIOMETRIC, false)
        set(v) = prefs.edit().putBoolean(KEY_BIOMETRIC, v).apply()

    // Preferensi suara & getar notifikasi
    var notifVibrate: Boolean
        get() = prefs.getBoolean(KEY_VIBRATE, true)
        set(v) = prefs.edit().putBoolean(KEY_VIBRATE, v).apply()

    /** "app" (default), "default", "silent", "ringtone", "alarm" */
    var notifSound: String
        get() = prefs.getString(KEY_SOUND, SOUND_APP) ?: SOUND_APP
        set(v) = prefs.edit().putString(KEY_SOUND, v).apply()

    /** Nomor versi channel notifikasi */
    var notifChannelVersion: Int
        get() = prefs.getInt(KEY_CHANNEL_VER, 2)
        set(v) = prefs.edit().putInt(KEY_CHANNEL_VER, v).apply()

    /**
     * These key strings are the names already stored on devices, so changing one resets that
     * setting to its default.
     */
    companion object {
        private const val KEY_SCAN = "notif_scan_enabled"
        private const val KEY_REMINDER = "notif_reminder_enabled"
        private const val KEY_MADING = "notif_mading_enabled"
        private const val KEY_MESSAGE = "notif_message_enabled"
        private const val KEY_BIOMETRIC = "biometric_lock_enabled"
        private const val KEY_VIBRATE = "notif_vibrate"
        private const val KEY_SOUND = "notif_sound"
        private const val KEY_CHANNEL_VER = "notif_channel_version"

        // These are the values notifSound may hold. They are public so callers can compare them,
        // and the getter falls back to SOUND_APP when nothing is stored.
        const val SOUND_APP = "app"
        const val SOUND_DEFAULT = "default"
        const val SOUND_SILENT = "silent"
        const val SOUND_RINGTONE = "ringtone"
        const val SOUND_ALARM = "alarm"
    }
}
