/*
 * Advances the ViewPager2 one page, wrapping from the last page to 0, then reposts itself every
 * 5000 ms on activity.bannerHandler.
 */
package id.dravinor.app

import androidx.viewpager2.widget.ViewPager2

class BannerSliderRunnable(
    private val slider: ViewPager2,
    private val total: Int,
    private val activity: MainActivity
) : Runnable {

    override fun run() {
        // With total 3 and current item 2, next is (2 + 1) % 3 = 0, so the slider returns to the
        // first page.
        val next = (slider.currentItem + 1) % total
        slider.setCurrentItem(next, true)
        activity.bannerHandler.postDelayed(this, 5000)
    }
}
