/*
 * Robolectric tests of pairing against a local DevicePairServer. Each test points
 * DevicePairApiClient at it through a system property, pairs by launching with the server's pair
 * link, and checks the screen texts, PairingStore and AndroidKeyStore. Host.prepare installs the
 * software keystore, and its debuggable flag decides whether those keys are accepted.
 */
package sh.munk.mobilehost

import DevicePairServer
import android.content.Intent
import java.security.KeyStore
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import sh.munk.mobilehost.pairing.DevicePairApiClient
import sh.munk.mobilehost.pairing.PairingStore

@RunWith(RobolectricTestRunner::class)
class PairingTest {
    private val context = RuntimeEnvironment.getApplication()
    private val server = DevicePairServer("Test bench", 0)

    @Before
    fun setUp() {
        // Set before any activity starts, so the client reaches this server.
        System.setProperty(DevicePairApiClient.ORIGIN_PROPERTY, server.origin())
        Host.prepare(debuggable = true)
    }

    @After
    fun tearDown() {
        server.stop()
        // Cleared so later tests do not see the origin of a stopped server.
        System.clearProperty(DevicePairApiClient.ORIGIN_PROPERTY)
    }

    @Test
    fun pairsAndShowsTheWorkbench() {
        val activity = pair()
        val record = PairingStore(context).load()!!
        val texts = Host.visibleTexts(activity)
        assertTrue(texts.toString(), texts.containsAll(listOf("Paired with the workbench.", "Workbench connected",
            "Test bench", PairingStore.shortInstanceId(record.instanceId), "Open workbench", "Unbind")))
        // The pairing's key must stay in AndroidKeyStore under the record's alias.
        assertTrue(keyStore().containsAlias(record.keyAlias))
    }

    @Test
    fun refusalsShowTheirOwnTexts() {
        val activity = Host.start(server.pairLink("NOSUCHCODE"))
        assertTrue(Host.visibleTexts(activity).contains(context.getString(R.string.pair_error_pair_code_invalid)))
        assertNull(PairingStore(context).load())

        val paired = pair()
        // A second pair link while already paired must be refused on the phone.
        paired.showImportLinkDialog()
        Host.type(server.pairLink(server.mintCode()))
        Host.tap(paired, "Load")
        assertTrue(Host.visibleTexts(paired).contains(context.getString(R.string.pair_error_already_paired_locally)))
    }

    @Test
    fun softwareKeysAreRefusedUnlessDebuggable() {
        // Calling prepare again with false clears FLAG_DEBUGGABLE after setUp set it.
        Host.prepare(debuggable = false)
        val activity = Host.start(server.pairLink(server.mintCode()))
        assertTrue(Host.visibleTexts(activity).contains(context.getString(R.string.pair_error_hardware_key_required)))
        assertNull(PairingStore(context).load())
    }

    @Test
    fun openStartsTheSignedTicketsUrl() {
        val activity = pair()
        Host.tap(activity, "Open workbench")
        val started = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, started.action)
        assertTrue(started.dataString!!, started.dataString!!.startsWith(server.origin() + "/ui?ticket="))
    }

    @Test
    fun unbindRevokesAndClearsThePairing() {
        val activity = pair()
        val record = PairingStore(context).load()!!
        Host.tap(activity, "Unbind")
        // Host.tap searches an open dialog first, so the first tap hits the screen's Unbind and
        // the second a dialog text reading Unbind, if one opened.
        Host.tap(activity, "Unbind")
        val texts = Host.visibleTexts(activity)
        assertTrue(texts.toString(), texts.containsAll(listOf("This phone is no longer paired.", "Connect a workbench")))
        assertNull(PairingStore(context).load())
        // Unbinding also deletes the key under the record's alias.
        assertFalse(keyStore().containsAlias(record.keyAlias))

        // The server now answers device_revoked: a pairing it no longer knows is dropped as well.
        PairingStore(context).save(record)
        activity.unbindDevice()
        Host.settle(activity)
        assertNull(PairingStore(context).load())
    }

    @Test
    fun otherUnbindErrorsKeepThePairing() {
        val activity = pair()
        // With the server stopped, unbind fails in another way than device_revoked, so the record
        // and the Unbind button must stay.
        server.stop()
        Host.tap(activity, "Unbind")
        Host.tap(activity, "Unbind")
        assertTrue(Host.visibleTexts(activity).containsAll(listOf(context.getString(R.string.pair_error_generic), "Unbind")))
        assertNotNull(PairingStore(context).load())
    }

    private fun pair(): MainActivity = Host.start(server.pairLink(server.mintCode()))

    /**
     * A KeyStore must be loaded before it is queried; null means no stream and no password.
     */
    private fun keyStore() = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }
}
