/*
 * Result of one scan: either the extracted deeplink parts or a rejection reason with a readable
 * message.
 */
package sh.munk.mobilehost.pairing

sealed class DevicePairScanResult {
    data class Deeplink(val parts: DevicePairDeeplinkParts) : DevicePairScanResult()
    data class Reject(val reason: DevicePairScanRejectReason, val message: String) : DevicePairScanResult()
}
