/*
 * Checks that the launcher intent opens the home screen, which is recognised by its banner slider
 * adapter having exactly four pages.
 */
package id.dravinor.app

import androidx.viewpager2.widget.ViewPager2

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StartTest {

    @Test
    fun launcherIntentStartsOnHome() {
        val activity = launch().get()
        assertEquals(4, activity.findViewById<ViewPager2>(R.id.bannerSlider).adapter!!.itemCount)
    }
}
