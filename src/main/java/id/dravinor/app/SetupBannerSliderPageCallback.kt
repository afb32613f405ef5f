/*
 * On every page selection, passes the dots, dp scale, colour list and new position to
 * MainActivity.updateBannerDots.
 */
package id.dravinor.app

import android.view.View

import androidx.viewpager2.widget.ViewPager2

class SetupBannerSliderPageCallback(
    private val dots: List<View>,
    private val dp: Float,
    private val dotColors: List<String>
) : ViewPager2.OnPageChangeCallback() {

    override fun onPageSelected(position: Int) {
        MainActivity.updateBannerDots(dots, dp, dotColors, position)
    }
}
