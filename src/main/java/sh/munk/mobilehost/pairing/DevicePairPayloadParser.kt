/*
 * Sorts scanned text into either a device-pair deeplink or a rejection with a reason and a
 * message. parseScanText runs ordered checks on the trimmed text. For munkai links it hands
 * pairing-code extraction to parseDeeplink, which uses parseQuery to decode the query string. Only
 * the c parameter is kept from the query.
 */
package sh.munk.mobilehost.pairing

import java.net.URI
import java.net.URLDecoder
import kotlin.text.Charsets

object DevicePairPayloadParser {
    /** Custom scheme for device-pair scans only (not external https links). */
    const val SCHEME = "munkai"

    /** Host for device-pair deeplinks (`munkai://device-pair?…`). */
    const val HOST = "device-pair"

    fun parseScanText(rawText: String): DevicePairScanResult {
        val text = rawText.trim()
        if (text.isEmpty()) {
            return DevicePairScanResult.Reject(DevicePairScanRejectReason.EMPTY, "Empty scan payload")
        }
        val lower = text.lowercase()
        if (lower.startsWith("http://") || lower.startsWith("https://")) {
            return DevicePairScanResult.Reject(
                DevicePairScanRejectReason.BARE_HTTP_URL,
                "Remote URL is not a device-pair payload; scan a Munk pairing QR or deeplink",
            )
        }
        if (lower.startsWith("$SCHEME://")) {
            val uri = runCatching { URI(text) }.getOrNull()
                ?: return DevicePairScanResult.Reject(
                    DevicePairScanRejectReason.INVALID_DEEPLINK,
                    "Invalid munkai deeplink",
                )
            if (uri.scheme != SCHEME) {
                return DevicePairScanResult.Reject(
                    DevicePairScanRejectReason.INVALID_DEEPLINK,
                    "Invalid munkai deeplink",
                )
            }
            if (uri.host != HOST) {
                return DevicePairScanResult.Reject(
                    DevicePairScanRejectReason.WRONG_HOST,
                    "Expected host $HOST (not load or other munkai hosts)",
                )
            }
            // parseDeeplink reparses the same text, and the scheme and host already match here. A
            // null result therefore means there is no query or the c value is empty.
            val parts = parseDeeplink(text) ?: return DevicePairScanResult.Reject(
                DevicePairScanRejectReason.INVALID_DEEPLINK,
                "Invalid $SCHEME://$HOST deeplink (require non-empty c=)",
            )
            return DevicePairScanResult.Deeplink(parts)
        }
        return DevicePairScanResult.Reject(
            DevicePairScanRejectReason.UNRECOGNIZED,
            "Unrecognized device-pair scan payload",
        )
    }

    fun parseDeeplink(deeplink: String): DevicePairDeeplinkParts? {
        val uri = runCatching { URI(deeplink.trim()) }.getOrNull() ?: return null
        if (uri.scheme != SCHEME) return null
        if (uri.host != HOST) return null
        val query = uri.rawQuery ?: return null
        val params = parseQuery(query)
        // Example: for ?c=%20AB%20&x=1, c decodes to " AB " and is trimmed to AB. A bare c= or a
        // missing c gives an empty code and null.
        val code = params["c"]?.trim().orEmpty()
        if (code.isEmpty()) return null
        return DevicePairDeeplinkParts(code)
    }

    /**
     * Splits on & and skips empty pieces. A piece without = becomes a key with an empty value, and
     * when a key repeats, the later value wins. Keys and values are URL-decoded, so + becomes a
     * space.
     */
    private fun parseQuery(rawQuery: String): Map<String, String> {
        val out = mutableMapOf<String, String>()
        rawQuery.split("&").forEach { part ->
            if (part.isEmpty()) return@forEach
            val eq = part.indexOf('=')
            val key = if (eq >= 0) part.substring(0, eq) else part
            val value = if (eq >= 0) part.substring(eq + 1) else ""
            out[URLDecoder.decode(key, Charsets.UTF_8.name())] =
                URLDecoder.decode(value, Charsets.UTF_8.name())
        }
        return out
    }
}
