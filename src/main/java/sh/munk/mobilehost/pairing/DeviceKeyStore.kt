/*
 * Creates and uses a P-256 EC signing key held in the Android Keystore under a caller-chosen
 * alias. generateKeyPair tries StrongBox, then TEE, then (only when software fallback is allowed)
 * an unconstrained key, deleting the alias after each failed attempt, and returns the public key
 * as encoded bytes. signP1363Base64 needs a key already generated for the alias; it signs a UTF-8
 * string with SHA-256 and returns raw r||s, Base64 without line wraps, converting from DER when
 * the provider can't emit that form directly. Each call loads the keystore afresh, so the alias is
 * the only state shared between calls.
 */
package sh.munk.mobilehost.pairing

import android.content.Context
import android.content.pm.ApplicationInfo
import android.os.Build
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyInfo
import android.security.keystore.KeyProperties
import android.util.Base64
import java.math.BigInteger
import java.security.KeyFactory
import java.security.KeyPairGenerator
import java.security.KeyStore
import java.security.PrivateKey
import java.security.Signature
import java.security.cert.X509Certificate
import java.security.spec.ECGenParameterSpec

/**
 * allowSoftwareFallback decides whether SOFTWARE mode is tried and, through requiresHardware,
 * whether generated keys are checked for hardware backing.
 */
class DeviceKeyStore(
    private val allowSoftwareFallback: Boolean = false,
) {
    fun generateKeyPair(alias: String): ByteArray {
        // Clearing the alias first makes a new pair replace any earlier key for it.
        deleteKey(alias)
        val modes = buildList {
            add(KeygenMode.STRONGBOX)
            add(KeygenMode.TEE)
            if (allowSoftwareFallback) add(KeygenMode.SOFTWARE)
        }
        var lastError: Throwable? = null
        // Modes are tried in order; with fallback off, a device without StrongBox ends up with a
        // TEE key.
        modes.forEach { mode ->
            runCatching {
                generateInternal(alias, mode)
                // This return exits generateKeyPair itself, since forEach and runCatching are
                // inline, so later modes are skipped once one succeeds.
                return exportPublicKeySpki(alias)
            }.onFailure {
                lastError = it
                // Removing a half-made or rejected key lets the next mode start from an empty
                // alias.
                deleteKey(alias)
            }
        }
        // Reached only when every mode failed; the cause is the last mode's error.
        throw DevicePairException(DevicePairErrorCode.HARDWARE_KEY_REQUIRED, cause = lastError)
    }

    fun exportPublicKeySpkiBase64(alias: String): String =
        Base64.encodeToString(exportPublicKeySpki(alias), Base64.NO_WRAP)

    fun signP1363Base64(alias: String, payloadUtf8: String): String {
        val ks = KeyStore.getInstance(ANDROID_KEYSTORE).apply { load(null) }
        val entry = ks.getEntry(alias, null) as? KeyStore.PrivateKeyEntry
            ?: throw DevicePairException(DevicePairErrorCode.GENERIC, "Missing device key")
        val signature = trySignP1363(entry.privateKey, payloadUtf8.toByteArray(Charsets.UTF_8))
            ?: derToP1363(signDer(entry.privateKey, payloadUtf8.toByteArray(Charsets.UTF_8)))
        return Base64.encodeToString(signature, Base64.NO_WRAP)
    }

    fun deleteKey(alias: String) {
        // Any keystore error is swallowed, so deleting a missing alias does nothing.
        runCatching {
            val ks = KeyStore.getInstance(ANDROID_KEYSTORE).apply { load(null) }
            if (ks.containsAlias(alias)) ks.deleteEntry(alias)
        }
    }

    fun requiresHardware(): Boolean = !allowSoftwareFallback

    fun isHardwareBacked(alias: String): Boolean = runCatching {
        val ks = KeyStore.getInstance(ANDROID_KEYSTORE).apply { load(null) }
        // This return leaves isHardwareBacked with false when no private key entry exists; any
        // other exception also becomes false via getOrDefault.
        val entry = ks.getEntry(alias, null) as? KeyStore.PrivateKeyEntry ?: return false
        val keyInfo = KeyFactory.getInstance(entry.privateKey.algorithm, ANDROID_KEYSTORE)
            .getKeySpec(entry.privateKey, KeyInfo::class.java)
        // From Android 12 the security level tells TEE and StrongBox apart; older releases expose
        // only the boolean.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            keyInfo.securityLevel == KeyProperties.SECURITY_LEVEL_TRUSTED_ENVIRONMENT ||
                keyInfo.securityLevel == KeyProperties.SECURITY_LEVEL_STRONGBOX
        } else {
            @Suppress("DEPRECATION")
            keyInfo.isInsideSecureHardware
        }
    }.getOrDefault(false)

    private fun generateInternal(alias: String, mode: KeygenMode) {
        val kpg = KeyPairGenerator.getInstance(KeyProperties.KEY_ALGORITHM_EC, ANDROID_KEYSTORE)
        val spec = KeyGenParameterSpec.Builder(
            alias,
            KeyProperties.PURPOSE_SIGN or KeyProperties.PURPOSE_VERIFY,
        )
            .setAlgorithmParameterSpec(ECGenParameterSpec("secp256r1"))
            .setDigests(KeyProperties.DIGEST_SHA256)
            .setUserAuthenticationRequired(false)
            .apply {
                when (mode) {
                    KeygenMode.STRONGBOX -> {
                        // Throwing before Android 9 makes generateKeyPair move on to TEE mode.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) setIsStrongBoxBacked(true)
                        else throw IllegalStateException("StrongBox unavailable")
                    }
                    KeygenMode.TEE,
                    KeygenMode.SOFTWARE -> Unit
                }
            }
            .build()
        kpg.initialize(spec)
        kpg.generateKeyPair()
        // With fallback enabled, requiresHardware is false and no key is checked; otherwise a key
        // that landed in software is rejected, which triggers deletion and the next mode.
        if (mode != KeygenMode.SOFTWARE && requiresHardware() && !isHardwareBacked(alias)) {
            throw IllegalStateException("Key is not hardware-backed")
        }
    }

    private fun exportPublicKeySpki(alias: String): ByteArray {
        val ks = KeyStore.getInstance(ANDROID_KEYSTORE).apply { load(null) }
        val cert = ks.getCertificate(alias) as? X509Certificate
            ?: throw IllegalStateException("Missing certificate for $alias")
        return cert.publicKey.encoded
    }

    /**
     * Returns null if the provider lacks this algorithm or gives other than 64 bytes, that is
     * 32-byte r plus 32-byte s for P-256.
     */
    private fun trySignP1363(privateKey: PrivateKey, payload: ByteArray): ByteArray? =
        runCatching {
            Signature.getInstance("SHA256withECDSAinP1363Format").run {
                initSign(privateKey)
                update(payload)
                sign().also { require(it.size == 64) { "Unexpected P1363 length ${it.size}" } }
            }
        }.getOrNull()

    private fun signDer(privateKey: PrivateKey, payload: ByteArray): ByteArray =
        Signature.getInstance("SHA256withECDSA").run {
            initSign(privateKey)
            update(payload)
            sign()
        }

    // Converts a DER-encoded ECDSA signature (SEQUENCE of two INTEGERs) into raw r || s.
    private fun derToP1363(der: ByteArray): ByteArray {
        var index = 0
        require(der[index++].toInt() == 0x30) { "Not a DER sequence" }
        // Only the content start is needed; the sequence length is ignored.
        val (_, seqContentStart) = readDerLength(der, index)
        index = seqContentStart
        require(der[index++].toInt() == 0x02) { "Expected INTEGER r" }
        val (rLen, rStart) = readDerLength(der, index)
        var pos = rStart
        val r = der.copyOfRange(pos, pos + rLen)
        pos += rLen
        require(der[pos++].toInt() == 0x02) { "Expected INTEGER s" }
        val (sLen, sStart) = readDerLength(der, pos)
        val s = der.copyOfRange(sStart, sStart + sLen)
        return toFixed(BigInteger(1, r), 32) + toFixed(BigInteger(1, s), 32)
    }

    /**
     * Returns (length, index after the length bytes). Short form 0x45 gives 69; long form 0x81
     * 0x90 uses one length byte and gives 144.
     */
    private fun readDerLength(data: ByteArray, start: Int): Pair<Int, Int> {
        var index = start
        val first = data[index++].toInt() and 0xff
        if (first and 0x80 == 0) return first to index
        val lengthBytes = first and 0x7f
        require(lengthBytes in 1..2) { "Unsupported DER length" }
        var length = 0
        repeat(lengthBytes) { length = (length shl 8) or (data[index++].toInt() and 0xff) }
        return length to index
    }

    /**
     * toByteArray is signed, so a 32-byte value with its top bit set comes back as 33 bytes with a
     * leading 0x00, which the middle branch drops; a 31-byte value gets one zero byte prepended.
     */
    private fun toFixed(value: BigInteger, size: Int): ByteArray {
        val bytes = value.toByteArray()
        return when {
            bytes.size == size -> bytes
            bytes.size > size -> bytes.copyOfRange(bytes.size - size, bytes.size)
            else -> ByteArray(size - bytes.size) + bytes
        }
    }

    private enum class KeygenMode { STRONGBOX, TEE, SOFTWARE }

    companion object {
        private const val ANDROID_KEYSTORE = "AndroidKeyStore"
        const val DEFAULT_ALIAS_PREFIX = "munk_device_pair_"

        /**
         * Software keys are allowed only when the app is built debuggable.
         */
        fun fromContext(context: Context): DeviceKeyStore =
            DeviceKeyStore(allowSoftwareFallback = (context.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE) != 0)
    }
}
