package sh.munk.mobilehost

import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.WebResourceRequest
import android.widget.EditText
import android.widget.TextView
import java.io.File
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowWebView
import SoftwareAndroidKeyStore

/**
 * The host's part, as Robolectric plays Android here: what a phone has and Robolectric lacks, the
 * main looper run until the app's work is done, taps, and what the screen shows.
 */
object Host {
    /** A WebView package and the software AndroidKeyStore; debuggable as a debug build is run. */
    fun prepare(debuggable: Boolean) {
        SoftwareAndroidKeyStore.install()
        ShadowWebView.setCurrentWebViewPackage(PackageInfo().apply {
            packageName = "com.google.android.webview"
            versionName = "130.0"
        })
        val info = RuntimeEnvironment.getApplication().applicationInfo
        info.flags = if (debuggable) {
            info.flags or ApplicationInfo.FLAG_DEBUGGABLE
        } else {
            info.flags and ApplicationInfo.FLAG_DEBUGGABLE.inv()
        }
    }

    /** Delivers MainActivity's launch intent, a VIEW of [link] when one is given, and lets it settle. */
    fun start(link: String? = null): MainActivity {
        val intent = if (link.isNullOrBlank()) Intent(Intent.ACTION_MAIN) else Intent(Intent.ACTION_VIEW, Uri.parse(link))
        return Robolectric.buildActivity(MainActivity::class.java, intent).setup().get().also { settle(it) }
    }

    /** Runs the main looper until the busy overlay is gone (at most 30 s). */
    fun settle(activity: Activity) {
        val overlay = activity.findViewById<View>(R.id.busyOverlay)
        val deadline = System.currentTimeMillis() + 30_000
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            if (overlay == null || overlay.visibility != View.VISIBLE || System.currentTimeMillis() > deadline) break
            Thread.sleep(20)
        }
    }

    /**
     * Clicks the shown view whose text is [text], in the open dialog first, then on the screen: the nearest
     * clickable one from that view up through its parents, as a finger on that text would.
     */
    fun tap(activity: Activity, text: String) {
        val view = screens(activity).firstNotNullOfOrNull { root -> shownViews(root).firstOrNull { (it as? TextView)?.text?.toString() == text } }
            ?: error("Nothing on screen reads \"$text\"")
        (generateSequence(view) { it.parent as? View }.firstOrNull { it.isClickable } ?: view).performClick()
        settle(activity)
    }

    /** Types [text] into the open dialog's text field. */
    fun type(text: String) {
        val root = openDialog()?.window?.decorView ?: error("No dialog is open")
        shownViews(root).filterIsInstance<EditText>().first().setText(text)
    }

    fun openDialog(): Dialog? = ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }

    /** Every non-blank text that is shown, in the open dialog and on the screen. */
    fun visibleTexts(activity: Activity): List<String> =
        screens(activity).flatMap { shownViews(it) }
            .mapNotNull { (it as? TextView)?.text?.toString()?.takeIf(String::isNotBlank) }

    fun screenshot(activity: Activity, file: File) {
        val root = activity.window.decorView
        val bitmap = Bitmap.createBitmap(root.width.coerceAtLeast(1), root.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        file.parentFile?.mkdirs()
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }

    /** What a sandbox's web view asks its local server for when it loads [url]. */
    fun request(url: String): WebResourceRequest = object : WebResourceRequest {
        override fun getUrl(): Uri = Uri.parse(url)
        override fun isForMainFrame() = true
        override fun isRedirect() = false
        override fun hasGesture() = false
        override fun getMethod() = "GET"
        override fun getRequestHeaders(): Map<String, String> = emptyMap()
    }

    /** The open dialog's window, if any, then the activity's. */
    private fun screens(activity: Activity): List<View> =
        listOfNotNull(openDialog()?.window?.decorView, activity.window.decorView)

    private fun shownViews(root: View): List<View> {
        if (!root.isShown) return emptyList()
        val children = (root as? ViewGroup)?.let { group -> (0 until group.childCount).flatMap { shownViews(group.getChildAt(it)) } }
        return listOf(root) + children.orEmpty()
    }
}
