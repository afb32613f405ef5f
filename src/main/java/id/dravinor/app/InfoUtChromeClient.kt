/*
 * Mirrors WebView load progress into the ProgressBar, showing it while progress is below 100 and
 * setting it GONE at 100.
 */
package id.dravinor.app

import android.webkit.WebChromeClient
import android.webkit.WebView
import android.widget.ProgressBar

class InfoUtChromeClient(
    private val progressBar: ProgressBar
) : WebChromeClient() {

    override fun onProgressChanged(view: WebView?, newProgress: Int) {
        progressBar.visibility = if (newProgress < 100) android.view.View.VISIBLE else android.view.View.GONE
        progressBar.progress = newProgress
    }
}
