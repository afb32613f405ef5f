/*
 * Back presses step through the WebView's history; at its first page the callback disables itself
 * and calls activity.showHome().
 */
package id.dravinor.app

import android.webkit.WebView

import androidx.activity.OnBackPressedCallback

class InfoUtBackCallback(
    private val webView: WebView,
    private val activity: MainActivity
) : OnBackPressedCallback(true) {

    override fun handleOnBackPressed() {
        if (webView.canGoBack()) {
            webView.goBack()
        } else {
            // Disabling the callback first means later back presses no longer reach this callback.
            isEnabled = false
            activity.showHome()
        }
    }
}
