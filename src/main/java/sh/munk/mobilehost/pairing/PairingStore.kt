/*
 * Persists a single device pairing record in encrypted shared preferences and reads it back. Each
 * field has its own key. Save writes all six fields in one edit. Load trims them and returns null
 * unless the device id, instance id and key alias are all non-blank. Clear wipes the whole file,
 * and isPaired only checks that load succeeds, so a blank or partly written record counts as
 * unpaired.
 */
package sh.munk.mobilehost.pairing

import android.content.Context
import android.content.SharedPreferences
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey

class PairingStore(context: Context) {
    private val prefs = createPrefs(context.applicationContext)

    fun isPaired(): Boolean = load() != null

    fun load(): PairingRecord? {
        val deviceId = prefs.getString(KEY_DEVICE_ID, null)?.trim().orEmpty()
        val instanceId = prefs.getString(KEY_INSTANCE_ID, null)?.trim().orEmpty()
        val displayName = prefs.getString(KEY_INSTANCE_DISPLAY_NAME, null)?.trim().orEmpty()
        val alias = prefs.getString(KEY_ALIAS, null)?.trim().orEmpty()
        val platform = prefs.getString(KEY_PLATFORM, null)?.trim().orEmpty()
        // Only these three fields are required; a blank display name, fingerprint or platform gets
        // a fallback instead of rejecting the record.
        if (deviceId.isEmpty() || instanceId.isEmpty() || alias.isEmpty()) return null
        val resolvedName =
            if (displayName.isEmpty()) {
                shortInstanceId(instanceId)
            } else {
                displayName
            }
        // A blank stored fingerprint comes back as null, and a blank platform comes back as
        // "android".
        return PairingRecord(
            deviceId = deviceId,
            instanceId = instanceId,
            instanceDisplayName = resolvedName,
            keyAlias = alias,
            publicKeyFingerprint = prefs.getString(KEY_FINGERPRINT, null)?.trim()?.takeIf { it.isNotEmpty() },
            platform = if (platform.isEmpty()) "android" else platform
        )
    }

    /**
     * apply() sends the write to disk asynchronously, while the in-memory values change at once.
     */
    fun save(record: PairingRecord) {
        prefs.edit()
            .putString(KEY_DEVICE_ID, record.deviceId)
            .putString(KEY_INSTANCE_ID, record.instanceId)
            .putString(KEY_INSTANCE_DISPLAY_NAME, record.instanceDisplayName)
            .putString(KEY_ALIAS, record.keyAlias)
            .putString(KEY_FINGERPRINT, record.publicKeyFingerprint)
            .putString(KEY_PLATFORM, record.platform)
            .apply()
    }

    fun clear() {
        prefs.edit().clear().apply()
    }

    companion object {
        private const val PREFS_NAME = "munk_device_pair_meta"
        private const val KEY_DEVICE_ID = "deviceId"
        private const val KEY_INSTANCE_ID = "instanceId"
        private const val KEY_INSTANCE_DISPLAY_NAME = "instanceDisplayName"
        private const val KEY_ALIAS = "keyAlias"
        private const val KEY_FINGERPRINT = "publicKeyFingerprint"
        private const val KEY_PLATFORM = "platform"

        /**
         * Ids of 12 characters or fewer come back trimmed but otherwise unchanged; longer ones
         * keep their first 8 and last 4 characters, e.g. "abcdef0123456789" becomes
         * "abcdef01…6789".
         */
        fun shortInstanceId(instanceId: String): String {
            val trimmed = instanceId.trim()
            if (trimmed.length <= 12) return trimmed
            return trimmed.take(8) + "…" + trimmed.takeLast(4)
        }

        private fun createPrefs(context: Context): SharedPreferences {
            val masterKey =
                MasterKey.Builder(context)
                    .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
                    .build()
            return EncryptedSharedPreferences.create(
                context,
                PREFS_NAME,
                masterKey,
                EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
            )
        }
    }
}
