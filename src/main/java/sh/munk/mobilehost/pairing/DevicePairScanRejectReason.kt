package sh.munk.mobilehost.pairing

enum class DevicePairScanRejectReason {
    EMPTY,
    /** Any `http(s)://` (remote site QRs are not handled by this local scanner). */
    BARE_HTTP_URL,
    /**
     * This covers an unparseable URI, scheme case mismatch, or a missing or blank c.
     */
    INVALID_DEEPLINK,
    /** `munkai://` with a host other than [DevicePairPayloadParser.HOST]. */
    WRONG_HOST,
    UNRECOGNIZED,
}
