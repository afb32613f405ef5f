/*
 * Back presses step through the WebView's history; a null WebView counts as having no history, so
 * the callback disables itself and calls showHome().
 */
package id.dravinor.app

import android.webkit.WebView

import androidx.activity.OnBackPressedCallback

class LayananBackCallback(
    private val webView: WebView?,
    private val activity: MainActivity
) : OnBackPressedCallback(true) {

    override fun handleOnBackPressed() {
        if (webView?.canGoBack() == true) webView.goBack()
        else { isEnabled = false; activity.showHome() }
    }
}
