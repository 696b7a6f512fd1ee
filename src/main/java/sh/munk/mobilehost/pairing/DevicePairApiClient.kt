/*
 * Talks to the device-pair server over HTTP: every public call builds a JSON body, sends it as a
 * POST through postJson, and turns the JSON reply into a response object. postJson runs each call
 * synchronously on the calling thread. It turns non-2xx replies into DevicePairException through
 * mapHttpError and treats an empty body as an empty object. The server origin comes from the
 * constructor argument, else the ORIGIN_PROPERTY system property, else BFF_ORIGIN.
 */
package sh.munk.mobilehost.pairing

import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject
import java.net.URLEncoder
import java.util.concurrent.TimeUnit

/**
 * Client for the BFF device-pair endpoints.
 */
class DevicePairApiClient(
    private val client: OkHttpClient = defaultClient(),
    private val origin: String = System.getProperty(ORIGIN_PROPERTY) ?: BFF_ORIGIN,
) {
    /**
     * Sends the new public key with the one-time pair code. getString throws JSONException if
     * deviceId, instanceId, instanceDisplayName or platform is missing, while a missing or blank
     * fingerprint becomes null.
     */
    fun redeem(
        pairCode: String,
        publicKeySpkiBase64: String,
        displayName: String,
        platform: String = "android",
    ): RedeemResponse {
        val payload = JSONObject()
            .put("pairCode", pairCode)
            .put("publicKeySpki", publicKeySpkiBase64)
            .put("displayName", displayName)
            .put("platform", platform)
        val data = postJson(REDEEM_PATH, payload)
        return RedeemResponse(
            deviceId = data.getString("deviceId"),
            instanceId = data.getString("instanceId"),
            instanceDisplayName = data.getString("instanceDisplayName"),
            publicKeyFingerprint = data.optString("publicKeyFingerprint").takeIf { it.isNotBlank() },
            platform = data.getString("platform"),
        )
    }

    fun challenge(deviceId: String): ChallengeResponse {
        // The challenge request carries an empty JSON object. The returned nonce and expMs are
        // what the caller signs and then sends back to uiTicket or selfRevoke.
        val data = postJson(challengePath(deviceId), JSONObject())
        return ChallengeResponse(
            nonce = data.getString("nonce"),
            expiresAt = data.getString("expiresAt"),
            expMs = data.getLong("expMs"),
            instanceId = data.getString("instanceId"),
        )
    }

    fun uiTicket(
        deviceId: String,
        nonce: String,
        expMs: Long,
        signatureBase64: String,
    ): UiTicketResponse {
        val payload = JSONObject()
            .put("nonce", nonce)
            .put("expMs", expMs)
            .put("signature", signatureBase64)
        val data = postJson(uiTicketPath(deviceId), payload)
        return UiTicketResponse(
            url = data.getString("url"),
            expiresAt = data.getString("expiresAt"),
            instanceId = data.getString("instanceId"),
        )
    }

    fun selfRevoke(
        deviceId: String,
        nonce: String,
        expMs: Long,
        signatureBase64: String,
    ) {
        val payload = JSONObject()
            .put("nonce", nonce)
            .put("expMs", expMs)
            .put("signature", signatureBase64)
        val data = postJson(revokePath(deviceId), payload)
        // A successful status alone is not enough: an empty reply body yields an empty object, so
        // revoked reads false and this throws.
        if (!data.optBoolean("revoked", false)) {
            throw DevicePairException(DevicePairErrorCode.GENERIC, "Revoke did not confirm")
        }
    }

    private fun postJson(path: String, body: JSONObject): JSONObject {
        // Trailing slashes on the origin are trimmed, so an origin ending in a slash does not
        // produce a double slash before the path.
        val request = Request.Builder()
            .url(origin.trimEnd('/') + path)
            .header("Accept", "application/json")
            .header("Content-Type", "application/json")
            .post(body.toString().toRequestBody(JSON_MEDIA))
            .build()

        // The body is read before the status check so that mapHttpError can parse the server's
        // error JSON. use closes the response on every path, including the throws.
        client.newCall(request).execute().use { response ->
            val text = response.body?.string().orEmpty()
            if (!response.isSuccessful) {
                throw mapHttpError(response.code, text)
            }
            if (text.isBlank()) {
                return JSONObject()
            }
            // A 2xx reply whose body is not a JSON object becomes a GENERIC error instead of a
            // JSONException.
            return runCatching { JSONObject(text) }
                .getOrElse {
                    throw DevicePairException(DevicePairErrorCode.GENERIC, "Invalid JSON response")
                }
        }
    }

    private fun mapHttpError(statusCode: Int, raw: String): DevicePairException {
        // A non-JSON error body leaves parsed null, so the code comes from fromWireCode(null) and
        // the message falls back to the status, for example "HTTP 502". The nested data.code is
        // read when a data object exists, and the top-level code is read only when it does not.
        val parsed = runCatching { JSONObject(raw) }.getOrNull()
        val code = DevicePairException.fromWireCode(
            parsed?.optJSONObject("data")?.optString("code")
                ?: parsed?.optString("code"),
        )
        // Message order is statusMessage, then message, then the status text, and blank strings
        // are skipped.
        val message = parsed?.optString("statusMessage")?.takeIf { it.isNotBlank() }
            ?: parsed?.optString("message")?.takeIf { it.isNotBlank() }
            ?: "HTTP $statusCode"
        return DevicePairException(code, message)
    }

    companion object {
        const val BFF_ORIGIN = "https://www.devicepair.example"

        /** A system property that points the client at another server, such as a local stand-in. */
        const val ORIGIN_PROPERTY = "munk.devicepair.origin"

        const val REDEEM_PATH = "/api/auto/remote/device-pair/redeem"

        fun challengePath(deviceId: String): String =
            "/api/auto/remote/devices/${encodePath(deviceId)}/challenge"

        fun uiTicketPath(deviceId: String): String =
            "/api/auto/remote/devices/${encodePath(deviceId)}/ui-ticket"

        fun revokePath(deviceId: String): String =
            "/api/auto/remote/devices/${encodePath(deviceId)}/revoke"

        /**
         * URLEncoder uses form encoding, which turns spaces into plus signs; replacing them with
         * %20 suits a path segment. A literal plus in the input is already encoded as %2B, so the
         * replacement leaves it alone. Slashes become %2F, so "a b/c" yields "a%20b%2Fc" and stays
         * one segment.
         */
        private fun encodePath(value: String): String =
            URLEncoder.encode(value, Charsets.UTF_8.name()).replace("+", "%20")

        private val JSON_MEDIA = "application/json; charset=utf-8".toMediaType()

        /**
         * Used only when no client is passed in: it allows 20 seconds to connect and 30 seconds
         * each to read or write.
         */
        private fun defaultClient(): OkHttpClient =
            OkHttpClient.Builder()
                .connectTimeout(20, TimeUnit.SECONDS)
                .readTimeout(30, TimeUnit.SECONDS)
                .writeTimeout(30, TimeUnit.SECONDS)
                .build()
    }
}
