package sh.munk.mobilehost.bundle

/**
 * entry is the bundle's start page, "index.html" unless the payload names another.
 */
data class AppInfo(
    val id: String,
    val name: String,
    val version: String,
    val entry: String
)
