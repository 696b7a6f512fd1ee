/*
 * Shows the device's pairing state, taken from the activity's DevicePairCoordinator, as one of two
 * layouts: an unpaired prompt with a scan button, or an instance card with open and unbind
 * buttons. render() reads currentPairing() on every call and rewires the title, card visibility
 * and both button listeners, so the same two buttons change role. The coordinator is fetched in
 * onViewCreated, and render returns early until then. Banner messages arrive either through
 * render's arguments or through showBanner. Unbinding goes through a confirmation dialog before
 * reaching the activity.
 */
package sh.munk.mobilehost.ui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment

import com.google.android.material.button.MaterialButton

import sh.munk.mobilehost.MainActivity
import sh.munk.mobilehost.R
import sh.munk.mobilehost.pairing.DevicePairCoordinator
import sh.munk.mobilehost.pairing.PairingStore

class WorkbenchFragment : Fragment() {
    private lateinit var title: TextView
    private lateinit var body: TextView
    private lateinit var instanceCard: LinearLayout
    private lateinit var instanceName: TextView
    private lateinit var instanceId: TextView
    private lateinit var primaryButton: MaterialButton
    private lateinit var secondaryButton: MaterialButton
    private lateinit var statusBanner: StatusBannerView
    private var coordinator: DevicePairCoordinator? = null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View = inflater.inflate(R.layout.fragment_workbench, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The `as` cast throws if the host is not a MainActivity. The coordinator is assigned
        // before the first render, which would otherwise return at its null check.
        coordinator = (activity as MainActivity).devicePairCoordinator
        title = view.findViewById(R.id.textWorkbenchTitle)
        body = view.findViewById(R.id.textWorkbenchBody)
        instanceCard = view.findViewById(R.id.instanceCard)
        instanceName = view.findViewById(R.id.textInstanceName)
        instanceId = view.findViewById(R.id.textInstanceId)
        primaryButton = view.findViewById(R.id.buttonWorkbenchPrimary)
        secondaryButton = view.findViewById(R.id.buttonWorkbenchSecondary)
        statusBanner = view.findViewById(R.id.statusBanner)
        render()
    }

    override fun onResume() {
        super.onResume()
        // This re-renders in case the pairing changed while the fragment was paused, and keeps a
        // banner that a link delivered while paused (onNewIntent) has just shown.
        if (coordinator != null) {
            render(clearBanner = false)
        }
    }

    fun render(
        errorMessage: String? = null,
        successMessage: String? = null,
        clearBanner: Boolean = true
    ) {
        // Stops calls from the activity from touching views after the fragment is detached.
        if (!isAdded) return
        val localCoordinator = coordinator ?: return
        val pairing = localCoordinator.currentPairing()
        // The banner is hidden only when neither message is set and clearBanner is true. onResume
        // passes false, so a banner that was just shown survives the refresh.
        if (clearBanner && errorMessage.isNullOrBlank() && successMessage.isNullOrBlank()) {
            statusBanner.hide(false)
        }
        when {
            // If both messages are given, only the error is shown. Errors pass autoHide false,
            // while success messages pass true.
            !errorMessage.isNullOrBlank() -> statusBanner.show(errorMessage, StatusBannerView.Kind.ERROR, false)
            !successMessage.isNullOrBlank() -> statusBanner.show(successMessage, StatusBannerView.Kind.SUCCESS, true)
        }

        if (pairing == null) {
            title.setText(R.string.workbench_unpaired_title)
            body.setText(R.string.workbench_unpaired_body)
            instanceCard.visibility = View.GONE
            primaryButton.setText(R.string.workbench_scan_shortcut)
            // Listeners are replaced on every render, so each button always acts for the current
            // pairing state rather than a stale one.
            primaryButton.setOnClickListener {
                (activity as? MainActivity)?.launchScan()
            }
            secondaryButton.visibility = View.GONE
            // The listener is also cleared so the hidden button no longer holds the unbind action
            // set in the paired branch.
            secondaryButton.setOnClickListener(null)
            return
        }

        title.setText(R.string.workbench_paired_title)
        body.setText(R.string.workbench_paired_body)
        instanceName.text = pairing.instanceDisplayName
        instanceId.text = PairingStore.shortInstanceId(pairing.instanceId)
        instanceCard.visibility = View.VISIBLE
        primaryButton.setText(R.string.workbench_open)
        primaryButton.setOnClickListener {
            (activity as? MainActivity)?.openWorkbench()
        }
        secondaryButton.visibility = View.VISIBLE
        secondaryButton.setText(R.string.workbench_unbind)
        secondaryButton.setOnClickListener {
            confirmUnbind()
        }
    }

    fun showBanner(message: String, kind: StatusBannerView.Kind, autoHide: Boolean) {
        // The isInitialized check covers calls that arrive before onViewCreated has assigned
        // statusBanner.
        if (!isAdded || !::statusBanner.isInitialized) return
        statusBanner.show(message, kind, autoHide)
    }

    /**
     * Unbinding happens only from the positive button. The negative button has no listener, so it
     * just dismisses the dialog.
     */
    private fun confirmUnbind() {
        AlertDialog.Builder(requireContext())
            .setTitle(R.string.workbench_unbind_confirm_title)
            .setMessage(R.string.workbench_unbind_confirm_message)
            .setNegativeButton(R.string.workbench_unbind_cancel, null)
            .setPositiveButton(R.string.workbench_unbind_confirm) { _, _ ->
                (activity as? MainActivity)?.unbindDevice()
            }
            .show()
    }

    companion object {
        const val TAG = "WorkbenchFragment"

        fun newInstance(): WorkbenchFragment = WorkbenchFragment()
    }
}
