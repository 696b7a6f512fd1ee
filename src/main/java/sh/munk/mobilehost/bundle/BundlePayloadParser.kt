package sh.munk.mobilehost.bundle

import java.net.URI
import java.net.URLDecoder
import java.net.URLEncoder
import java.nio.charset.StandardCharsets
import org.json.JSONObject

object BundlePayloadParser {
    const val SCHEMA_V1 = "munk.mobile.bundle.v1"
    const val TYPE_BUNDLE = "bundle"

    const val LOAD_SCHEME = "munkai"
    const val LOAD_HOST = "load"

    fun parseScanText(rawText: String): Result<ScanLoadAction> {
        return runCatching {
            val input = rawText.trim()
            require(input.isNotEmpty()) { "Empty scan payload" }
            val lower = input.lowercase()
            // Web addresses are rejected up front, so they fail with a clear message instead of a
            // JSON syntax error.
            if (lower.startsWith("http://") || lower.startsWith("https://")) {
                error("Remote URL preview is not supported; use a Munk load QR or deeplink")
            }
            // This prefix test only chooses the branch; parseDeeplink applies the strict scheme,
            // host and parameter checks.
            if (lower.startsWith("$LOAD_SCHEME://")) {
                val parsed = parseDeeplink(input) ?: error("Invalid munkai://load deeplink (require t and http s=)")
                ScanLoadAction.Deeplink(parsed.first, parsed.second)
            } else {
                // Text that is not JSON makes the constructor throw, and runCatching turns that
                // into a failure.
                val root = JSONObject(input)
                val schema = root.optString("schema")
                val type = root.optString("type")
                require(schema == SCHEMA_V1) { "Unsupported schema: $schema" }
                require(type == TYPE_BUNDLE) { "Unsupported type: $type" }

                val appObj = root.getJSONObject("app")
                val artifactObj = root.getJSONObject("artifact")
                // id and version are required, since getString throws when they are absent; a
                // missing name falls back to the id, and a missing entry to index.html.
                val app = AppInfo(
                    id = appObj.getString("id"),
                    name = appObj.optString("name", appObj.getString("id")),
                    version = appObj.getString("version"),
                    entry = appObj.optString("entry", "index.html"),
                )
                // A missing size becomes 0, and a blank or missing expiresAt becomes null, the
                // same as issuedAt below.
                val artifact = ArtifactInfo(
                    url = artifactObj.getString("url"),
                    sha256 = artifactObj.getString("sha256"),
                    size = artifactObj.optLong("size", 0L),
                    expiresAt = artifactObj.optString("expiresAt").ifBlank { null },
                )
                val payload = BundlePayload(
                    schema = schema,
                    type = type,
                    app = app,
                    artifact = artifact,
                    issuedAt = root.optString("issuedAt").ifBlank { null },
                )
                ScanLoadAction.Bundle(payload)
            }
        }
    }

    /**
     * Deeplink input becomes a failure, because mapCatching captures the error call.
     */
    fun parseBundleJson(rawJson: String): Result<BundlePayload> =
        parseScanText(rawJson).mapCatching { action ->
            when (action) {
                is ScanLoadAction.Bundle -> action.payload
                is ScanLoadAction.Deeplink -> error("Expected bundle JSON, got deeplink")
            }
        }

    /** Returns `(token, advertiseBaseUrl)` or null if invalid. */
    fun parseDeeplink(deeplink: String): Pair<String, String>? {
        // A malformed URI gives null instead of an exception.
        val uri = runCatching { URI(deeplink.trim()) }.getOrNull() ?: return null
        if (uri.scheme != LOAD_SCHEME || uri.host != LOAD_HOST) return null
        // The raw query keeps its escapes, so parseQuery can split on & and = before decoding
        // values such as s=http%3A%2F%2Fh.
        val query = uri.rawQuery ?: return null
        val params = parseQuery(query)
        val token = params["t"]?.trim().orEmpty()
        val advertise = params["s"]?.trim().orEmpty()
        if (token.isEmpty() || advertise.isEmpty()) return null
        if (!advertise.startsWith("http://", ignoreCase = true) &&
            !advertise.startsWith("https://", ignoreCase = true)
        ) {
            return null
        }
        return token to advertise.trimEnd('/')
    }

    /**
     * For example, token "a b" encodes to "a+b", which becomes ".../mobile-load/a%20b"; trailing
     * slashes on the base are dropped so no double slash appears.
     */
    fun loadJsonUrl(advertiseUrl: String, token: String): String {
        val base = advertiseUrl.trim().trimEnd('/')
        val encodedToken = URLEncoder.encode(token, StandardCharsets.UTF_8)
        return "$base/mobile-load/${encodedToken.replace("+", "%20")}"
    }

    private fun parseQuery(rawQuery: String): Map<String, String> {
        val out = linkedMapOf<String, String>()
        // Empty parts from "&&" are skipped, a key without = maps to "", and a repeated key keeps
        // its last value.
        for (part in rawQuery.split("&")) {
            if (part.isEmpty()) continue
            val i = part.indexOf('=')
            val k = if (i >= 0) part.substring(0, i) else part
            val v = if (i >= 0) part.substring(i + 1) else ""
            out[URLDecoder.decode(k, StandardCharsets.UTF_8)] =
                URLDecoder.decode(v, StandardCharsets.UTF_8)
        }
        return out
    }
}
