package sh.munk.mobilehost.bundle

/**
 * issuedAt may be null and stays an unparsed string here.
 */
data class BundlePayload(
    val schema: String,
    val type: String,
    val app: AppInfo,
    val artifact: ArtifactInfo,
    val issuedAt: String?
)
