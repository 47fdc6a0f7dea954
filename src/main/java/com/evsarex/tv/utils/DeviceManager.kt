/*
 * Keeps a random per-install device identifier in encrypted shared preferences and builds a
 * readable device name from build properties. The constructor gets or creates an AES-256-GCM
 * master key and opens the "device_prefs" store, which getDeviceId later reads and fills lazily.
 */
package com.evsarex.tv.utils

import android.content.Context
import android.content.SharedPreferences
import android.os.Build
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKeys
import java.util.UUID

class DeviceManager(context: Context) {
    private val prefs: SharedPreferences
    private val masterKeyAlias: String

    init {
        masterKeyAlias = MasterKeys.getOrCreate(MasterKeys.AES256_GCM_SPEC)
        prefs = EncryptedSharedPreferences.create(
            "device_prefs",
            masterKeyAlias,
            context,
            EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
            EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
        )
    }

    fun getDeviceId(): String {
        var id = prefs.getString("device_id", null)
        // On the first call nothing is stored yet, so a new UUID is made and saved with apply
        // (asynchronous write); later calls return the saved value.
        if (id == null) {
            id = UUID.randomUUID().toString()
            prefs.edit().putString("device_id", id).apply()
        }
        return id
    }

    fun getDeviceName(): String {
        val manufacturer = Build.MANUFACTURER
        val model = Build.MODEL
        // The prefix check is case-sensitive; e.g. MANUFACTURER "google" and MODEL "Chromecast"
        // give "Google Chromecast".
        return if (model.startsWith(manufacturer)) {
            // Capitalize first letter of model only
            model.replaceFirstChar { it.uppercase() }
        } else {
            // Capitalize manufacturer
            val cap = manufacturer.replaceFirstChar { it.uppercase() }
            "$cap $model"
        }
    }
}
