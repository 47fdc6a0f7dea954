/*
 * Keeps the login session and a few playback settings in an encrypted preferences file, with keys
 * encrypted by AES256-SIV and values by AES256-GCM. A session is either Xtream (server URL,
 * username, password) or PIN. Each save method writes its own fields and removes the other
 * method's fields, so only one set is stored at a time. The single-field setters change one value
 * and leave the login method alone.
 */
package com.evsarex.tv.utils

import android.content.Context
import android.content.SharedPreferences
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKeys

class SessionManager(context: Context) {

    /**
     * Returns the alias of the AES256-GCM master key in the Android Keystore, creating the key on
     * first use.
     */
    private val masterKeyAlias: String = MasterKeys.getOrCreate(MasterKeys.AES256_GCM_SPEC)

    private val prefs: SharedPreferences = EncryptedSharedPreferences.create(
        "session_prefs",
        masterKeyAlias,
        context,
        EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
        EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
    )

    fun saveXtreamSession(server: String, user: String, pass: String) {
        prefs.edit()
            .putString("login_method", "XTREAM")
            .putString("server_url", server)
            .putString("username", user)
            .putString("password", pass)
            .remove("pin") // Clears the PIN
            .apply()
    }

    fun savePinSession(value: String) {
        prefs.edit()
            .putString("login_method", "PIN")
            .putString("pin", value)
            .remove("server_url")
            .remove("username")
            .remove("password")
            .apply()
    }

    fun getLoginMethod(): LoginMethod {
        return try {
            // An absent key falls back to NONE. A stored name that is not an enum constant makes
            // valueOf throw, and the catch turns that into NONE too.
            val method = prefs.getString("login_method", "NONE") ?: "NONE"
            LoginMethod.valueOf(method)
        } catch (e: Throwable) {
            LoginMethod.NONE
        }
    }

    fun setLoginMethod(value: LoginMethod) {
        prefs.edit().putString("login_method", value.name).apply()
    }

    fun getServerUrl(): String? = prefs.getString("server_url", null)
    fun getUsername(): String? = prefs.getString("username", null)
    fun getPassword(): String? = prefs.getString("password", null)
    fun getPin(): String? = prefs.getString("pin", null)

    fun setServerUrl(value: String?) {
        prefs.edit().putString("server_url", value).apply()
    }

    fun setUsername(value: String?) {
        prefs.edit().putString("username", value).apply()
    }

    fun setPassword(value: String?) {
        prefs.edit().putString("password", value).apply()
    }

    fun setPin(value: String?) {
        prefs.edit().putString("pin", value).apply()
    }

    fun hasSession(): Boolean {
        val method = getLoginMethod()
        return when (method) {
            // All three fields must be non-empty, so a saved blank password makes this false even
            // though the method is XTREAM.
            LoginMethod.XTREAM -> !getServerUrl().isNullOrEmpty() && !getUsername().isNullOrEmpty() && !getPassword().isNullOrEmpty()
            LoginMethod.PIN -> !getPin().isNullOrEmpty()
            else -> false
        }
    }

    /**
     * Removes every key, including the last channel URL and auto-start, not only the session
     * fields.
     */
    fun clear() {
        prefs.edit().clear().commit() // commit() for synchronous / immediate deletion
    }

    fun setLastChannelUrl(url: String?) {
        prefs.edit().putString("last_channel_url", url).apply()
    }

    fun getLastChannelUrl(): String? {
        return prefs.getString("last_channel_url", null)
    }

    fun setAutoStart(enabled: Boolean) {
        prefs.edit().putBoolean("auto_start", enabled).apply()
    }

    fun getAutoStart(): Boolean {
        // Returns false when the flag was never set or has been cleared.
        return prefs.getBoolean("auto_start", false)
    }

    enum class LoginMethod {
        NONE, XTREAM, PIN
    }
}
