/*
 * Either a parsed bundle payload or a deeplink's token and server URL.
 */
package sh.munk.mobilehost.bundle

sealed class ScanLoadAction {
    data class Bundle(val payload: BundlePayload) : ScanLoadAction()
    data class Deeplink(val token: String, val advertiseUrl: String) : ScanLoadAction()
}
