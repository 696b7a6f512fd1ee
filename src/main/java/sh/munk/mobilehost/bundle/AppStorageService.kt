/*
 * Stores installed web-app bundles in one folder per app under the app's private files directory,
 * with each app's state kept in a metadata.json inside that folder. buildPaths resolves an app's
 * folder layout and creates its folders, and getVersionDir and writeMetadata both go through it.
 * readMetadata turns metadata.json back into AppMetadata, and listApps runs that reader over every
 * app folder. Each app id and version passes through sanitizeSegment before it becomes a path
 * segment.
 */
package sh.munk.mobilehost.bundle

import android.content.Context
import org.json.JSONObject
import java.io.File

class AppStorageService(context: Context) {
    private val rootDir = File(context.filesDir, ROOT_PATH)

    init {
        if (!rootDir.exists()) {
            rootDir.mkdirs()
        }
    }

    fun listApps(): List<AppMetadata> {
        if (!rootDir.exists()) return emptyList()
        // If the folder can't be listed, listFiles returns null and the result is empty. Folders
        // with no readable metadata are dropped, as are apps whose status isn't "success". Missing
        // timestamps read as 0, so those apps sort after any later one.
        return rootDir.listFiles()
            ?.asSequence()
            ?.filter { it.isDirectory }
            ?.mapNotNull { readMetadata(it) }
            ?.filter { it.installStatus == "success" }
            ?.sortedByDescending { it.updatedAt }
            ?.toList()
            ?: emptyList()
    }

    fun buildPaths(appId: String, version: String): AppPaths {
        val safeAppId = sanitizeSegment(appId)
        val appDir = File(rootDir, safeAppId)
        val versionsDir = File(appDir, "versions")
        val tmpDir = File(appDir, "tmp")
        val tmpZipFile = File(tmpDir, "bundle.zip")
        val tmpExtractDir = File(tmpDir, "extract")
        val metadataFile = File(appDir, "metadata.json")

        // Creates the app, versions and tmp folders on every call, so callers can write at once.
        // The zip file and extract folder under tmp are only named here.
        appDir.mkdirs()
        versionsDir.mkdirs()
        tmpDir.mkdirs()

        return AppPaths(
            appDir = appDir,
            versionsDir = versionsDir,
            tmpDir = tmpDir,
            tmpZipFile = tmpZipFile,
            tmpExtractDir = tmpExtractDir,
            metadataFile = metadataFile
        )
    }

    fun getVersionDir(appId: String, version: String): File {
        val paths = buildPaths(appId, version)
        // The version folder is named but not created here.
        return File(paths.versionsDir, sanitizeSegment(version))
    }

    fun writeMetadata(metadata: AppMetadata) {
        // Going through buildPaths makes sure the app folder exists before writeText replaces the
        // whole file.
        buildPaths(metadata.appId, metadata.currentVersion).apply {
            val data = JSONObject().apply {
                put("appId", metadata.appId)
                put("name", metadata.name)
                put("currentVersion", metadata.currentVersion)
                put("entry", metadata.entry)
                put("updatedAt", metadata.updatedAt)
                put("installStatus", metadata.installStatus)
            }
            metadataFile.writeText(data.toString())
        }
    }

    fun readMetadata(appId: String): AppMetadata? {
        return readMetadata(File(rootDir, sanitizeSegment(appId)))
    }

    private fun readMetadata(appDir: File): AppMetadata? {
        val file = File(appDir, "metadata.json")
        if (!file.exists()) return null
        // A missing appId or currentVersion makes getString throw, and so does malformed JSON.
        // runCatching turns either case into null.
        return runCatching {
            val json = JSONObject(file.readText())
            AppMetadata(
                appId = json.getString("appId"),
                name = json.optString("name", json.getString("appId")),
                currentVersion = json.getString("currentVersion"),
                entry = json.optString("entry", "index.html"),
                updatedAt = json.optLong("updatedAt", 0L),
                installStatus = json.optString("installStatus", "success")
            )
        }.getOrNull()
    }

    data class AppPaths(
        val appDir: File,
        val versionsDir: File,
        val tmpDir: File,
        val tmpZipFile: File,
        val tmpExtractDir: File,
        val metadataFile: File
    )

    companion object {
        private const val ROOT_PATH = "MunkMobileHost/apps"

        /**
         * Any character outside letters, digits, dot, underscore and hyphen becomes "_". For
         * example, "my app/v1" gives "my_app_v1", so a value can never add a path separator, and
         * distinct ids can share one directory. A value of dots alone (or none) would name the
         * folder itself or its parent, so its dots become "_" too: ".." gives "__", "" gives "_".
         */
        fun sanitizeSegment(value: String): String {
            val safe = value.replace("[^A-Za-z0-9._-]".toRegex(), "_")
            return if (safe.all { it == '.' }) safe.replace('.', '_').ifEmpty { "_" } else safe
        }
    }
}
