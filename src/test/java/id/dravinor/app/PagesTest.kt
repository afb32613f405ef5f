/*
 * Checks the Info UT, Layanan and Soal Modul screens: the first two load their urls and walk back
 * through page history before going home, while Soal Modul keeps back on its own screen. A last
 * test drives the chrome client of those two screens and of the web page screen by hand to check
 * each progress bar.
 */
package id.dravinor.app

import android.view.View
import android.webkit.WebView
import android.widget.ProgressBar
import android.widget.TextView

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PagesTest {

    private val activity = launch().get()

    /**
     * Dispatches back to the callback that the current screen registered through setScreen.
     */
    private fun back() = activity.onBackPressedDispatcher.onBackPressed()
    /**
     * Only the home layout holds the banner slider, so its presence marks home.
     */
    private fun onHome() = activity.findViewById<View>(R.id.bannerSlider) != null

    // Back goes back in the page's history while it has one, then home
    private fun assertBackWalksHistoryThenHome(webViewId: Int) {
        val page = shadowOf(activity.findViewById<WebView>(webViewId))
        // The shadow decides canGoBack, so one back must call goBack once and keep the page shown.
        page.setCanGoBack(true)
        back()
        assertEquals(1, page.goBackInvocations)
        assertNotNull(activity.findViewById(webViewId))
        page.setCanGoBack(false)
        back()
        assertEquals(true, onHome())
    }

    @Test
    fun infoUtBackWalksHistoryThenHome() {
        activity.showInfoUt()
        assertEquals("https://quizsite.example/info-ut",
            shadowOf(activity.findViewById<WebView>(R.id.webViewInfoUT)).lastLoadedUrl)
        assertBackWalksHistoryThenHome(R.id.webViewInfoUT)
    }

    @Test
    fun layananShowsItsPageAndBackWalksHistoryThenHome() {
        activity.showLayanan("https://quizsite.example/myut", "MyUT")
        assertEquals("MyUT", activity.findViewById<TextView>(R.id.tvTitleLayanan).text.toString())
        assertEquals("https://quizsite.example/myut", activity.findViewById<TextView>(R.id.tvUrlLayanan).text.toString())
        assertEquals("https://quizsite.example/myut",
            shadowOf(activity.findViewById<WebView>(R.id.webViewLayanan)).lastLoadedUrl)
        assertBackWalksHistoryThenHome(R.id.webViewLayanan)
    }

    @Test
    fun soalModulKeepsBackAndNavHomeGoesHome() {
        activity.showSoalModul()
        back()
        // Back on Soal Modul neither finishes the activity nor leaves the screen.
        assertFalse(activity.isFinishing)
        assertNotNull(activity.findViewById(R.id.headerSoalModul))
        activity.findViewById<View>(R.id.navHome).performClick()
        assertEquals(true, onHome())
        assertNull(activity.findViewById(R.id.headerSoalModul))
    }

    @Test
    fun progressBarShowsWhileLoadingAndHidesAtHundred() {
        val screens = listOf(
            { activity.showInfoUt() } to (R.id.webViewInfoUT to R.id.progressBarInfoUT),
            { activity.showLayanan("https://quizsite.example/tuton", "Tuton") } to (R.id.webViewLayanan to R.id.progressBarLayanan),
            { activity.loadWebView("https://quizsite.example/a", "A") } to (R.id.webView to R.id.progressBar)
        )
        for ((show, ids) in screens) {
            show()
            val webView = activity.findViewById<WebView>(ids.first)
            val bar     = activity.findViewById<ProgressBar>(ids.second)
            // Calls onProgressChanged directly: 40 must show the bar at 40, and 100 must hide it.
            webView.webChromeClient!!.onProgressChanged(webView, 40)
            assertEquals(View.VISIBLE, bar.visibility)
            assertEquals(40, bar.progress)
            webView.webChromeClient!!.onProgressChanged(webView, 100)
            assertEquals(View.GONE, bar.visibility)
        }
    }
}
