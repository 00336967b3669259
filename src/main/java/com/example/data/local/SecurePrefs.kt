package com.example.data.local

import android.content.Context
import android.content.SharedPreferences
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey

/**
 * Penyimpanan terenkripsi (EncryptedSharedPreferences + MasterKey Android Keystore)
 * untuk data sensitif perangkat: device secret, NIK, FCM token.
 */
class SecurePrefs(context: Context) {

    /**
     * Application context so the stored preferences never hold an Activity.
     */
    private val prefs: SharedPreferences = create(context.applicationContext)

    private fun create(context: Context, retry: Boolean = true): SharedPreferences {
        // If key or file setup throws, as after a restore whose keystore key stayed behind, the
        // unreadable file is cleared and made anew once, so isRegistered reads false. Nothing is
        // ever stored unencrypted: a second failure is thrown.
        return try {
            val masterKey = MasterKey.Builder(context)
                .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
                .build()
            // Key names are encrypted with SIV, which is deterministic, so the same name always
            // finds the same entry. Values use GCM.
            EncryptedSharedPreferences.create(
                context,
                "jb_push_secure",
                masterKey,
                EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
            )
        } catch (e: Exception) {
            if (!retry) throw e
            context.deleteSharedPreferences("jb_push_secure")
            create(context, retry = false)
        }
    }

    /**
     * Assigning null removes the key, as putString with null does.
     */
    var deviceSecret: String?
        get() = prefs.getString(KEY_SECRET, null)
        set(v) = prefs.edit().putString(KEY_SECRET, v).apply()

    var nik: String?
        get() = prefs.getString(KEY_NIK, null)
        set(v) = prefs.edit().putString(KEY_NIK, v).apply()

    var nama: String?
        get() = prefs.getString(KEY_NAMA, null)
        set(v) = prefs.edit().putString(KEY_NAMA, v).apply()

    var fcmToken: String?
        get() = prefs.getString(KEY_TOKEN, null)
        set(v) = prefs.edit().putString(KEY_TOKEN, v).apply()

    /** Sistem pengupahan yang terdaftar */
    var sistemUpah: String?
        get() = prefs.getString(KEY_SISTEM_UPAH, null)
        set(v) = prefs.edit().putString(KEY_SISTEM_UPAH, v).apply()

    /**
     * A blank secret counts as unregistered, not just a missing one.
     */
    fun isRegistered(): Boolean = !deviceSecret.isNullOrBlank()

    /**
     * One editor and one apply, so all five values are committed together. A null sistemUpah
     * removes any earlier value.
     */
    fun saveRegistration(secret: String, nik: String, nama: String, token: String, sistemUpah: String? = null) {
        prefs.edit()
            .putString(KEY_SECRET, secret)
            .putString(KEY_NIK, nik)
            .putString(KEY_NAMA, nama)
            .putString(KEY_TOKEN, token)
            .putString(KEY_SISTEM_UPAH, sistemUpah)
            .apply()
    }

    /**
     * Removes only these five keys. apply writes to disk in the background.
     */
    fun clear() {
        prefs.edit()
            .remove(KEY_SECRET).remove(KEY_NIK).remove(KEY_NAMA)
            .remove(KEY_TOKEN).remove(KEY_SISTEM_UPAH)
            .apply()
    }

    companion object {
        private const val KEY_SECRET = "device_secret"
        private const val KEY_NIK = "reg_nik"
        private const val KEY_NAMA = "reg_nama"
        private const val KEY_TOKEN = "fcm_token"
        private const val KEY_SISTEM_UPAH = "sistem_upah"
    }
}
