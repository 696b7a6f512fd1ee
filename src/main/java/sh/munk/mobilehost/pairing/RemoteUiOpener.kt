package sh.munk.mobilehost.pairing

import android.content.Context
import android.net.Uri
import androidx.browser.customtabs.CustomTabsIntent

/**
 * Opens a remote UI URL in a Custom Tab; only http(s) URLs are accepted.
 */
class RemoteUiOpener {
    fun open(
        context: Context,
        url: String
    ) {
        val uri = Uri.parse(url.trim())
        // A URL without a scheme has a null scheme, which matches neither check and throws.
        if (!uri.scheme.equals("https", ignoreCase = true) &&
            !uri.scheme.equals("http", ignoreCase = true)
        ) {
            throw IllegalArgumentException("Remote UI URL must be http(s)")
        }
        // The URL bar stays visible so the host is always shown.
        CustomTabsIntent.Builder()
            .setShowTitle(true)
            .setUrlBarHidingEnabled(false)
            .build()
            .launchUrl(context, uri)
    }
}
