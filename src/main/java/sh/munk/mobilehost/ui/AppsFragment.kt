/*
 * Lists the apps returned by AppStorageService and, when there are none, shows an empty panel with
 * scan and import buttons instead. The storage service is created in onViewCreated, and
 * refreshApps runs then and on every resume, so the list reflects changes made while the fragment
 * was in the background. Tapping a card first checks that the app's current version folder and
 * entry file exist, then opens SandboxActivity on that folder.
 */
package sh.munk.mobilehost.ui

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.Toast
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.button.MaterialButton
import java.io.File
import sh.munk.mobilehost.MainActivity
import sh.munk.mobilehost.R
import sh.munk.mobilehost.SandboxActivity
import sh.munk.mobilehost.bundle.AppMetadata
import sh.munk.mobilehost.bundle.AppStorageService

class AppsFragment : Fragment() {

    private lateinit var storageService: AppStorageService
    private lateinit var recyclerView: RecyclerView
    private lateinit var emptyContainer: LinearLayout
    /**
     * Created once per fragment instance rather than once per view; taps on a card are sent to
     * launchOfflineSandbox.
     */
    private val adapter = AppListAdapter { launchOfflineSandbox(it) }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View = inflater.inflate(R.layout.fragment_apps, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        storageService = AppStorageService(requireContext().applicationContext)
        recyclerView = view.findViewById(R.id.recyclerApps)
        emptyContainer = view.findViewById(R.id.emptyApps)

        recyclerView.layoutManager = LinearLayoutManager(requireContext())
        recyclerView.adapter = adapter

        view.findViewById<MaterialButton>(R.id.buttonEmptyScan).setOnClickListener {
            (activity as? MainActivity)?.launchScan()
        }
        view.findViewById<MaterialButton>(R.id.buttonEmptyImport).setOnClickListener {
            (activity as? MainActivity)?.showImportLinkDialog()
        }

        refreshApps()
    }

    override fun onResume() {
        super.onResume()
        // This guard keeps onResume from touching the lateinit service before onViewCreated has
        // set it.
        if (::storageService.isInitialized) {
            refreshApps()
        }
    }

    fun refreshApps() {
        // Because the method is public, it can be called while the fragment is detached or before
        // its view exists; in that case it does nothing.
        if (!isAdded || !::storageService.isInitialized) return

        val apps = storageService.listApps()
        adapter.submitList(apps)

        // Exactly one of the empty panel and the list is visible at a time.
        val isEmpty = apps.isEmpty()
        emptyContainer.visibility = if (isEmpty) View.VISIBLE else View.GONE
        recyclerView.visibility = if (isEmpty) View.GONE else View.VISIBLE
    }

    private fun launchOfflineSandbox(metadata: AppMetadata) {
        val versionDir = storageService.getVersionDir(metadata.appId, metadata.currentVersion)
        val entryFile = File(versionDir, metadata.entry)

        // A missing version folder, or an entry path that is absent or is a directory, shows a
        // toast and does not launch.
        if (!versionDir.exists() || !entryFile.isFile) {
            Toast.makeText(requireContext(), R.string.app_files_missing, Toast.LENGTH_LONG).show()
            return
        }

        val intent = Intent(requireContext(), SandboxActivity::class.java).apply {
            // The sandbox receives the version folder's absolute path as its base path, plus the
            // display name and app id.
            putExtra("SERVER_BASE_PATH", versionDir.absolutePath)
            putExtra("SANDBOX_TITLE", metadata.name)
            putExtra("APP_ID", metadata.appId)
        }

        startActivity(intent)
    }

    companion object {
        const val TAG = "AppsFragment"

        fun newInstance(): AppsFragment = AppsFragment()
    }
}
