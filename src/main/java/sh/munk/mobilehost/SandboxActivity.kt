package sh.munk.mobilehost

import android.os.Bundle
import com.getcapacitor.BridgeActivity
import com.getcapacitor.ServerPath

/**
 * Runs an installed bundle offline: Capacitor's local server answers https://localhost/ from the
 * version directory given as SERVER_BASE_PATH.
 */
class SandboxActivity : BridgeActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        intent.getStringExtra("SERVER_BASE_PATH")?.let { path ->
            bridgeBuilder.setServerPath(ServerPath(ServerPath.PathType.BASE_PATH, path))
        }
        super.onCreate(savedInstanceState)
        title = intent.getStringExtra("SANDBOX_TITLE")
    }
}
