/*
 * Failure categories carried by DevicePairException; DevicePairErrorMessages maps each one to
 * text, and GENERIC covers everything unclassified.
 */
package sh.munk.mobilehost.pairing

enum class DevicePairErrorCode {
    PAIR_CODE_EXPIRED,
    PAIR_CODE_CONSUMED,
    PAIR_CODE_INVALID,
    DEVICE_LIMIT_EXCEEDED,
    HARDWARE_KEY_REQUIRED,
    ALREADY_PAIRED_LOCALLY,
    DEVICE_REVOKED,
    DEVICE_NOT_FOUND,
    INVALID_SIGNATURE,
    NONCE_EXPIRED,
    MEMBERSHIP_REQUIRED,
    INSTANCE_UNAVAILABLE,
    CONNECTOR_OFFLINE,
    GENERIC,
}
