/*
 * Robolectric tests for the in-app browser and the bookmark screen. They drive the activity
 * through its methods, its WebViewClient and clicks on views looked up by id. Fake
 * WebResourceRequest and WebResourceError objects are passed straight into the client callbacks,
 * so page loads are simulated without real traffic. Bookmarks are seeded and inspected through the
 * "bookmarks" SharedPreferences, where each value is a title and a URL joined by "||" under a key
 * ending in a number. List order is read back through rowTitles on the bookmark list container.
 */
package id.dravinor.app

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.EditText
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.TextView

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

@RunWith(RobolectricTestRunner::class)
class WebPageTest {

    /**
     * JUnit creates a new instance for each test method, so every test gets its own freshly
     * launched activity.
     */
    private val activity  = launch().get()
    private val bookmarks = activity.getSharedPreferences("bookmarks", Context.MODE_PRIVATE)

    private fun webView() = activity.findViewById<WebView>(R.id.webView)
    private fun view(id: Int) = activity.findViewById<View>(id)
    private fun text(id: Int) = activity.findViewById<TextView>(id).text.toString()

    /**
     * Builds a plain GET request for the given URL; passing mainFrame as false makes it look like
     * a subresource such as an image.
     */
    private fun request(url: String, mainFrame: Boolean = true) = object : WebResourceRequest {
        override fun getUrl() = Uri.parse(url)
        override fun isForMainFrame() = mainFrame
        override fun isRedirect() = false
        override fun hasGesture() = true
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    /**
     * Simulates a failed host lookup, the kind of error the offline screen is expected to react
     * to.
     */
    private val offline = object : WebResourceError() {
        override fun getErrorCode() = WebViewClient.ERROR_HOST_LOOKUP
        override fun getDescription() = "net::ERR_NAME_NOT_RESOLVED"
    }

    private fun rows() = rowTitles(activity.findViewById(R.id.listBookmark))

    @Test
    fun pageShowsItsUrlWithoutScheme() {
        activity.loadWebView("https://quizsite.example/a", "A")
        assertEquals("quizsite.example/a", text(R.id.urlBar))
        assertEquals("https://quizsite.example/a", shadowOf(webView()).lastLoadedUrl)
    }

    @Test
    fun linkToAnotherSchemeGoesToAnotherApp() {
        activity.loadWebView("https://quizsite.example/a", "A")
        val client = webView().webViewClient
        // A true result means the client handled the link itself: a non-web scheme is handed to
        // another app through an ACTION_VIEW intent that carries the unchanged URL.
        assertTrue(client.shouldOverrideUrlLoading(webView(), request("whatsapp://send?text=hai")))
        val started = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, started.action)
        assertEquals("whatsapp://send?text=hai", started.dataString)
        // A false result leaves an http link to the WebView, and the URL bar follows the new page.
        assertFalse(client.shouldOverrideUrlLoading(webView(), request("http://quizsite.example/b")))
        assertEquals("quizsite.example/b", text(R.id.urlBar))
    }

    @Test
    fun mainFrameErrorShowsOfflineAndRetryReloads() {
        activity.loadWebView("https://quizsite.example/a", "A")
        val client = webView().webViewClient
        // An error on a request that is not for the main frame must leave the page visible.
        client.onReceivedError(webView(), request("https://quizsite.example/img.png", false), offline)
        assertEquals(View.GONE, view(R.id.offlineView).visibility)
        client.onReceivedError(webView(), request("https://quizsite.example/a"), offline)
        assertEquals(View.VISIBLE, view(R.id.offlineView).visibility)
        assertEquals(View.GONE, view(R.id.swipeRefreshLayout).visibility)
        // Retry swaps the two views back and reloads the WebView exactly once.
        view(R.id.btnRetry).performClick()
        assertEquals(View.GONE, view(R.id.offlineView).visibility)
        assertEquals(View.VISIBLE, view(R.id.swipeRefreshLayout).visibility)
        assertEquals(1, shadowOf(webView()).reloadInvocations)
    }

    @Test
    fun bookmarkButtonKeepsAndRemovesThePageAndItsIconFollows() {
        activity.loadWebView("https://quizsite.example/a", "Halaman A")
        val button = activity.findViewById<ImageButton>(R.id.btnBookmarkPage)
        assertEquals(R.drawable.ic_bookmark, shadowOf(button.drawable).createdFromResId)
        // The first click stores the page as a single "title||url" value and switches to the
        // filled icon; the second click removes it again.
        button.performClick()
        assertEquals(listOf("Halaman A||https://quizsite.example/a"), bookmarks.all.values.toList())
        assertEquals(R.drawable.ic_bookmark_filled, shadowOf(button.drawable).createdFromResId)
        button.performClick()
        assertTrue(bookmarks.all.isEmpty())
        assertEquals(R.drawable.ic_bookmark, shadowOf(button.drawable).createdFromResId)
    }

    @Test
    fun bookmarkScreenListsNewestFirstOpensDeletesAndClears() {
        // Keys are written in the order 1, 3, 2 so that the expected list proves sorting by key
        // number, highest first, rather than by insertion order.
        bookmarks.edit().putString("bookmark_1", "Satu||https://quizsite.example/1")
            .putString("bookmark_3", "Tiga||https://quizsite.example/3")
            .putString("bookmark_2", "Dua||https://quizsite.example/2").commit()
        activity.showBookmark()
        assertEquals(listOf("Tiga", "Dua", "Satu"), rows())
        assertEquals("3 bookmark tersimpan", text(R.id.bookmarkCount))
        val list = activity.findViewById<LinearLayout>(R.id.listBookmark)
        ((list.getChildAt(0) as ViewGroup).getChildAt(1)).performClick()
        assertEquals(listOf("Dua", "Satu"), rows())
        // Clicking the row itself opens its URL, which is now bookmark 2.
        list.getChildAt(0).performClick()
        assertEquals("quizsite.example/2", text(R.id.urlBar))
        view(R.id.btnBack).performClick()
        // Going back and reopening the screen from the bottom navigation rebuilds the list from
        // storage with two entries, so the empty placeholder stays hidden.
        activity.findViewById<View>(R.id.navBookmark).performClick()
        assertEquals(View.GONE, view(R.id.emptyBookmark).visibility)
        view(R.id.btnClearAll).performClick()
        assertEquals(emptyList<String>(), rows())
        assertEquals(View.VISIBLE, view(R.id.emptyBookmark).visibility)
    }

    @Test
    fun searchFindsByTitleAndUrlIgnoringCaseAndResetListsAll() {
        // "modul" matches the first title and the third URL only when case is ignored; the second
        // entry matches neither.
        bookmarks.edit().putString("bookmark_1", "Modul Statistik||https://quizsite.example/stat")
            .putString("bookmark_2", "Lain||https://other.example/x")
            .putString("bookmark_3", "Tips||https://quizsite.example/MODUL-tips").commit()
        activity.showBookmark()
        view(R.id.btnSearchBookmark).performClick()
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        dialog.findViewById<EditText>(R.id.searchInput).setText("modul")
        dialog.findViewById<View>(R.id.btnCariDialog).performClick()
        // Results keep the newest-first order, and the banner reports the match count with the
        // query in quotes.
        assertEquals(listOf("Tips", "Modul Statistik"), rows())
        assertEquals(View.VISIBLE, view(R.id.bannerHasilSearch).visibility)
        assertEquals("2 hasil untuk \"modul\"", text(R.id.tvHasilSearch))
        // Reset lists all three bookmarks again and hides the results banner.
        view(R.id.btnResetSearch).performClick()
        assertEquals(listOf("Tips", "Lain", "Modul Statistik"), rows())
        assertEquals(View.GONE, view(R.id.bannerHasilSearch).visibility)
    }
}
