/*
 * Turns each incoming Firebase Cloud Messaging message into a stored record and a system
 * notification. onMessageReceived reads title, body, url, type, image and button labels from the
 * notification payload or the data map, falling back to defaults, then calls saveNotifikasi before
 * showSystemNotification. Tapping the body or the first button reopens MainActivity with open_url,
 * open_title, from_notif and notif_type extras. The second button broadcasts the notification id
 * to NotificationDismissReceiver. The companion object keeps the history in the "notifikasi"
 * SharedPreferences file, one string per notif_<millis> key, where the last ||-separated field is
 * unread or read.
 */
package id.dravinor.app

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.BitmapFactory
import android.os.Build

import androidx.core.app.NotificationCompat

import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

class MyFirebaseMessagingService : FirebaseMessagingService() {

    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        super.onMessageReceived(remoteMessage)

        // Title and body prefer the notification payload, then the data map, then a fixed default;
        // url and type come only from the data map.
        val title    = remoteMessage.notification?.title ?: remoteMessage.data["title"] ?: "Quizsite.example"
        val body     = remoteMessage.notification?.body  ?: remoteMessage.data["body"]  ?: ""
        val url      = remoteMessage.data["url"] ?: "https://quizsite.example"
        val type     = remoteMessage.data["type"] ?: "info"       // info | soal | promo | update
        // data["image"] takes precedence over the image URL carried in the notification payload.
        val imageUrl = remoteMessage.data["image"]
            ?: remoteMessage.notification?.imageUrl?.toString()
        // Explicit btn1/btn2 values override the per-type defaults. For example, type "promo" with
        // no labels gives KLAIM SEKARANG and TIDAK TERTARIK, and an unknown type gives BUKA and
        // NANTI.
        val btn1     = remoteMessage.data["btn1"] ?: getDefaultBtn1(type)
        val btn2     = remoteMessage.data["btn2"] ?: getDefaultBtn2(type)

        // Simpan notifikasi ke SharedPreferences
        saveNotifikasi(this, title, body, url)
        // The record is saved before the notification is built, so it is stored even if displaying
        // the notification throws.
        showSystemNotification(title, body, url, imageUrl, type, btn1, btn2)
    }

    /**
     * A new registration token is only passed to the superclass; nothing here stores or sends it.
     */
    override fun onNewToken(token: String) { super.onNewToken(token) }

    // ── Default label per type ────────────────────────────
    private fun getDefaultBtn1(type: String): String = when (type) {
        "update" -> "UPDATE SEKARANG"
        "promo"  -> "KLAIM SEKARANG"
        "soal"   -> "LIHAT SOAL"
        "info"   -> "BACA SELENGKAPNYA"
        else     -> "BUKA"
    }

    /**
     * Only update and promo have their own secondary label; every other type, including unknown
     * ones, gets NANTI.
     */
    private fun getDefaultBtn2(type: String): String = when (type) {
        "update" -> "LEWATI"
        "promo"  -> "TIDAK TERTARIK"
        else     -> "NANTI"
    }

    /**
     * onMessageReceived supplies every argument, so the parameter defaults are not used on that
     * path.
     */
    private fun showSystemNotification(
        title: String,
        body: String,
        url: String,
        imageUrl: String? = null,
        type: String = "info",
        btn1Label: String = "BUKA",
        btn2Label: String = "NANTI"
    ) {
        val channelId = "dravinor_channel"
        val notifManager = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        // The current time in milliseconds, truncated to Int, is the notification id. The three
        // PendingIntents use notifId, notifId + 1 and notifId + 2 as request codes, so they stay
        // distinct and none replaces another.
        val notifId = System.currentTimeMillis().toInt()

        // Notification channels exist only from API 26; older versions rely on the builder's
        // setPriority below.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channel = NotificationChannel(
                channelId, "Dravinor Notifikasi",
                NotificationManager.IMPORTANCE_HIGH
            ).apply {
                description = "Notifikasi soal dan info UT terbaru"
                enableVibration(true)
            }
            notifManager.createNotificationChannel(channel)
        }

        // ── Intent utama (klik body) ──────────────────────
        val intent = Intent(this, MainActivity::class.java).apply {
            // CLEAR_TOP together with SINGLE_TOP reuses a MainActivity already at the top of the
            // task and delivers these extras to it, instead of starting a new instance.
            flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
            putExtra("open_url",   url)
            putExtra("open_title", title)
            putExtra("from_notif", true)
            putExtra("notif_type", type)
        }
        // FLAG_ONE_SHOT lets the PendingIntent fire only once; FLAG_IMMUTABLE stops other apps
        // from filling in its Intent.
        val mainPendingIntent = PendingIntent.getActivity(
            this, notifId, intent,
            PendingIntent.FLAG_ONE_SHOT or PendingIntent.FLAG_IMMUTABLE
        )

        // ── Intent btn1 (aksi utama) ──────────────────────
        // buka URL yang sama dengan intent utama
        val intent1 = Intent(this, MainActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
            putExtra("open_url",   url)
            putExtra("open_title", title)
            putExtra("from_notif", true)
            putExtra("notif_type", type)
            // action_btn is the only extra that tells a btn1 tap apart from a tap on the
            // notification body.
            putExtra("action_btn", "btn1")
        }
        val pendingIntent1 = PendingIntent.getActivity(
            this, notifId + 1, intent1,
            PendingIntent.FLAG_ONE_SHOT or PendingIntent.FLAG_IMMUTABLE
        )

        // ── Intent btn2 (aksi sekunder = dismiss) ─────────
        val intent2 = Intent(this, NotificationDismissReceiver::class.java).apply {
            putExtra("notif_id", notifId)
        }
        val pendingIntent2 = PendingIntent.getBroadcast(
            this, notifId + 2, intent2,
            PendingIntent.FLAG_ONE_SHOT or PendingIntent.FLAG_IMMUTABLE
        )

        // Starts with BigTextStyle so long bodies can expand. setAutoCancel dismisses the
        // notification on a body tap, but tapping an action button does not trigger it.
        val builder = NotificationCompat.Builder(this, channelId)
            .setSmallIcon(R.drawable.ic_notif)
            .setContentTitle(title)
            .setContentText(body)
            .setStyle(NotificationCompat.BigTextStyle().bigText(body))
            .setAutoCancel(true)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setContentIntent(mainPendingIntent)
            .addAction(getActionIcon(type), btn1Label, pendingIntent1)
            .addAction(R.drawable.ic_notif, btn2Label, pendingIntent2)

        // Foto / gambar besar
        if (imageUrl != null) {
            // The image is downloaded synchronously inside the message callback. Any failure, such
            // as a malformed URL or a network error, is caught, and the notification keeps its
            // text style.
            try {
                val bitmap   = java.net.URL(imageUrl).openStream().use { BitmapFactory.decodeStream(it) }
                val iconBmp  = BitmapFactory.decodeResource(resources, R.drawable.logo_dravinor)
                // decodeStream returns null for data it cannot decode, which also leaves
                // BigTextStyle in place.
                if (bitmap != null) {
                    builder.setLargeIcon(bitmap)
                    // BigPictureStyle replaces BigTextStyle, so the expanded view shows the
                    // picture. bigLargeIcon shows the logo in place of the photo as the large icon
                    // when the notification is expanded.
                    builder.setStyle(
                        NotificationCompat.BigPictureStyle()
                            .bigPicture(bitmap)
                            .bigLargeIcon(iconBmp)
                    )
                }
            } catch (e: Exception) {}
        }

        // The same notifId was passed to the dismiss broadcast as notif_id.
        notifManager.notify(notifId, builder.build())
    }

    /**
     * Every branch returns R.drawable.ic_notif, so type does not change the action icon.
     */
    private fun getActionIcon(type: String): Int = when (type) {
        "soal"   -> R.drawable.ic_notif
        "promo"  -> R.drawable.ic_notif
        "update" -> R.drawable.ic_notif
        else     -> R.drawable.ic_notif
    }

    // ── Kelola notifikasi di SharedPreferences ────────────
    companion object {
        fun saveNotifikasi(context: Context, title: String, body: String, url: String) {
            val prefs    = context.getSharedPreferences("notifikasi", Context.MODE_PRIVATE)
            val formatter = java.text.SimpleDateFormat("dd MMM yyyy, HH:mm", java.util.Locale("id"))
            val timestamp = formatter.format(java.util.Date())
            // Two saves in the same millisecond share a key, and the later one replaces the
            // earlier.
            val key      = "notif_${System.currentTimeMillis()}"
            // The value layout is title||body||url||timestamp||unread, with the timestamp
            // formatted as dd MMM yyyy, HH:mm in the Indonesian locale. apply() makes the write
            // visible to later reads at once and writes it to disk asynchronously.
            prefs.edit().putString(key, "$title||$body||$url||$timestamp||unread").apply()
        }

        fun getUnreadCount(context: Context): Int {
            val prefs = context.getSharedPreferences("notifikasi", Context.MODE_PRIVATE)
            // Every value in the file whose string form ends with ||unread is counted, whatever
            // its key.
            return prefs.all.values.count { it.toString().endsWith("||unread") }
        }

        fun markAllAsRead(context: Context) {
            val prefs  = context.getSharedPreferences("notifikasi", Context.MODE_PRIVATE)
            val editor = prefs.edit()
            // All changes go through one editor, so they are applied together by the single
            // apply() below.
            prefs.all.forEach { (key, value) ->
                if (value.toString().endsWith("||unread")) {
                    // Removing the suffix and appending ||read changes only the last field and
                    // keeps the rest of the record.
                    editor.putString(key, value.toString().removeSuffix("||unread") + "||read")
                }
            }
            editor.apply()
        }

        fun markAsRead(context: Context, key: String) {
            val prefs = context.getSharedPreferences("notifikasi", Context.MODE_PRIVATE)
            // A missing key returns without any change; a record already marked read is left as it
            // is.
            val value = prefs.getString(key, null) ?: return
            if (value.endsWith("||unread")) {
                prefs.edit().putString(key, value.removeSuffix("||unread") + "||read").apply()
            }
        }

        fun deleteNotifikasi(context: Context, key: String) {
            val prefs = context.getSharedPreferences("notifikasi", Context.MODE_PRIVATE)
            // Removing an absent key has no effect.
            prefs.edit().remove(key).apply()
        }

        fun clearAllNotifikasi(context: Context) {
            val prefs = context.getSharedPreferences("notifikasi", Context.MODE_PRIVATE)
            // clear() empties the whole notifikasi file, removing read and unread records alike.
            prefs.edit().clear().apply()
        }
    }
}
