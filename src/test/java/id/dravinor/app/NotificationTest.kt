/*
 * Drives MyFirebaseMessagingService with RemoteMessages built from bundles and checks what it
 * posts and saves: titles, button labels, picture or text style, the saved
 * title||body||url||timestamp||status strings, and the intents behind the body and the buttons.
 * The last test fills the "notifikasi" preferences by hand to check MainActivity's inbox order,
 * badge, read marking, deletion and clearing.
 */
package id.dravinor.app

import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView

import com.google.firebase.messaging.RemoteMessage

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSystemClock

import java.io.File
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class NotificationTest {

    private val context       = RuntimeEnvironment.getApplication()
    private val notifManager  = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
    /**
     * The same preferences the service writes and MainActivity's inbox reads.
     */
    private val saved         = context.getSharedPreferences("notifikasi", Context.MODE_PRIVATE)

    // Hands a push to the service as FCM would; a notification part needs gcm.n.e=1
    private fun push(vararg data: Pair<String, String>): Notification {
        // Advancing the clock 10 ms gives each push a later millis, so saved entries sort in push
        // order.
        ShadowSystemClock.advanceBy(Duration.ofMillis(10))
        val before = shadowOf(notifManager).allNotifications
        val bundle = Bundle().apply { data.forEach { (k, v) -> putString(k, v) } }
        Robolectric.buildService(MyFirebaseMessagingService::class.java).create().get()
            .onMessageReceived(RemoteMessage(bundle))
        // The posted notification is the one that is new since before the call; single() fails
        // unless exactly one was added.
        return (shadowOf(notifManager).allNotifications - before.toSet()).single()
    }

    private fun labels(n: Notification) = n.actions.map { it.title.toString() }

    @Test
    fun pushesAreSavedAndPostedWithTheirButtons() {
        // gcm.n.e=1 marks the notification payload, so title and body come from gcm.n.title and
        // gcm.n.body; type promo brings its own two labels.
        val promo = push("gcm.n.e" to "1", "gcm.n.title" to "Diskon", "gcm.n.body" to "Hari ini saja",
            "type" to "promo", "url" to "https://quizsite.example/promo")
        assertEquals("Diskon", promo.extras.getString(Notification.EXTRA_TITLE))
        assertEquals("Hari ini saja", promo.extras.getCharSequence(Notification.EXTRA_TEXT).toString())
        assertEquals(listOf("KLAIM SEKARANG", "TIDAK TERTARIK"), labels(promo))

        val info = push("title" to "Jadwal UAS", "body" to "Sudah terbit")
        assertEquals("Jadwal UAS", info.extras.getString(Notification.EXTRA_TITLE))
        assertEquals(listOf("BACA SELENGKAPNYA", "NANTI"), labels(info))

        // Sorted by key, the values follow push order: index 0 is the promo, index 1 the info.
        val values = saved.all.toSortedMap().values.map { it.toString() }
        assertTrue(values[0].startsWith("Diskon||Hari ini saja||https://quizsite.example/promo||"))
        assertTrue(values[1].startsWith("Jadwal UAS||Sudah terbit||https://quizsite.example||"))
        assertTrue(values.all { it.endsWith("||unread") })
    }

    @Test
    fun imageThatLoadsGivesTheBigPictureElseTheTextStays() {
        val png = File.createTempFile("gambar", ".png")
        // A real 40 by 20 PNG, so the download has a picture it can decode.
        png.outputStream().use { Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        val withImage = push("title" to "Foto", "image" to png.toURI().toString())
        assertEquals("android.app.Notification\$BigPictureStyle", withImage.extras.getString(Notification.EXTRA_TEMPLATE))
        // A file that does not exist must fail without an error and leave the big text style.
        val broken = push("title" to "Foto", "image" to File(png.parent, "hilang.png").toURI().toString())
        assertEquals("android.app.Notification\$BigTextStyle", broken.extras.getString(Notification.EXTRA_TEMPLATE))
        // The download's stream is closed: no file descriptor of this process still reads the picture
        val open = File("/proc/self/fd").listFiles()!!.filter { runCatching { it.canonicalPath }.getOrNull() == png.canonicalPath }
        assertEquals(emptyList<File>(), open)
    }

    @Test
    fun bodyAndFirstButtonOpenTheUrlInMainActivity() {
        val n = push("title" to "Soal baru", "type" to "soal", "url" to "https://quizsite.example/soal/1")
        val running = launch()
        // newIntent reaches a running activity through onNewIntent; the launch below goes through
        // onCreate instead.
        running.newIntent(shadowOf(n.contentIntent).savedIntent)
        assertEquals("quizsite.example/soal/1", running.get().findViewById<TextView>(R.id.urlBar).text.toString())
        // The first button's intent must open the same url as the body.
        val started = launch(Intent(shadowOf(n.actions[0].actionIntent).savedIntent)).get()
        assertEquals("quizsite.example/soal/1", started.findViewById<TextView>(R.id.urlBar).text.toString())
    }

    @Test
    fun secondButtonCancelsTheNotification() {
        val n = push("title" to "Info")
        // The second button's intent is sent to NotificationDismissReceiver; idle() lets the
        // broadcast run before the check.
        n.actions[1].actionIntent.send()
        idle()
        assertTrue(shadowOf(notifManager).allNotifications.isEmpty())
    }

    @Test
    fun inboxListsNewestFirstAndFollowsReadDeleteAndClear() {
        // commit writes synchronously, so the launch below reads all three entries; notif_3 sorts
        // first although its time text is older than notif_2's.
        saved.edit().putString("notif_1", "Lama||Isi lama||https://quizsite.example/1||01 Des 2026, 08:00||read")
            .putString("notif_2", "Baru||Isi baru||https://quizsite.example/2||02 Des 2026, 08:00||unread")
            .putString("notif_3", "Tengah||Isi||https://quizsite.example/3||01 Des 2026, 09:00||unread").commit()
        val activity = launch().get()
        fun text(id: Int) = activity.findViewById<TextView>(id).text.toString()
        fun visible(id: Int) = activity.findViewById<View>(id).visibility == View.VISIBLE
        fun rows() = rowTitles(activity.findViewById(R.id.listNotifikasi))
        // Two entries are unread, so the home badge shows 2.
        assertEquals("2", text(R.id.notifBadgeCount))
        activity.findViewById<View>(R.id.btnNotif).performClick()
        assertEquals(listOf("● Tengah", "● Baru", "Lama"), rows())
        assertEquals("2 belum dibaca", text(R.id.txtUnreadInfo))

        // Row 1 is Baru; tapping it opens its url and stores the entry as read.
        activity.findViewById<LinearLayout>(R.id.listNotifikasi).getChildAt(1).performClick()
        assertEquals("quizsite.example/2", text(R.id.urlBar))
        assertTrue(saved.getString("notif_2", "")!!.endsWith("||read"))

        activity.showNotifikasi()
        activity.findViewById<View>(R.id.btnMarkAllRead).performClick()
        assertEquals(listOf("Tengah", "Baru", "Lama"), rows())
        assertEquals("0 belum dibaca", text(R.id.txtUnreadInfo))
        ((activity.findViewById<LinearLayout>(R.id.listNotifikasi).getChildAt(0) as ViewGroup).getChildAt(1)).performClick()
        assertEquals(listOf("Baru", "Lama"), rows())
        activity.findViewById<View>(R.id.btnClearAll).performClick()
        assertEquals(emptyList<String>(), rows())
        assertTrue(visible(R.id.emptyNotifikasi))
        activity.findViewById<View>(R.id.btnBackNotif).performClick()
        // With nothing left unread, the badge is hidden on the home screen.
        assertTrue(!visible(R.id.notifBadgeCount))
    }
}
