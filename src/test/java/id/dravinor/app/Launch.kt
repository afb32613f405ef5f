package id.dravinor.app

import android.content.Intent
import android.os.Looper
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView

import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

// Starts the app as the launcher does (or with a notification's intent) and lets the main looper run
fun launch(intent: Intent = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)): ActivityController<MainActivity> {
    intent.setClassName("id.dravinor.app", MainActivity::class.java.name)
    return Robolectric.buildActivity(MainActivity::class.java, intent).setup().also { idle() }
}

fun idle() = shadowOf(Looper.getMainLooper()).idle()

// The title of each row that MainActivity builds in a list, top first
fun rowTitles(list: LinearLayout): List<String> = (0 until list.childCount).map {
    (((list.getChildAt(it) as ViewGroup).getChildAt(0) as ViewGroup).getChildAt(0) as TextView).text.toString()
}
