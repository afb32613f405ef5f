package id.dravinor.app

import android.content.Intent
import android.os.Looper

import androidx.viewpager2.widget.ViewPager2

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class StartTest {

    @Test
    fun launcherIntentStartsOnHome() {
        val intent   = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
            .setClassName("id.dravinor.app", MainActivity::class.java.name)
        val activity = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(4, activity.findViewById<ViewPager2>(R.id.bannerSlider).adapter!!.itemCount)
    }
}
