/*
 * Handles navigation for a WebView in MainActivity: http and https links load in place, while any
 * other scheme is handed to an ACTION_VIEW Intent. The URL bar, bookmark icon, pull-to-refresh
 * spinner and offline view follow each page's lifecycle. The bookmark icon is updated twice: 300
 * ms after a link is followed, and again when the page finishes loading.
 */
package id.dravinor.app

import android.os.Handler
import android.os.Looper
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.TextView

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

class LoadWebViewClient(
    private val activity: MainActivity,
    private val urlBar: TextView,
    private val btnBookmark: ImageButton,
    private val swipeRefreshLayout: SwipeRefreshLayout,
    private val offlineView: LinearLayout
) : WebViewClient() {

    override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
        val newUrl = request?.url.toString()
        // Schemes such as mailto: go to an external app. If no app can take the Intent, the
        // exception is caught and the WebView still does not load the link.
        if (!newUrl.startsWith("http://") && !newUrl.startsWith("https://")) {
            try {
                activity.startActivity(android.content.Intent(android.content.Intent.ACTION_VIEW, android.net.Uri.parse(newUrl)))
            } catch (e: Exception) {}
            return true
        }
        urlBar.text = newUrl.replace("https://", "").replace("http://", "")
        // Ini hanya tampilan sementara, nanti onPageFinished() yang akan konfirmasi final
        Handler(Looper.getMainLooper()).postDelayed({
            activity.updateBookmarkIcon(btnBookmark, newUrl)
        }, 300)
        // Returning false lets the WebView load the http(s) URL itself.
        return false
    }

    override fun onPageFinished(view: WebView?, url: String?) {
        super.onPageFinished(view, url)
        // Update bookmark icon SETELAH halaman selesai load
        url?.let { activity.updateBookmarkIcon(btnBookmark, it) }
        // Stops the pull-to-refresh spinner once the page load ends.
        swipeRefreshLayout.isRefreshing = false
    }

    override fun onReceivedError(view: WebView?, request: WebResourceRequest?, error: WebResourceError?) {
        super.onReceivedError(view, request, error)
        // Only main-frame failures switch to the offline view; failed subresources such as images
        // are ignored.
        if (request?.isForMainFrame == true) {
            activity.showOffline(offlineView, swipeRefreshLayout = swipeRefreshLayout)
        }
    }
}
