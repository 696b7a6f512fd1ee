/*
 * Wraps a device-pairing failure in an exception that carries a DevicePairErrorCode, and maps the
 * string codes received on the wire to that enum. When no message is given, the code's enum name
 * becomes the exception message.
 */
package sh.munk.mobilehost.pairing

class DevicePairException(
    val code: DevicePairErrorCode,
    message: String? = null,
    cause: Throwable? = null,
) : Exception(message ?: code.name, cause) {
    companion object {
        /**
         * Trims the raw code and matches it case-sensitively against the known wire strings. Null,
         * blank, differently cased or unknown input all fall through to GENERIC, so callers always
         * get a code back.
         */
        fun fromWireCode(raw: String?): DevicePairErrorCode =
            when (raw?.trim()) {
                "pair_code_invalid" -> DevicePairErrorCode.PAIR_CODE_INVALID
                "invalid_signature" -> DevicePairErrorCode.INVALID_SIGNATURE
                "nonce_expired" -> DevicePairErrorCode.NONCE_EXPIRED
                "hardware_key_required" -> DevicePairErrorCode.HARDWARE_KEY_REQUIRED
                "device_limit_exceeded" -> DevicePairErrorCode.DEVICE_LIMIT_EXCEEDED
                "device_not_found" -> DevicePairErrorCode.DEVICE_NOT_FOUND
                "instance_unavailable" -> DevicePairErrorCode.INSTANCE_UNAVAILABLE
                "already_paired_locally" -> DevicePairErrorCode.ALREADY_PAIRED_LOCALLY
                "device_revoked" -> DevicePairErrorCode.DEVICE_REVOKED
                "pair_code_expired" -> DevicePairErrorCode.PAIR_CODE_EXPIRED
                "pair_code_consumed" -> DevicePairErrorCode.PAIR_CODE_CONSUMED
                "membership_required" -> DevicePairErrorCode.MEMBERSHIP_REQUIRED
                "connector_offline" -> DevicePairErrorCode.CONNECTOR_OFFLINE
                else -> DevicePairErrorCode.GENERIC
            }
    }
}
