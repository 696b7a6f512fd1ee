/*
 * Checks pure rules without an Android runtime: how scanned text becomes a reject reason or a
 * device-pair deeplink, how wire codes map to error codes, and how ids are shortened and path
 * segments sanitized.
 */
package sh.munk.mobilehost

import org.junit.Assert.assertEquals
import org.junit.Test
import sh.munk.mobilehost.bundle.AppStorageService
import sh.munk.mobilehost.pairing.DevicePairDeeplinkParts
import sh.munk.mobilehost.pairing.DevicePairErrorCode
import sh.munk.mobilehost.pairing.DevicePairException
import sh.munk.mobilehost.pairing.DevicePairPayloadParser
import sh.munk.mobilehost.pairing.DevicePairScanRejectReason
import sh.munk.mobilehost.pairing.DevicePairScanResult
import sh.munk.mobilehost.pairing.PairingStore

class RulesTest {
    @Test
    fun pairLinksAreToldFromOtherScans() {
        fun reason(text: String) = (DevicePairPayloadParser.parseScanText(text) as DevicePairScanResult.Reject).reason
        assertEquals(DevicePairScanRejectReason.EMPTY, reason("  "))
        // An upper-case scheme still counts as a bare web link, so case is expected not to matter.
        assertEquals(DevicePairScanRejectReason.BARE_HTTP_URL, reason("HTTPS://example.com"))
        assertEquals(DevicePairScanRejectReason.WRONG_HOST, reason("munkai://load?t=a&s=http%3A%2F%2Fh"))
        assertEquals(DevicePairScanRejectReason.INVALID_DEEPLINK, reason("munkai://device-pair?c=+"))
        assertEquals(DevicePairScanRejectReason.UNRECOGNIZED, reason("{\"schema\":\"x\"}"))
        // Surrounding spaces are trimmed, and the later of two c values is expected to win,
        // percent-decoded so the code keeps its inner space.
        assertEquals(
            DevicePairScanResult.Deeplink(DevicePairDeeplinkParts("AB CD")),
            DevicePairPayloadParser.parseScanText(" munkai://device-pair?c=x&c=AB%20CD ")
        )
    }

    @Test
    fun wireCodesMatchExactly() {
        // Codes are trimmed but matched case-sensitively; a case mismatch, like null, falls back
        // to GENERIC.
        assertEquals(DevicePairErrorCode.NONCE_EXPIRED, DevicePairException.fromWireCode(" nonce_expired "))
        assertEquals(DevicePairErrorCode.GENERIC, DevicePairException.fromWireCode("Nonce_Expired"))
        assertEquals(DevicePairErrorCode.GENERIC, DevicePairException.fromWireCode(null))
    }

    @Test
    fun namesAreShortenedAndSanitized() {
        // After trimming, this 20-character id keeps its first 8 and last 4 characters around an
        // ellipsis, while the 12-character id below comes back whole.
        assertEquals("abcdefgh…wxyz", PairingStore.shortInstanceId(" abcdefgh12345678wxyz "))
        assertEquals("abcdefgh1234", PairingStore.shortInstanceId("abcdefgh1234"))
        // Spaces and slashes become underscores while dots stay, so the parent step turns into
        // plain text inside one segment.
        assertEquals("my_app_.._v1", AppStorageService.sanitizeSegment("my app/../v1"))
    }
}
