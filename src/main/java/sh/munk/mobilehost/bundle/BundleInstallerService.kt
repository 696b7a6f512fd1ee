/*
 * Turns a bundle payload into an installed app: installFromDeeplink fetches and parses the payload
 * JSON, then hands it to install. install downloads the artifact to a temporary zip, checks its
 * size and SHA-256, unpacks it into a temporary directory and renames that over the version
 * directory. Metadata is written only after the move succeeds, and the temporary directory is
 * deleted on every way out of install. runCatching turns each thrown error into Result.failure
 * carrying that error's message.
 */
package sh.munk.mobilehost.bundle

import android.content.Context
import java.io.File
import java.io.OutputStream
import java.security.DigestInputStream
import java.security.MessageDigest
import java.util.zip.ZipInputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.ResponseBody

/**
 * Downloads a bundle's artifact, checks it against the payload and unpacks it into the app's
 * version directory. Every failure comes back as Result.failure with a message for the user.
 */
class BundleInstallerService(
    context: Context,
    private val storageService: AppStorageService,
    private val client: OkHttpClient = OkHttpClient(),
) {
    /**
     * A failed fetch and a failed parse both end in Result.failure, so install runs only on a
     * parsed payload.
     */
    suspend fun installFromDeeplink(token: String, advertiseUrl: String): Result<AppMetadata> {
        val payload = withContext(Dispatchers.IO) {
            runCatching {
                val json = fetch(BundlePayloadParser.loadJsonUrl(advertiseUrl, token)) { it.string() }
                BundlePayloadParser.parseBundleJson(json).getOrThrow()
            }
        }
        return payload.fold({ install(it) }, { Result.failure(it) })
    }

    suspend fun install(payload: BundlePayload): Result<AppMetadata> = withContext(Dispatchers.IO) {
        runCatching {
            val app = payload.app
            val paths = storageService.buildPaths(app.id, app.version)
            try {
                fetch(payload.artifact.url) { body ->
                    body.byteStream().use { input ->
                        paths.tmpZipFile.outputStream().use { input.copyTo(it) }
                    }
                }
                val size = paths.tmpZipFile.length()
                // A payload size of zero or less skips this check; any positive size must equal
                // the downloaded byte count exactly.
                if (payload.artifact.size > 0 && size != payload.artifact.size) {
                    error("Size mismatch: expected ${payload.artifact.size} bytes, got $size")
                }
                // The expected digest is trimmed and compared ignoring case, so an uppercase hex
                // digest with spaces around it still matches the lowercase one that sha256Hex
                // builds.
                if (!sha256Hex(paths.tmpZipFile).equals(payload.artifact.sha256.trim(), ignoreCase = true)) {
                    error("Checksum mismatch")
                }
                unzip(paths.tmpZipFile, paths.tmpExtractDir)
                val versionDir = storageService.getVersionDir(app.id, app.version)
                // The old contents of this version are removed first, since renameTo onto an
                // existing directory can fail; if the rename fails anyway, this version is left
                // absent.
                versionDir.deleteRecursively()
                if (!paths.tmpExtractDir.renameTo(versionDir)) error("Could not move the bundle into place")
                AppMetadata(
                    appId = app.id,
                    name = app.name,
                    currentVersion = app.version,
                    entry = app.entry,
                    updatedAt = System.currentTimeMillis(),
                    installStatus = "success"
                ).also { storageService.writeMetadata(it) }
            } finally {
                paths.tmpDir.deleteRecursively()
            }
        }
    }

    private fun <T> fetch(url: String, read: (ResponseBody) -> T): T {
        val request = Request.Builder().url(url).get().build()
        client.newCall(request).execute().use { response ->
            if (!response.isSuccessful) error("HTTP ${response.code} from $url")
            return read(response.body ?: error("Empty response from $url"))
        }
    }

    private fun sha256Hex(file: File): String {
        val digest = MessageDigest.getInstance("SHA-256")
        DigestInputStream(file.inputStream(), digest).use { it.copyTo(OutputStream.nullOutputStream()) }
        // Each byte becomes two lowercase hex digits, e.g. byte -1 gives "ff", so a 32-byte digest
        // yields 64 characters.
        return digest.digest().joinToString("") { "%02x".format(it) }
    }

    private fun unzip(zipFile: File, targetDir: File) {
        targetDir.deleteRecursively()
        targetDir.mkdirs()
        // The trailing separator makes the prefix check exact: with a target of ".../tmp", the
        // entry "../tmpx/a" resolves to ".../tmpx/a", which starts with ".../tmp" but not
        // ".../tmp/", so it is refused.
        val root = targetDir.canonicalPath + File.separator
        ZipInputStream(zipFile.inputStream()).use { zip ->
            while (true) {
                val entry = zip.nextEntry ?: break
                val out = File(targetDir, entry.name)
                // An entry whose canonical path leaves the target directory stops the whole
                // install.
                if (!out.canonicalPath.startsWith(root)) error("Bad entry in bundle: ${entry.name}")
                if (entry.isDirectory) {
                    out.mkdirs()
                } else {
                    out.parentFile?.mkdirs()
                    out.outputStream().use { zip.copyTo(it) }
                }
            }
        }
    }
}
