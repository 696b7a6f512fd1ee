/*
 * Runs the main screen, where two tabs (apps and workbench) are kept as tagged fragments that are
 * hidden and shown, never replaced. It also sends scanned QR text, pasted links and incoming
 * intent data through one dispatcher that tries device-pair links first and then app bundle
 * payloads. Pairing, unbinding and opening the workbench run on the IO dispatcher through the
 * coordinator, behind a busy overlay, and their outcome is passed to the workbench fragment's
 * render. Installs go through the installer service, refresh the apps list, switch to the apps tab
 * and then open SandboxActivity on the installed version's directory. The services are created in
 * onCreate, so methods that use them rely on onCreate having run first.
 */
package sh.munk.mobilehost

import android.content.Intent
import android.os.Bundle
import android.text.InputType
import android.util.Log
import android.view.Gravity
import android.view.View
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.TextView
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.PopupMenu
import androidx.core.splashscreen.SplashScreen.Companion.installSplashScreen
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import com.google.android.material.appbar.MaterialToolbar
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.material.snackbar.Snackbar
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import sh.munk.mobilehost.bundle.AppStorageService
import sh.munk.mobilehost.bundle.BundleInstallerService
import sh.munk.mobilehost.bundle.BundlePayloadParser
import sh.munk.mobilehost.bundle.ScanLoadAction
import sh.munk.mobilehost.pairing.DevicePairCoordinator
import sh.munk.mobilehost.pairing.DevicePairErrorMessages
import sh.munk.mobilehost.pairing.DevicePairPayloadParser
import sh.munk.mobilehost.pairing.DevicePairScanRejectReason
import sh.munk.mobilehost.pairing.DevicePairScanResult
import sh.munk.mobilehost.ui.AppsFragment
import sh.munk.mobilehost.ui.PortraitCaptureActivity
import sh.munk.mobilehost.ui.WorkbenchFragment

class MainActivity : AppCompatActivity() {

    private lateinit var storageService: AppStorageService
    private lateinit var installerService: BundleInstallerService
    /**
     * Readable from outside the activity but assigned only in onCreate; reading it before then
     * throws UninitializedPropertyAccessException.
     */
    lateinit var devicePairCoordinator: DevicePairCoordinator
        private set
    private lateinit var toolbar: MaterialToolbar
    private lateinit var bottomNav: BottomNavigationView
    private lateinit var busyOverlay: View
    private lateinit var busyMessage: TextView

    /**
     * Registered as a property initializer because the Activity Result API requires registration
     * before the activity is started. Any result code other than RESULT_OK, such as a cancelled
     * scan, is ignored.
     */
    private val scanLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result ->
        if (result.resultCode == RESULT_OK) {
            // A missing extra becomes an empty string, which handleScanOrDeeplink drops as blank.
            val text = result.data?.getStringExtra("SCAN_RESULT").orEmpty()
            handleScanOrDeeplink(text)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // The androidx splash screen must be installed before super.onCreate.
        installSplashScreen()
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        storageService = AppStorageService(applicationContext)
        installerService = BundleInstallerService(applicationContext, storageService)
        devicePairCoordinator = DevicePairCoordinator(applicationContext)

        toolbar = findViewById(R.id.toolbarHome)
        bottomNav = findViewById(R.id.bottomNav)
        busyOverlay = findViewById(R.id.busyOverlay)
        busyMessage = findViewById(R.id.textBusyMessage)

        val addButton = findViewById<View>(R.id.buttonToolbarAdd)
        addButton.setOnClickListener { anchor ->
            showAddMenu(anchor)
        }

        // Returning true lets the bar mark the item as selected. Assigning selectedItemId in code
        // also runs this listener, which is what the tab-selection helpers below rely on.
        bottomNav.setOnItemSelectedListener { item ->
            when (item.itemId) {
                R.id.nav_apps -> {
                    toolbar.title = getString(R.string.nav_apps)
                    showFragment(AppsFragment.TAG) { AppsFragment.newInstance() }
                    true
                }
                R.id.nav_workbench -> {
                    toolbar.title = getString(R.string.nav_workbench)
                    showFragment(WorkbenchFragment.TAG) { WorkbenchFragment.newInstance() }
                    true
                }
                else -> false
            }
        }

        if (savedInstanceState == null) {
            // On first launch, this assignment fires the listener, which adds the workbench
            // fragment.
            bottomNav.selectedItemId = R.id.nav_workbench
        } else {
            // The bottom bar gets its selection back only after onCreate; the restored fragments
            // tell which tab was shown.
            when (supportFragmentManager.findFragmentByTag(AppsFragment.TAG)?.isHidden) {
                false -> {
                    toolbar.title = getString(R.string.nav_apps)
                    showFragment(AppsFragment.TAG) { AppsFragment.newInstance() }
                }
                else -> {
                    toolbar.title = getString(R.string.nav_workbench)
                    showFragment(WorkbenchFragment.TAG) { WorkbenchFragment.newInstance() }
                }
            }
        }
    }

    override fun onPostCreate(savedInstanceState: Bundle?) {
        super.onPostCreate(savedInstanceState)
        // The fragments' views exist from onStart on, so a launch link's message has a banner to
        // show in. A recreated activity keeps its intent, whose link was handled already.
        if (savedInstanceState == null) {
            handleIncomingIntent(intent)
        }
    }

    /**
     * setIntent makes getIntent return the newest link; the link is handled at once because the
     * activity is already running.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        handleIncomingIntent(intent)
    }

    fun launchScan() {
        val intent = Intent(this, PortraitCaptureActivity::class.java)
        scanLauncher.launch(intent)
    }

    fun showImportLinkDialog() {
        // Converts 20 dp to pixels for the side margins; for example, a density of 2.0 gives 40
        // px.
        val padding = (20 * resources.displayMetrics.density).toInt()
        val input = EditText(this).apply {
            inputType = InputType.TYPE_CLASS_TEXT or
                InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS
            hint = getString(R.string.import_link_hint)
            // Multi-line input lets a long payload wrap across two to five visible lines instead
            // of scrolling on one.
            isSingleLine = false
            minLines = 2
            maxLines = 5
        }
        val container = FrameLayout(this).apply {
            val params = FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.WRAP_CONTENT
            ).apply {
                leftMargin = padding
                rightMargin = padding
            }
            addView(input, params)
        }
        AlertDialog.Builder(this)
            .setTitle(R.string.import_link_title)
            .setMessage(R.string.import_link_message)
            .setView(container)
            .setNegativeButton(R.string.import_link_cancel, null)
            .setPositiveButton(R.string.import_link_load) { _, _ ->
                handleScanOrDeeplink(input.text?.toString().orEmpty())
            }
            .show()
    }

    fun openWorkbench() {
        setBusy(true, R.string.workbench_opening)
        // lifecycleScope resumes on the main thread and is cancelled when the activity is
        // destroyed. runCatching turns any exception from the IO call into a failed Result, so the
        // overlay is always cleared before either branch runs.
        lifecycleScope.launch {
            val result = withContext(Dispatchers.IO) {
                runCatching { devicePairCoordinator.mintWorkbenchUrl() }
            }
            setBusy(false)
            result.onSuccess { url ->
                devicePairCoordinator.openWorkbenchUrl(this@MainActivity, url)
            }.onFailure { error ->
                Log.e(TAG, "openWorkbench failed", error)
                val message = DevicePairErrorMessages.resolve(this@MainActivity, error)
                showWorkbenchError(message)
            }
        }
    }

    /**
     * Follows the same pattern as openWorkbench; on success the workbench fragment is re-rendered
     * with a success message.
     */
    fun unbindDevice() {
        setBusy(true, R.string.workbench_unbinding)
        lifecycleScope.launch {
            val result = withContext(Dispatchers.IO) {
                runCatching { devicePairCoordinator.unbind() }
            }
            setBusy(false)
            result.onSuccess {
                refreshWorkbench(successMessage = getString(R.string.workbench_unbind_success))
            }.onFailure { error ->
                Log.e(TAG, "unbind failed", error)
                val message = DevicePairErrorMessages.resolve(this@MainActivity, error)
                showWorkbenchError(message)
            }
        }
    }

    private fun handleIncomingIntent(intent: Intent?) {
        // Only the intent's data URI is read, so an intent without data does nothing.
        val rawText = intent?.data?.toString().orEmpty()
        if (rawText.isNotBlank()) {
            handleScanOrDeeplink(rawText)
        }
    }

    private fun showAddMenu(anchor: View) {
        // Gravity.END aligns the popup with the end edge of the toolbar button. The two items are
        // ordered 0 and 1, so scanning is listed first.
        val popup = PopupMenu(this, anchor, Gravity.END)
        popup.menu.add(0, MENU_SCAN, 0, R.string.action_scan)
        popup.menu.add(0, MENU_IMPORT_LINK, 1, R.string.action_import_link)
        popup.setOnMenuItemClickListener { item ->
            when (item.itemId) {
                MENU_SCAN -> {
                    launchScan()
                    true
                }
                MENU_IMPORT_LINK -> {
                    showImportLinkDialog()
                    true
                }
                else -> false
            }
        }
        popup.show()
    }

    /**
     * Dispatch order matters. A device-pair deeplink starts pairing and stops here. A reject for
     * BARE_HTTP_URL or EMPTY shows the invalid-payload message and stops. Any other device-pair
     * outcome falls through to the bundle parser, whose failure also ends in the invalid-payload
     * message.
     */
    private fun handleScanOrDeeplink(rawText: String) {
        if (rawText.isBlank()) {
            return
        }
        val devicePairResult = DevicePairPayloadParser.parseScanText(rawText)
        when (devicePairResult) {
            is DevicePairScanResult.Deeplink -> {
                startDevicePair(devicePairResult.parts.pairCode)
                return
            }
            is DevicePairScanResult.Reject -> {
                if (devicePairResult.reason == DevicePairScanRejectReason.BARE_HTTP_URL ||
                    devicePairResult.reason == DevicePairScanRejectReason.EMPTY
                ) {
                    showInvalidPayload()
                    return
                }
            }
        }

        // Not a device-pair link: try it as an app bundle payload
        val result = BundlePayloadParser.parseScanText(rawText)
        // A Deeplink action downloads by token from the advertised URL, while a Bundle action
        // installs the payload carried in the scanned text itself.
        result.onSuccess { action ->
            when (action) {
                is ScanLoadAction.Deeplink -> installFromDeeplink(action.token, action.advertiseUrl)
                is ScanLoadAction.Bundle -> installBundle(action)
            }
        }
        result.onFailure {
            showInvalidPayload()
        }
    }

    private fun showInvalidPayload() {
        // The error goes to the workbench banner when that tab is selected; otherwise it appears
        // in a snackbar over the fragment container.
        if (bottomNav.selectedItemId == R.id.nav_workbench) {
            showWorkbenchError(getString(R.string.qr_invalid_payload))
        } else {
            Snackbar.make(
                findViewById(R.id.fragmentContainer),
                R.string.qr_invalid_payload,
                Snackbar.LENGTH_LONG
            ).show()
        }
    }

    private fun startDevicePair(pairCode: String) {
        // The workbench tab is selected in both outcomes so the success or error banner is
        // visible.
        setBusy(true, R.string.workbench_pairing)
        lifecycleScope.launch {
            val result = withContext(Dispatchers.IO) {
                runCatching { devicePairCoordinator.pair(pairCode) }
            }
            setBusy(false)
            result.onSuccess {
                // If the tab was not selected, assigning selectedItemId shows the fragment
                // synchronously through commitNow, so the render below finds it. If the tab was
                // already selected, selectWorkbenchTab renders once without messages, and the next
                // call then shows the success message.
                selectWorkbenchTab()
                refreshWorkbench(successMessage = getString(R.string.workbench_pair_success))
            }.onFailure { error ->
                Log.e(TAG, "device pair failed", error)
                val message = DevicePairErrorMessages.resolve(this@MainActivity, error)
                selectWorkbenchTab()
                showWorkbenchError(message)
            }
        }
    }

    private fun installFromDeeplink(token: String, advertiseUrl: String) {
        setBusy(true, R.string.install_busy)
        lifecycleScope.launch {
            // Runs inside lifecycleScope, so both branches execute on the main thread, where the
            // views can be updated.
            installerService.installFromDeeplink(token, advertiseUrl)
                .onSuccess { metadata ->
                    setBusy(false)
                    // This does nothing if the apps fragment was never added; selectAppsTab then
                    // adds a new one.
                    refreshApps()
                    selectAppsTab()
                    Snackbar.make(
                        findViewById(R.id.fragmentContainer),
                        getString(R.string.install_success, metadata.name),
                        Snackbar.LENGTH_SHORT
                    ).show()
                    // The app opens right after the snackbar is queued, so the sandbox screen
                    // starts on top of this activity.
                    openInstalledApp(metadata.appId, metadata.currentVersion, metadata.name, metadata.entry)
                }
                .onFailure { error ->
                    setBusy(false)
                    // A failure with a null message is shown with empty detail text; the full
                    // error goes to the log.
                    Snackbar.make(
                        findViewById(R.id.fragmentContainer),
                        getString(R.string.install_failed, error.message.orEmpty()),
                        Snackbar.LENGTH_LONG
                    ).show()
                    Log.e(TAG, "installFromDeeplink failed", error)
                }
        }
    }

    /**
     * Same flow as installFromDeeplink, but the bundle payload is installed directly instead of
     * being fetched by token.
     */
    private fun installBundle(action: ScanLoadAction.Bundle) {
        setBusy(true, R.string.install_busy)
        lifecycleScope.launch {
            installerService.install(action.payload)
                .onSuccess { metadata ->
                    setBusy(false)
                    refreshApps()
                    selectAppsTab()
                    Snackbar.make(
                        findViewById(R.id.fragmentContainer),
                        getString(R.string.install_success, metadata.name),
                        Snackbar.LENGTH_SHORT
                    ).show()
                    openInstalledApp(metadata.appId, metadata.currentVersion, metadata.name, metadata.entry)
                }
                .onFailure { error ->
                    setBusy(false)
                    Snackbar.make(
                        findViewById(R.id.fragmentContainer),
                        getString(R.string.install_failed, error.message.orEmpty()),
                        Snackbar.LENGTH_LONG
                    ).show()
                    Log.e(TAG, "installBundle failed", error)
                }
        }
    }

    /**
     * Checks that the version directory exists and that the entry is a regular file inside it. For
     * example, if the entry file is missing, a snackbar is shown and no activity is started.
     */
    private fun openInstalledApp(appId: String, version: String, name: String, entry: String) {
        val versionDir = storageService.getVersionDir(appId, version)
        if (!versionDir.exists() || !File(versionDir, entry).isFile) {
            Snackbar.make(
                findViewById(R.id.fragmentContainer),
                R.string.app_files_missing,
                Snackbar.LENGTH_LONG
            ).show()
            return
        }
        val intent = Intent(this, SandboxActivity::class.java).apply {
            putExtra("SERVER_BASE_PATH", versionDir.absolutePath)
            putExtra("SANDBOX_TITLE", name)
            putExtra("APP_ID", appId)
        }
        startActivity(intent)
    }

    /**
     * Hides every added fragment, then shows the one with the given tag. The factory runs only
     * when no fragment has that tag, so fragments restored after recreation are reused.
     * commitNowAllowingStateLoss applies the change synchronously, so findFragmentByTag sees it
     * immediately, and it does not throw if called after state has been saved.
     */
    private fun showFragment(tag: String, factory: () -> Fragment) {
        val fragmentManager = supportFragmentManager
        val existing = fragmentManager.findFragmentByTag(tag)
        val transaction = fragmentManager.beginTransaction()
        fragmentManager.fragments.forEach { fragment ->
            if (fragment.isAdded) {
                transaction.hide(fragment)
            }
        }
        if (existing != null) {
            transaction.show(existing)
        } else {
            transaction.add(R.id.fragmentContainer, factory(), tag)
        }
        transaction.commitNowAllowingStateLoss()
    }

    private fun selectAppsTab() {
        // A different selection fires the bottom bar listener, which sets the title and shows the
        // fragment, so returning here avoids doing that work twice. The lines below cover the case
        // where the tab is already selected.
        if (bottomNav.selectedItemId != R.id.nav_apps) {
            bottomNav.selectedItemId = R.id.nav_apps
            return
        }
        toolbar.title = getString(R.string.nav_apps)
        showFragment(AppsFragment.TAG) { AppsFragment.newInstance() }
    }

    private fun selectWorkbenchTab() {
        if (bottomNav.selectedItemId != R.id.nav_workbench) {
            bottomNav.selectedItemId = R.id.nav_workbench
            return
        }
        toolbar.title = getString(R.string.nav_workbench)
        showFragment(WorkbenchFragment.TAG) { WorkbenchFragment.newInstance() }
        // Unlike the apps path, this also re-renders the workbench with no messages.
        refreshWorkbench()
    }

    private fun refreshApps() {
        val fragment = supportFragmentManager.findFragmentByTag(AppsFragment.TAG) as? AppsFragment
        fragment?.refreshApps()
    }

    private fun refreshWorkbench(
        errorMessage: String? = null,
        successMessage: String? = null
    ) {
        // Returns quietly when the workbench fragment has not been added, so any message passed in
        // is dropped.
        val fragment = supportFragmentManager.findFragmentByTag(WorkbenchFragment.TAG) as? WorkbenchFragment
            ?: return
        fragment.render(errorMessage, successMessage)
    }

    private fun showWorkbenchError(message: String) {
        refreshWorkbench(errorMessage = message)
    }

    private fun setBusy(busy: Boolean, messageResId: Int? = null) {
        if (busy) {
            // A null resource id leaves the message empty while the overlay is still shown.
            busyMessage.text = messageResId?.let { getString(it) }.orEmpty()
            busyOverlay.visibility = View.VISIBLE
        } else {
            busyOverlay.visibility = View.GONE
            // The text is cleared on hide so an old message does not flash the next time the
            // overlay appears.
            busyMessage.text = ""
        }
    }

    companion object {
        private const val TAG = "MainActivity"
        /**
         * These ids only need to differ from each other within the popup menu built in
         * showAddMenu.
         */
        private const val MENU_SCAN = 1
        private const val MENU_IMPORT_LINK = 2
    }
}
