package sh.munk.mobilehost

import android.content.Intent
import android.os.Looper
import com.google.android.material.appbar.MaterialToolbar
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import ShadowServiceWorkerController

/**
 * The start. Under Robolectric (the Android host here) it delivers MainActivity's launch intent, with
 * -Dlink as its data when given, runs the main looper until the work is done, pastes -Dimport into the Import
 * link dialog and loads it, taps each text that -Dtap lists (comma-separated), then prints what the screen
 * shows and saves target/launch.png. A SandboxActivity the app starts is started too, and what its web view
 * is served is printed.
 *
 *   mvn -q test -Dtest=Launch [-Dlink='munkai://...'] [-Dimport='{...}'] [-Dtap='Open workbench']
 *       [-Dmunk.devicepair.origin=http://127.0.0.1:8790]
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h640dp-xhdpi", shadows = [ShadowServiceWorkerController::class])
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class Launch {
    @Test
    fun launch() {
        Host.prepare(debuggable = true)
        val activity = Host.start(System.getProperty("link"))
        System.getProperty("import")?.takeIf { it.isNotBlank() }?.let { text ->
            activity.showImportLinkDialog() // as the add menu's Import link does
            Host.type(text)
            Host.tap(activity, "Load")
        }
        System.getProperty("tap").orEmpty().split(',').filter { it.isNotBlank() }.forEach { Host.tap(activity, it.trim()) }

        println("Toolbar: " + activity.findViewById<MaterialToolbar>(R.id.toolbarHome).title)
        Host.visibleTexts(activity).forEach { println("  " + it) }
        generateSequence { shadowOf(activity).nextStartedActivity }.forEach { started ->
            println("Started: " + (started.dataString ?: started.component?.className))
            if (started.component?.className == SandboxActivity::class.java.name) openSandbox(started)
        }
        val screenshot = File("target/launch.png")
        Host.screenshot(activity, screenshot)
        println("Screenshot: " + screenshot.absolutePath)
    }

    /** Starts the sandbox as Android would, and shows what its web view is served for the URL it loads. */
    private fun openSandbox(intent: Intent) {
        val sandbox = Robolectric.buildActivity(SandboxActivity::class.java, intent).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        val url = shadowOf(sandbox.bridge.webView).lastLoadedUrl.trimEnd('/') + "/"
        println("Sandbox \"${sandbox.title}\" loads $url from ${intent.getStringExtra("SERVER_BASE_PATH")}:")
        println(sandbox.bridge.localServer.shouldInterceptRequest(Host.request(url)).data.readBytes().decodeToString())
    }
}
