package sh.munk.mobilehost.bundle

/**
 * What metadata.json holds for one installed app; updatedAt is epoch milliseconds.
 */
data class AppMetadata(
    val appId: String,
    val name: String,
    val currentVersion: String,
    val entry: String,
    val updatedAt: Long,
    val installStatus: String
)
