/*
 * Holds the device, instance, fingerprint and platform fields of a redeem reply.
 */
package sh.munk.mobilehost.pairing

data class RedeemResponse(
    val deviceId: String,
    val instanceId: String,
    val instanceDisplayName: String,
    val publicKeyFingerprint: String?,
    val platform: String
)
