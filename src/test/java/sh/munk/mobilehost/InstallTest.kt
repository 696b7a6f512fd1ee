/*
 * Robolectric tests of installing a bundle end to end. setUp writes a small site with index.html
 * and js/app.js and serves it through BundleHost as notes.app version 2.1.0. Each test feeds
 * bundle JSON by paste or a load link by launch intent to MainActivity. A good install must list
 * the app, copy its files and start SandboxActivity on the version directory; a failing one must
 * leave storage empty and start nothing.
 */
package sh.munk.mobilehost

import BundleHost
import android.os.Looper
import android.view.View
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import sh.munk.mobilehost.bundle.AppStorageService
import sh.munk.mobilehost.bundle.BundlePayloadParser

@RunWith(RobolectricTestRunner::class)
class InstallTest {
    @get:Rule
    val folder = TemporaryFolder()
    private lateinit var host: BundleHost

    @Before
    fun setUp() {
        Host.prepare(debuggable = true)
        val site = folder.newFolder("site")
        File(site, "index.html").writeText("<h1>Notes</h1>")
        File(site, "js").mkdirs()
        File(site, "js/app.js").writeText("console.log('notes')")
        host = BundleHost(site.toPath(), "notes.app", "Notes", "2.1.0", 0)
    }

    @After
    fun tearDown() = host.stop()

    @Test
    fun installsFromPastedBundleJson() {
        val activity = Host.start()
        val busy = activity.findViewById<View>(R.id.busyOverlay)
        importText(activity, host.bundleJson())
        // One task at a time, so the overlay is seen before the install's result arrives.
        repeat(10) { if (busy.visibility != View.VISIBLE) shadowOf(Looper.getMainLooper()).runOneTask() }
        assertEquals(View.VISIBLE, busy.visibility)
        assertEquals("Installing app…", activity.findViewById<android.widget.TextView>(R.id.textBusyMessage).text)
        // settle runs the looper until the overlay is hidden, and only then is the result checked.
        Host.settle(activity)
        assertEquals(View.GONE, busy.visibility)
        assertInstalled(activity)
    }

    @Test
    fun installsFromLoadLink() {
        // Host.start settles already, so the install from the link has finished before the
        // assertions.
        assertInstalled(Host.start(host.loadLink()))
    }

    @Test
    fun checksumMismatchInstallsNothing() {
        val activity = Host.start()
        // The payload's sha256 is swapped for a fixed 64-digit string, so install stops at its
        // checksum step, before unzipping or writing metadata.
        importText(activity, host.bundleJson().replace(Regex("\"sha256\":\"[0-9a-f]+\""), "\"sha256\":\"${"0".repeat(64)}\""))
        Host.settle(activity)
        val texts = Host.visibleTexts(activity)
        assertTrue(texts.toString(), texts.contains("Install failed: Checksum mismatch"))
        assertTrue(AppStorageService(activity).listApps().isEmpty())
        assertNull(shadowOf(activity).nextStartedActivity)
    }

    @Test
    fun dotOnlyIdsStayInTheirAppFolder() {
        val activity = Host.start()
        importText(activity, host.bundleJson().replace("\"notes.app\"", "\"..\"").replace("\"2.1.0\"", "\".\""))
        Host.settle(activity)
        // The listed appId keeps "..", while the folders built from it do not.
        assertEquals(listOf(".."), AppStorageService(activity).listApps().map { it.appId })
        val served = File(shadowOf(activity).nextStartedActivity.getStringExtra("SERVER_BASE_PATH")!!)
        // ".." becomes "__" and "." becomes "_", so the served path stays inside apps/ rather than
        // climbing out of it.
        assertEquals(File(activity.filesDir, "MunkMobileHost/apps/__/versions/_").canonicalPath, served.canonicalPath)
    }

    @Test
    fun unknownTokenFails() {
        // BundleHost does not know the token "nope"; its 404 reaches the screen as the installer's
        // "HTTP 404 from ..." error after "Install failed: ".
        val activity = Host.start(host.loadLink().replace(Regex("t=[0-9a-f]+"), "t=nope"))
        assertTrue(Host.visibleTexts(activity).any { it.startsWith("Install failed: HTTP 404") })
        assertTrue(AppStorageService(activity).listApps().isEmpty())
    }

    @Test
    fun loadLinkRules() {
        assertEquals("tok" to "http://h:1", BundlePayloadParser.parseDeeplink("munkai://load?t=tok&s=http%3A%2F%2Fh%3A1%2F"))
        // A missing t, a non-http scheme for s, or a host other than load each give null.
        assertNull(BundlePayloadParser.parseDeeplink("munkai://load?s=http%3A%2F%2Fh"))
        assertNull(BundlePayloadParser.parseDeeplink("munkai://load?t=tok&s=ftp%3A%2F%2Fh"))
        assertNull(BundlePayloadParser.parseDeeplink("munkai://other?t=tok&s=http%3A%2F%2Fh"))
        // The token is appended after mobile-load/ with percent-encoding, so "a b" becomes
        // "a%20b".
        assertEquals("https://h/x/mobile-load/a%20b", BundlePayloadParser.loadJsonUrl("https://h/x/", "a b"))
        // A payload without an app id, or with a schema other than bundle.v1, is rejected.
        assertFalse(BundlePayloadParser.parseScanText(host.bundleJson().replace("\"id\":\"notes.app\",", "")).isSuccess)
        assertFalse(BundlePayloadParser.parseScanText(host.bundleJson().replace("bundle.v1", "bundle.v2")).isSuccess)
    }

    private fun assertInstalled(activity: MainActivity) {
        val texts = Host.visibleTexts(activity)
        assertTrue(texts.toString(), texts.containsAll(listOf("Notes", "2.1.0 · notes.app", "Installed Notes")))
        // Exactly one row, so a repeat install does not add a second one.
        assertEquals(1, activity.findViewById<RecyclerView>(R.id.recyclerApps).adapter!!.itemCount)
        val versionDir = AppStorageService(activity).getVersionDir("notes.app", "2.1.0")
        assertEquals("console.log('notes')", File(versionDir, "js/app.js").readText())
        val started = shadowOf(activity).nextStartedActivity
        assertEquals(SandboxActivity::class.java.name, started.component?.className)
        assertEquals(versionDir.absolutePath, started.getStringExtra("SERVER_BASE_PATH"))
    }

    /**
     * Clicking the positive button directly, unlike Host.tap, does not settle, so each caller
     * decides when the looper runs; installsFromPastedBundleJson relies on this to see the
     * overlay.
     */
    private fun importText(activity: MainActivity, text: String) {
        activity.showImportLinkDialog()
        Host.type(text)
        (Host.openDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
    }
}
