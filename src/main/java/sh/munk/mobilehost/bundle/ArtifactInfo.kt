/*
 * Holds a downloadable artifact's URL, SHA-256 digest, byte size and optional expiry.
 */
package sh.munk.mobilehost.bundle

data class ArtifactInfo(
    val url: String,
    val sha256: String,
    val size: Long,
    val expiresAt: String?
)
