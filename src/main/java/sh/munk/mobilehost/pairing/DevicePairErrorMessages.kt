/*
 * Turns any throwable into user-facing text from string resources. A DevicePairException
 * contributes its code, and every other throwable is shown as GENERIC, with each code mapped to
 * exactly one resource.
 */
package sh.munk.mobilehost.pairing

import android.content.Context
import sh.munk.mobilehost.R

object DevicePairErrorMessages {
    fun resolve(context: Context, error: Throwable): String {
        val code = (error as? DevicePairException)?.code ?: DevicePairErrorCode.GENERIC
        // This when is an expression over the enum, so it must be exhaustive: adding a
        // DevicePairErrorCode constant fails to compile until it gets a string here.
        val resId = when (code) {
            DevicePairErrorCode.PAIR_CODE_EXPIRED -> R.string.pair_error_pair_code_expired
            DevicePairErrorCode.PAIR_CODE_CONSUMED -> R.string.pair_error_pair_code_consumed
            DevicePairErrorCode.PAIR_CODE_INVALID -> R.string.pair_error_pair_code_invalid
            DevicePairErrorCode.DEVICE_LIMIT_EXCEEDED -> R.string.pair_error_device_limit_exceeded
            DevicePairErrorCode.HARDWARE_KEY_REQUIRED -> R.string.pair_error_hardware_key_required
            DevicePairErrorCode.ALREADY_PAIRED_LOCALLY -> R.string.pair_error_already_paired_locally
            DevicePairErrorCode.DEVICE_REVOKED -> R.string.pair_error_device_revoked
            DevicePairErrorCode.DEVICE_NOT_FOUND -> R.string.pair_error_device_not_found
            DevicePairErrorCode.INVALID_SIGNATURE -> R.string.pair_error_invalid_signature
            DevicePairErrorCode.NONCE_EXPIRED -> R.string.pair_error_nonce_expired
            DevicePairErrorCode.MEMBERSHIP_REQUIRED -> R.string.pair_error_membership_required
            DevicePairErrorCode.INSTANCE_UNAVAILABLE -> R.string.pair_error_instance_unavailable
            DevicePairErrorCode.CONNECTOR_OFFLINE -> R.string.pair_error_connector_offline
            DevicePairErrorCode.GENERIC -> R.string.pair_error_generic
        }
        // The text follows the resources selected for the given context, such as its locale.
        return context.getString(resId)
    }
}
