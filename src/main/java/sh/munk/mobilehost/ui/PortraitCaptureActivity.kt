/*
 * Hosts a portrait barcode-scanning screen that uses the ZXing embedded CaptureManager with this
 * activity's own layout. The manager reads its scan options from the launching intent and starts
 * decoding at once. Every lifecycle, state-saving and permission callback is passed to it, so the
 * camera starts, pauses and is released along with the activity.
 */
package sh.munk.mobilehost.ui

import android.os.Bundle
import android.view.KeyEvent
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.journeyapps.barcodescanner.CaptureManager
import com.journeyapps.barcodescanner.DecoratedBarcodeView
import sh.munk.mobilehost.R

class PortraitCaptureActivity : AppCompatActivity() {

    private lateinit var barcodeView: DecoratedBarcodeView
    private lateinit var capture: CaptureManager

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_portrait_capture)

        barcodeView = findViewById(R.id.zxing_barcode_scanner)

        // The lookup is nullable, so a layout without a hint view skips this step without failing.
        findViewById<TextView?>(R.id.scanHint)?.text = getString(R.string.scan_hint)

        capture = CaptureManager(this, barcodeView).apply {
            initializeFromIntent(intent, savedInstanceState)
            decode()
        }
    }

    override fun onResume() {
        super.onResume()
        capture.onResume()
    }

    override fun onPause() {
        // The scanner is paused here before the superclass step runs, the reverse of onResume,
        // where it resumes after super.
        capture.onPause()
        super.onPause()
    }

    override fun onDestroy() {
        capture.onDestroy()
        super.onDestroy()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        capture.onSaveInstanceState(outState)
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        // The camera permission result goes to the manager so it can continue or stop scanning.
        capture.onRequestPermissionsResult(requestCode, permissions, grantResults)
    }

    /**
     * Key events reach the barcode view first; the activity's default handling runs only when that
     * view does not consume them.
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean =
        barcodeView.onKeyDown(keyCode, event) || super.onKeyDown(keyCode, event)
}
