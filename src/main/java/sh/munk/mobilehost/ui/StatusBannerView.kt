/*
 * Provides a rounded TextView banner that shows a message in success, error or info colors and can
 * hide itself. show cancels any pending auto-hide and any running fade, then sets the text and
 * colors. When asked, it posts a hide on the main looper to run two seconds later. hide either
 * fades out over 200 ms or disappears at once, and in both cases clears the text. Every hide and
 * every detach drops the pending runnable, so no posted hide outlives the view.
 */
package sh.munk.mobilehost.ui

import android.content.Context
import android.graphics.drawable.GradientDrawable
import android.os.Handler
import android.os.Looper
import android.util.AttributeSet
import android.view.Gravity
import android.widget.TextView
import androidx.core.content.ContextCompat
import sh.munk.mobilehost.R

class StatusBannerView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : TextView(context, attrs) {

    enum class Kind { SUCCESS, ERROR, INFO }

    /**
     * One drawable is reused for the background; show changes its color rather than creating a new
     * background.
     */
    private val bannerBackground = GradientDrawable().apply {
        cornerRadius = resources.getDimension(R.dimen.munk_corner_radius)
    }

    private var hideRunnable: Runnable? = null
    private val handler = Handler(Looper.getMainLooper())

    init {
        visibility = GONE
        background = bannerBackground
        // Padding is converted from dp, so 14 dp at density 2.0 becomes 28 px.
        setPadding(dp(14), dp(12), dp(14), dp(12))
        textSize = 14f
        gravity = Gravity.START
    }

    fun show(message: String, kind: Kind, autoHide: Boolean) {
        // Cancels the auto-hide and any fade from an earlier show so they cannot hide this newer
        // message early; a cancelled fade skips its end action.
        hideRunnable?.let { handler.removeCallbacks(it) }
        hideRunnable = null
        animate().cancel()

        text = message

        when (kind) {
            Kind.SUCCESS -> {
                bannerBackground.setColor(ContextCompat.getColor(context, R.color.bannerSuccessBg))
                setTextColor(ContextCompat.getColor(context, R.color.bannerSuccessText))
            }
            Kind.ERROR -> {
                bannerBackground.setColor(ContextCompat.getColor(context, R.color.bannerErrorBg))
                setTextColor(ContextCompat.getColor(context, R.color.bannerErrorText))
            }
            Kind.INFO -> {
                bannerBackground.setColor(ContextCompat.getColor(context, R.color.bannerInfoBg))
                setTextColor(ContextCompat.getColor(context, R.color.bannerInfoText))
            }
        }

        visibility = VISIBLE
        // Alpha is reset because a fade cancelled above can leave the view partly transparent.
        alpha = 1f

        if (autoHide) {
            // Only the most recent runnable is kept, so a later show or hide can remove it from
            // the handler.
            val runnable = Runnable { hide(animated = true) }
            hideRunnable = runnable
            handler.postDelayed(runnable, 2000L)
        }
    }

    fun hide(animated: Boolean) {
        hideRunnable?.let { handler.removeCallbacks(it) }
        hideRunnable = null

        // An already hidden banner has nothing to fade, so the method returns after clearing the
        // pending hide.
        if (visibility == GONE) return

        if (animated) {
            animate()
                .alpha(0f)
                .setDuration(200L)
                .withEndAction {
                    visibility = GONE
                    // Alpha is restored once the view is gone, so it is fully opaque the next time
                    // it becomes visible.
                    alpha = 1f
                    text = null
                }
                .start()
        } else {
            visibility = GONE
            text = null
        }
    }

    override fun onDetachedFromWindow() {
        // Removing the posted hide here stops it from running on a view that is no longer in a
        // window.
        hideRunnable?.let { handler.removeCallbacks(it) }
        hideRunnable = null
        super.onDetachedFromWindow()
    }

    /**
     * The product is truncated toward zero, so 14 dp at density 1.5 gives 21 px and 3 dp at 0.75
     * gives 2 px.
     */
    private fun dp(value: Int): Int =
        (value * resources.displayMetrics.density).toInt()
}
