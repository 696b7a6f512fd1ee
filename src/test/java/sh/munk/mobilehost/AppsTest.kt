/*
 * Robolectric tests of the Apps tab. Each test writes installs through AppStorageService, opens
 * the tab through Host, and checks which rows show, in what order, and what tapping a row starts
 * or reports. Host.prepare runs before each test.
 */
package sh.munk.mobilehost

import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.bottomnavigation.BottomNavigationView
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import sh.munk.mobilehost.bundle.AppMetadata
import sh.munk.mobilehost.bundle.AppStorageService

@RunWith(RobolectricTestRunner::class)
class AppsTest {
    private val context = RuntimeEnvironment.getApplication()
    /**
     * lazy, so the service is built on first use inside a test, after setUp.
     */
    private val storage by lazy { AppStorageService(context) }

    @Before
    fun setUp() = Host.prepare(debuggable = true)

    @Test
    fun listsSuccessfulInstallsNewestFirst() {
        // The expected order follows updatedAt, 2_000 before 1_000; the failed install at 3_000
        // and the unreadable metadata.json under garbage must not show at all.
        install("old.app", "Old", updatedAt = 1_000)
        install("new.app", "new one", updatedAt = 2_000)
        storage.writeMetadata(AppMetadata("broken.app", "Broken", "1.0", "index.html", 3_000, "failed"))
        File(context.filesDir, "MunkMobileHost/apps/garbage").mkdirs()
        File(context.filesDir, "MunkMobileHost/apps/garbage/metadata.json").writeText("{not json")

        val activity = openApps()
        // The filter keeps only row texts: the initials, the names and the "version · id" lines;
        // "N" is expected for the name "new one".
        assertEquals(
            listOf("N", "new one", "1.0 · new.app", "O", "Old", "1.0 · old.app"),
            Host.visibleTexts(activity).filter { it.contains("·") || it in setOf("N", "O", "new one", "Old") }
        )
        assertEquals(View.GONE, activity.findViewById<View>(R.id.emptyApps).visibility)
    }

    @Test
    fun emptyStateOffersScanAndImport() {
        val activity = openApps()
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.emptyApps).visibility)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.recyclerApps).visibility)
        activity.findViewById<View>(R.id.buttonEmptyScan).performClick()
        assertEquals("sh.munk.mobilehost.ui.PortraitCaptureActivity", shadowOf(activity).nextStartedActivity.component?.className)
        activity.findViewById<View>(R.id.buttonEmptyImport).performClick()
        assertTrue(Host.openDialog()!!.isShowing)
    }

    @Test
    fun tappingAnAppOpensItsSandbox() {
        val versionDir = install("demo", "Demo", updatedAt = 1)
        val activity = openApps()
        // firstCard is child 0 of the list, the only row here.
        firstCard(activity).performClick()
        val started = shadowOf(activity).nextStartedActivity
        assertEquals(SandboxActivity::class.java.name, started.component?.className)
        // The sandbox must be pointed at the version directory that install created.
        assertEquals(versionDir.absolutePath, started.getStringExtra("SERVER_BASE_PATH"))
        assertEquals("Demo", started.getStringExtra("SANDBOX_TITLE"))
        assertEquals("demo", started.getStringExtra("APP_ID"))
    }

    @Test
    fun appWithoutItsFilesStartsNothing() {
        // The metadata stays but the version directory is gone, so the tap must show the
        // missing-files toast and start nothing.
        install("demo", "Demo", updatedAt = 1).deleteRecursively()
        val activity = openApps()
        firstCard(activity).performClick()
        assertNull(shadowOf(activity).nextStartedActivity)
        assertEquals(context.getString(R.string.app_files_missing), ShadowToast.getTextOfLatestToast())
    }

    /**
     * Writes "success" metadata at version 1.0 and a one-file version directory, and returns that
     * directory for the caller to compare or delete.
     */
    private fun install(appId: String, name: String, updatedAt: Long): File {
        storage.writeMetadata(AppMetadata(appId, name, "1.0", "index.html", updatedAt, "success"))
        return storage.getVersionDir(appId, "1.0").apply {
            mkdirs()
            File(this, "index.html").writeText("<h1>$name</h1>")
        }
    }

    /**
     * settle runs the looper after the tab switch, so the list is shown before the caller reads
     * it.
     */
    private fun openApps(): MainActivity = Host.start().also {
        it.findViewById<BottomNavigationView>(R.id.bottomNav).selectedItemId = R.id.nav_apps
        Host.settle(it)
    }

    private fun firstCard(activity: MainActivity): View =
        activity.findViewById<RecyclerView>(R.id.recyclerApps).getChildAt(0)
}
