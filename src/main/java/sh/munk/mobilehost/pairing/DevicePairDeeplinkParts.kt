package sh.munk.mobilehost.pairing

/** Fields parsed from a device-pair deep link. */
data class DevicePairDeeplinkParts(
    val pairCode: String,
)
