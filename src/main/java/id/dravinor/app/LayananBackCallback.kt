package id.dravinor.app

import android.webkit.WebView

import androidx.activity.OnBackPressedCallback

class LayananBackCallback(
    private val webViewL: WebView?,
    private val activity: MainActivity
) : OnBackPressedCallback(true) {

    override fun handleOnBackPressed() {
        // A null WebView falls through to home, the same as having no history.
        if (webViewL?.canGoBack() == true) webViewL.goBack()
        else { isEnabled = false; activity.showHome() }
    }
}
