/*
 * Holds a UI URL with its expiry string and owning instance id.
 */
package sh.munk.mobilehost.pairing

data class UiTicketResponse(
    val url: String,
    val expiresAt: String,
    val instanceId: String
)
