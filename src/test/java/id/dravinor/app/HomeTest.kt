/*
 * Checks the home screen under Robolectric: the first slide's button opening its page, dots
 * following the slider, the five-second auto-advance stopping once home is left, the countdown's
 * fields, and each card or nav item reaching its screen. Every test gets a freshly launched
 * activity, because JUnit builds a new instance of the class for each test method.
 */
package id.dravinor.app

import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.view.View
import android.webkit.WebView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.viewpager2.widget.ViewPager2

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper

import java.util.concurrent.TimeUnit


@RunWith(RobolectricTestRunner::class)
class HomeTest {

    private val activity = launch().get()
    private val slider   = activity.findViewById<ViewPager2>(R.id.bannerSlider)

    @Test
    fun slideButtonOpensItsUrlInTheWebPageScreen() {
        // The first slide's button is found by its tag "btn_0"; clicking it must show the slide's
        // url without the scheme.
        activity.window.decorView.findViewWithTag<View>("btn_0").performClick()
        assertEquals("quizsite.example/soal", activity.findViewById<TextView>(R.id.urlBar).text.toString())
    }

    @Test
    fun dotsFollowThePage() {
        // Jumping to page 2 without animation must make dot 2 wide and in the third slide's
        // colour.
        slider.setCurrentItem(2, false)
        val dp   = activity.resources.displayMetrics.density
        val dots = activity.findViewById<LinearLayout>(R.id.dotIndicator)
        for (i in 0 until 4) {
            val dot = dots.getChildAt(i)
            assertEquals(((if (i == 2) 20f else 8f) * dp).toInt(), dot.layoutParams.width)
            assertEquals(Color.parseColor(if (i == 2) "#2E7D32" else "#BDBDBD"),
                (dot.background as GradientDrawable).color!!.defaultColor)
        }
    }

    @Test
    fun sliderMovesOnEveryFiveSecondsAndStopsWhenHomeIsLeft() {
        // Running the main looper 5 s forward fires the posted banner runnable; after leaving home
        // a further 5 s must not move the page.
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS)
        assertEquals(1, slider.currentItem)
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS)
        assertEquals(2, slider.currentItem)
        activity.showSoalModul()
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS)
        assertEquals(2, slider.currentItem)
    }

    @Test
    fun countdownFillsItsFieldsAndHidesSecondsFromHundredDays() {
        val timer = SetupCountdownTimer(1000, activity)
        // 90061000 ms is 1 day, 1 h, 1 min and 1 s (86400000 + 3600000 + 60000 + 1000), so every
        // field reads "01".
        timer.onTick(90061000)
        for (id in listOf(R.id.tvHari, R.id.tvJam, R.id.tvMnt, R.id.tvDtk)) {
            assertEquals("01", activity.findViewById<TextView>(id).text.toString())
        }
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.containerDtk).visibility)
        // At exactly 100 days the day field shows three digits and both seconds views are hidden.
        timer.onTick(100L * 86400000)
        assertEquals("100", activity.findViewById<TextView>(R.id.tvHari).text.toString())
        assertEquals(View.GONE, activity.findViewById<View>(R.id.containerDtk).visibility)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.separatorDtk).visibility)
    }

    @Test
    fun eachWayOutLeadsToItsScreen() {
        val ways = mapOf(
            R.id.cardInfoUT to R.id.webViewInfoUT, R.id.cardMyUT to R.id.webViewLayanan,
            R.id.cardTuton to R.id.webViewLayanan, R.id.navSoalModul to R.id.headerSoalModul,
            R.id.navBookmark to R.id.listBookmark, R.id.btnNotif to R.id.listNotifikasi
        )
        for ((way, screen) in ways) {
            // Home is rebuilt before each way, so every click starts from a fresh home screen.
            activity.showHome()
            activity.findViewById<View>(way).performClick()
            assertNotNull(activity.findViewById(screen))
        }
        activity.showHome()
        activity.findViewById<View>(R.id.cardTuton).performClick()
        assertEquals("Tuton", activity.findViewById<TextView>(R.id.tvTitleLayanan).text.toString())
        assertEquals("https://quizsite.example/tuton", shadowOf(activity.findViewById<WebView>(R.id.webViewLayanan)).lastLoadedUrl)
    }
}
