/*
 * Holds the fields of a pairing challenge: a nonce, its expiry and an instance id.
 */
package sh.munk.mobilehost.pairing

data class ChallengeResponse(
    val nonce: String,
    val expiresAt: String,
    val expMs: Long,
    val instanceId: String,
)
