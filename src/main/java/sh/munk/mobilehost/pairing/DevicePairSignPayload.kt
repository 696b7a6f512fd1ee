/*
 * Builds versioned, pipe-joined texts for ticket and revoke, and revoke adds a revoke marker after
 * v1. For example, ticket("d","i","n",5) gives v1|d|i|n|5.
 */
package sh.munk.mobilehost.pairing

object DevicePairSignPayload {
    fun ticket(deviceId: String, instanceId: String, nonce: String, expMs: Long): String =
        "v1|$deviceId|$instanceId|$nonce|$expMs"

    fun revoke(deviceId: String, instanceId: String, nonce: String, expMs: Long): String =
        "v1|revoke|$deviceId|$instanceId|$nonce|$expMs"
}
