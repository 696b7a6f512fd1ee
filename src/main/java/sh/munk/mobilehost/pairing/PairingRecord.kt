/*
 * One stored pairing: device, instance, key alias and platform, with a fingerprint that may be
 * null.
 */
package sh.munk.mobilehost.pairing

data class PairingRecord(
    val deviceId: String,
    val instanceId: String,
    val instanceDisplayName: String,
    val keyAlias: String,
    val publicKeyFingerprint: String?,
    val platform: String,
)
