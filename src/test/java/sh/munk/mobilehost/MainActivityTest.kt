/*
 * Robolectric tests of MainActivity's screens and entry points: the unpaired workbench, tab
 * switching, the toolbar's add menu, the import dialog, scanner results, and VIEW intents at
 * launch, while running and after recreation. Texts are read through Host.visibleTexts and started
 * activities from the shadow's queue. The add menu is a popup whose list is found in the latest
 * popup window and clicked by item text.
 */
package sh.munk.mobilehost

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.hardware.Camera
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.widget.ListView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import com.google.android.material.appbar.MaterialToolbar
import com.google.android.material.bottomnavigation.BottomNavigationView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowCamera
import sh.munk.mobilehost.ui.PortraitCaptureActivity

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @Before
    fun setUp() = Host.prepare(debuggable = true)

    @Test
    fun startsOnTheUnpairedWorkbench() {
        val activity = Host.start()
        assertEquals("Workbench", activity.findViewById<MaterialToolbar>(R.id.toolbarHome).title)
        val texts = Host.visibleTexts(activity)
        assertTrue(texts.containsAll(listOf("Connect a workbench", "Scan pairing code", "Apps")))
        // Unbind is shown only once paired, so it must be missing here.
        assertFalse(texts.contains("Unbind"))
        activity.findViewById<View>(R.id.buttonWorkbenchPrimary).performClick()
        assertEquals(PortraitCaptureActivity::class.java.name, shadowOf(activity).nextStartedActivity.component?.className)
    }

    @Test
    fun tabsSwitchTitleAndKeepTheirFragments() {
        val activity = Host.start()
        val nav = activity.findViewById<BottomNavigationView>(R.id.bottomNav)
        // The workbench fragment is taken before switching, so assertSame can show the same
        // instance comes back.
        val workbench = fragment(activity, "WorkbenchFragment")
        nav.selectedItemId = R.id.nav_apps
        assertEquals("Apps", activity.findViewById<MaterialToolbar>(R.id.toolbarHome).title)
        assertTrue(fragment(activity, "AppsFragment").isVisible)
        // Switching tabs hides the other fragment rather than removing it.
        assertTrue(workbench.isHidden)
        nav.selectedItemId = R.id.nav_workbench
        assertEquals("Workbench", activity.findViewById<MaterialToolbar>(R.id.toolbarHome).title)
        assertSame(workbench, fragment(activity, "WorkbenchFragment"))
        assertTrue(workbench.isVisible)
    }

    @Test
    fun addMenuOpensTheScannerOrTheImportDialog() {
        val activity = Host.start()
        chooseFromAddMenu(activity, "Scan QR code")
        assertEquals(PortraitCaptureActivity::class.java.name, shadowOf(activity).nextStartedActivity.component?.className)
        chooseFromAddMenu(activity, "Import link")
        assertTrue(Host.openDialog() is AlertDialog)
    }

    @Test
    fun importRejectsWebAddressesAndIgnoresBlankText() {
        val activity = Host.start()
        // Blank text must show no error at all, while the two texts after it must each show the
        // invalid-payload message.
        importText(activity, "   ")
        assertNull(Host.visibleTexts(activity).firstOrNull { it == invalidPayload() })
        importText(activity, "https://example.com/app")
        assertTrue(Host.visibleTexts(activity).contains(invalidPayload()))

        // The same refusal must also happen with the Apps tab selected.
        activity.findViewById<BottomNavigationView>(R.id.bottomNav).selectedItemId = R.id.nav_apps
        importText(activity, "not a payload")
        assertTrue(Host.visibleTexts(activity).contains(invalidPayload()))
    }

    @Test
    fun scannerResultIsHandledAsAnImport() {
        val activity = Host.start()
        chooseFromAddMenu(activity, "Scan QR code")
        val scan = shadowOf(activity).nextStartedActivityForResult
        // The scanner is built with one camera registered and CAMERA granted, and its hint text is
        // checked before the result arrives.
        ShadowCamera.addCameraInfo(0, Camera.CameraInfo())
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA)
        val scanner = Robolectric.buildActivity(PortraitCaptureActivity::class.java, scan.intent).setup().get()
        assertEquals("Point the camera at a Munk QR code", scanner.findViewById<TextView>(R.id.scanHint).text)
        // The scanned text comes back in SCAN_RESULT, and a plain web address must be refused just
        // as a pasted one is.
        shadowOf(activity).receiveResult(scan.intent, Activity.RESULT_OK, Intent().putExtra("SCAN_RESULT", "http://example.com"))
        Host.settle(activity)
        assertTrue(Host.visibleTexts(activity).contains(invalidPayload()))
    }

    @Test
    fun linksFromOutsideAreHandledAtLaunchAndWhileRunning() {
        // A device-pair link with an empty c must be refused at launch.
        val controller = Robolectric.buildActivity(MainActivity::class.java, Intent(Intent.ACTION_VIEW, Uri.parse("munkai://device-pair?c=")))
        val activity = controller.setup().get()
        Host.settle(activity)
        assertTrue(Host.visibleTexts(activity).contains(invalidPayload()))

        // newIntent hands over a link while running; activity.intent must become that link, and
        // its unknown path must be refused with the same message.
        controller.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse("munkai://elsewhere?x=1")))
        Host.settle(activity)
        assertEquals("munkai://elsewhere?x=1", activity.intent.dataString)
        assertTrue(Host.visibleTexts(activity).contains(invalidPayload()))

        // A recreated activity (a rotation) stays on its tab and does not handle its link once more.
        val recreated = controller.recreate().get()
        Host.settle(recreated)
        assertEquals("Workbench", recreated.findViewById<MaterialToolbar>(R.id.toolbarHome).title)
        assertTrue(fragment(recreated, "WorkbenchFragment").isVisible)
        assertFalse(Host.visibleTexts(recreated).contains(invalidPayload()))
    }

    private fun invalidPayload() = RuntimeEnvironment.getApplication().getString(R.string.qr_invalid_payload)

    /**
     * The !! fails the test when no fragment has that tag.
     */
    private fun fragment(activity: MainActivity, tag: String): Fragment =
        activity.supportFragmentManager.findFragmentByTag(tag)!!

    private fun chooseFromAddMenu(activity: MainActivity, item: String) {
        activity.findViewById<View>(R.id.buttonToolbarAdd).performClick()
        // The add button opens a popup, so the list is looked for in the application's latest
        // popup window.
        val listView = findList(shadowOf(RuntimeEnvironment.getApplication()).latestPopupWindow.contentView)
        // Items are matched by their toString, and first throws when none reads item.
        val position = (0 until listView!!.adapter.count).first { listView.adapter.getItem(it).toString() == item }
        listView.performItemClick(listView, position, listView.adapter.getItemId(position))
        Host.settle(activity)
    }

    /**
     * Searches depth first and returns the first ListView, or null when the tree holds none.
     */
    private fun findList(view: View): ListView? =
        view as? ListView ?: (view as? ViewGroup)?.let { group -> (0 until group.childCount).firstNotNullOfOrNull { findList(group.getChildAt(it)) } }

    /**
     * Goes through the add menu as a user would; Host.tap settles after Load.
     */
    private fun importText(activity: MainActivity, text: String) {
        chooseFromAddMenu(activity, "Import link")
        Host.type(text)
        Host.tap(activity, "Load")
    }
}
