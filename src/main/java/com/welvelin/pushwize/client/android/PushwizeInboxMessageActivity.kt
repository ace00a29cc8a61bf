/*
 * Shows one stored inbox item as a popup, either fullscreen or as a fixed-height banner, and marks
 * it read once it is shown. The item arrives as a serializable intent extra; if the intent, its
 * extras or that extra is missing, the activity finishes before any layout is set. Title and body
 * are rendered from HTML, with HTML content going to a web view that is destroyed along with the
 * activity.
 */
package com.welvelin.pushwize.client.android

import android.os.Build
import android.os.Bundle
import android.text.Html
import android.text.Spanned
import android.text.method.ScrollingMovementMethod
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.constraintlayout.widget.ConstraintLayout
import com.welvelin.pushwize.client.android.inbox.R

class PushwizeInboxMessageActivity : AppCompatActivity() {

    private var popupMessage: PushwizeInboxItem? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Each return inside these inline lambdas leaves onCreate itself, so nothing below runs
        // after finish().
        intent?.apply {
            extras?.apply {
                getSerializable("com.welvelin.pushwize.client.android.pushwizeInboxItem")?.apply {
                    popupMessage = this as PushwizeInboxItem
                } ?: run {
                    finish()
                    return
                }
            } ?: run {
                finish()
                return
            }
        } ?: run {
            finish()
            return
        }

        setContentView(R.layout.pushwize_inbox_popup_dialog)

        popupMessage?.run {
            // Any format other than FULLSCREEN is laid out as a banner.
            if (format == PushwizeInboxItemFormat.FULLSCREEN) {
                // Hiding the system UI so that the dialog can be displayed in fullscreen
                window.setFlags(
                    WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN
                )
                val root = findViewById<ConstraintLayout>(R.id.root)
                // Matching the parent height and zeroing the margins lets the root fill the
                // screen; a missing root or missing layout params are skipped.
                root?.layoutParams?.apply {
                    height = ViewGroup.LayoutParams.MATCH_PARENT
                    if (this is ViewGroup.MarginLayoutParams) {
                        this.setMargins(0, 0, 0, 0)
                    }
                }
            } else {
                // Banner format
                val root = findViewById<ConstraintLayout>(R.id.root)
                root?.layoutParams?.apply {
                    height = resources.getDimensionPixelSize(R.dimen.pushwize_inbox_message_banner_popup_height)
                }
            }

            handleMessage()

            // The deserialized item is a separate object, so the engine finds the stored entry by
            // equality and saves it with the read flag set.
            PushwizeInboxManagerEngine.getInstance(applicationContext)
                .markInboxItemAsRead(this, true)

            findViewById<AppCompatImageView>(R.id.close)?.setOnClickListener {
                finish()
            }
        } ?: run {
            finish()
            return
        }
    }

    private fun handleMessage() {
        val message = popupMessage ?: return

        findViewById<AppCompatTextView>(R.id.title_view)?.apply {
            text = message.title?.asHtml() ?: ""
            // INVISIBLE rather than GONE keeps the title's space in the layout when there is no
            // title.
            visibility = if (message.title.isNullOrEmpty()) View.INVISIBLE else View.VISIBLE
        }

        // Only one body view is made visible: HTML content goes to the web view, plain text to a
        // scrollable text view.
        if (message.hasHtmlContent()) {
            findViewById<PushwizeInboxWebView>(R.id.message_view_html)?.apply {
                visibility = View.VISIBLE
                load(message)
            }
        } else {
            findViewById<AppCompatTextView>(R.id.message_view)?.apply {
                text = message.text?.asHtml() ?: ""
                movementMethod = ScrollingMovementMethod()
                visibility = View.VISIBLE
            }
        }
    }

    override fun onDestroy() {
        findViewById<PushwizeInboxWebView>(R.id.message_view_html)?.apply {
            destroy()
        }

        super.onDestroy()
    }

    private fun String.asHtml(): Spanned {
        // On API 24 and up, FROM_HTML_MODE_LEGACY gives the same parsing as the deprecated
        // single-argument call used on older versions.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            Html.fromHtml(this@asHtml, Html.FROM_HTML_MODE_LEGACY)
        } else {
            @Suppress("DEPRECATION")
            Html.fromHtml(this@asHtml)
        }
    }
}
