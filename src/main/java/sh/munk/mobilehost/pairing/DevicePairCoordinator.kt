/*
 * Drives the pairing life cycle by combining DeviceKeyStore, PairingStore and DevicePairApiClient.
 * pair creates a key pair under a fresh alias, redeems the pair code with its public key, and
 * saves the returned ids together with that alias. The saved PairingRecord is the only link
 * between the device's server identity and its local key. mintWorkbenchUrl and unbind share one
 * sequence: request a challenge, sign a payload built from the record and the challenge with the
 * stored key, then send the signature with the same nonce and expMs. Failures are passed through
 * mapError, so they leave as DevicePairException.
 */
package sh.munk.mobilehost.pairing

import android.content.Context
import android.os.Build
import android.util.Base64
import java.util.UUID

class DevicePairCoordinator(
    context: Context,
    private val pairingStore: PairingStore = PairingStore(context),
    private val keyStore: DeviceKeyStore = DeviceKeyStore.fromContext(context),
    private val api: DevicePairApiClient = DevicePairApiClient(),
    private val remoteUiOpener: RemoteUiOpener = RemoteUiOpener(),
) {
    val isPaired: Boolean
        get() = pairingStore.isPaired()

    fun currentPairing(): PairingRecord? = pairingStore.load()

    @Throws(DevicePairException::class)
    fun pair(pairCode: String) {
        // Refusing here keeps an existing record and its key from being overwritten and orphaned,
        // so the caller must unbind or clearLocal first.
        if (pairingStore.isPaired()) {
            throw DevicePairException(DevicePairErrorCode.ALREADY_PAIRED_LOCALLY)
        }

        // Each attempt gets its own alias: the prefix plus a UUID with its dashes removed, which
        // is 32 hex characters.
        val alias = DeviceKeyStore.DEFAULT_ALIAS_PREFIX + UUID.randomUUID().toString().replace("-", "")
        try {
            val spki = keyStore.generateKeyPair(alias)
            val response = api.redeem(
                pairCode = pairCode,
                publicKeySpkiBase64 = Base64.encodeToString(spki, Base64.NO_WRAP),
                displayName = deviceDisplayName(),
                platform = "android",
            )

            pairingStore.save(
                PairingRecord(
                    deviceId = response.deviceId,
                    instanceId = response.instanceId,
                    instanceDisplayName = response.instanceDisplayName,
                    keyAlias = alias,
                    publicKeyFingerprint = response.publicKeyFingerprint,
                    platform = response.platform,
                ),
            )
        } catch (err: Throwable) {
            // Any failure from key generation through save deletes the new key, so a failed
            // attempt leaves no key without a record.
            keyStore.deleteKey(alias)
            throw mapError(err)
        }
    }

    @Throws(DevicePairException::class)
    fun mintWorkbenchUrl(): String {
        // Without a saved record this fails at once and makes no network call.
        val record = pairingStore.load()
            ?: throw DevicePairException(DevicePairErrorCode.DEVICE_NOT_FOUND)

        try {
            val challenge = api.challenge(record.deviceId)
            val signPayload = DevicePairSignPayload.ticket(
                deviceId = record.deviceId,
                instanceId = record.instanceId,
                nonce = challenge.nonce,
                expMs = challenge.expMs,
            )
            val signature = keyStore.signP1363Base64(record.keyAlias, signPayload)
            // The nonce and expMs sent here must be the same ones inside the signed payload.
            val ticket = api.uiTicket(
                deviceId = record.deviceId,
                nonce = challenge.nonce,
                expMs = challenge.expMs,
                signatureBase64 = signature,
            )
            return ticket.url
        } catch (err: Throwable) {
            throw mapError(err)
        }
    }

    fun openWorkbenchUrl(context: Context, url: String) {
        remoteUiOpener.open(context, url)
    }

    fun unbind() {
        // With no record there is nothing to revoke on the server, so only local state is cleared.
        val record = pairingStore.load() ?: run {
            clearLocal()
            return
        }

        try {
            val challenge = api.challenge(record.deviceId)
            val signPayload = DevicePairSignPayload.revoke(
                deviceId = record.deviceId,
                instanceId = record.instanceId,
                nonce = challenge.nonce,
                expMs = challenge.expMs,
            )
            val signature = keyStore.signP1363Base64(record.keyAlias, signPayload)
            api.selfRevoke(
                deviceId = record.deviceId,
                nonce = challenge.nonce,
                expMs = challenge.expMs,
                signatureBase64 = signature,
            )
        } catch (err: Throwable) {
            val mapped = mapError(err)
            // If the server already reports the device as revoked or unknown, unbind counts as
            // done and local state is cleared. Any other error, such as a network failure, keeps
            // the record and key so that unbind can be retried.
            if (mapped.code == DevicePairErrorCode.DEVICE_REVOKED || mapped.code == DevicePairErrorCode.DEVICE_NOT_FOUND) {
                clearLocal(record.keyAlias)
                return
            }
            throw mapped
        }

        clearLocal(record.keyAlias)
    }

    /**
     * The default alias is read from the store at call time. The key is deleted before the record
     * is cleared, and a null alias only clears the store.
     */
    fun clearLocal(keyAlias: String? = pairingStore.load()?.keyAlias) {
        keyAlias?.let { keyStore.deleteKey(it) }
        pairingStore.clear()
    }

    /**
     * Wraps anything else, such as an IOException or JSONException from the client, as GENERIC and
     * keeps the original as the cause.
     */
    private fun mapError(err: Throwable): DevicePairException =
        if (err is DevicePairException) err
        else DevicePairException(DevicePairErrorCode.GENERIC, err.message, err)

    private fun deviceDisplayName(): String {
        val manufacturer = Build.MANUFACTURER?.trim().orEmpty()
        val model = Build.MODEL?.trim().orEmpty()
        val name = when {
            // The manufacturer is prefixed only when the model does not already start with it,
            // ignoring case: M with X1 gives "M X1", while M with "m X1" gives "m X1". An empty
            // result becomes "Android", and the name is cut to 80 characters.
            manufacturer.isNotEmpty() && !model.startsWith(manufacturer, ignoreCase = true) ->
                "$manufacturer $model"
            else -> model
        }.trim()
        return (name.ifEmpty { "Android" }).take(80)
    }
}
