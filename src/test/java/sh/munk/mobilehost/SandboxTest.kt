/*
 * Builds SandboxActivity under Robolectric over a bundle folder written to app storage, then
 * checks the title taken from the intent, the URL loaded into the web view, and that the bridge's
 * local server answers the root path with the folder's index.html.
 */
package sh.munk.mobilehost

import ShadowServiceWorkerController
import android.content.Intent
import android.os.Looper
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowServiceWorkerController::class])
class SandboxTest {
    @Test
    fun servesTheInstalledFilesOffline() {
        Host.prepare(debuggable = true)
        val context = RuntimeEnvironment.getApplication()
        val dir = File(context.filesDir, "bundle").apply { mkdirs() }
        File(dir, "index.html").writeText("<h1>Offline notes</h1>")
        val intent = Intent(context, SandboxActivity::class.java)
            .putExtra("SERVER_BASE_PATH", dir.absolutePath)
            .putExtra("SANDBOX_TITLE", "Notes")
            .putExtra("APP_ID", "notes")
        val activity = Robolectric.buildActivity(SandboxActivity::class.java, intent).setup().get()
        // Runs the tasks queued on the main looper during setup, so the page load has happened
        // before the asserts.
        shadowOf(Looper.getMainLooper()).idle()

        assertEquals("Notes", activity.title)
        // The web view asks for "/" of the URL it loads.
        assertEquals("https://localhost", shadowOf(activity.bridge.webView).lastLoadedUrl.trimEnd('/'))
        // Asks the local server directly rather than through the web view, so the body read is the
        // file under SERVER_BASE_PATH.
        val response = activity.bridge.localServer.shouldInterceptRequest(Host.request("https://localhost/"))
        assertEquals("<h1>Offline notes</h1>", response.data.readBytes().decodeToString())
    }
}
