/*
 * Keeps the login token, user name and password in an EncryptedSharedPreferences file under an
 * AES-256-GCM master key, and falls back to a plain private preferences file when the encrypted
 * store cannot be created. The store is chosen once per instance; the getters read it on each
 * access and return null until saveAuth or saveToken has run.
 */
package com.fenvivo.residencial

import android.content.Context
import android.content.SharedPreferences
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey

class AppStorage(ctx: Context) {

    private val sp: SharedPreferences = run {
        try {
            val masterKey = MasterKey.Builder(ctx)
                .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
                .build()
            EncryptedSharedPreferences.create(
                ctx,
                "fenvivo_secure_prefs",
                masterKey,
                EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
            )
        } catch (_: Throwable) {
            // Fallback a preferencias sin cifrar si falla el almacenamiento cifrado
            ctx.getSharedPreferences("fenvivo_app", Context.MODE_PRIVATE)
        }
    }

    val token: String? get() = sp.getString("token", null)
    val user: String? get() = sp.getString("user", null)
    val pass: String? get() = sp.getString("pass", null)

    /**
     * apply() updates memory at once and writes to disk in the background, so the three values
     * become visible together right away.
     */
    fun saveAuth(token: String, user: String, pass: String) {
        sp.edit()
            .putString("token", token)
            .putString("user", user)
            .putString("pass", pass)
            .apply()
    }

    fun saveToken(token: String) {
        sp.edit().putString("token", token).apply()
    }

    /**
     * Clears only the preferences file this instance opened, encrypted or plain.
     */
    fun clearAll() {
        sp.edit().clear().apply()
    }
}
