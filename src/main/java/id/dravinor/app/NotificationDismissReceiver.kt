package id.dravinor.app

import android.app.NotificationManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

class NotificationDismissReceiver : BroadcastReceiver() {

    // Tombol kedua notifikasi: tutup notifikasi yang id-nya dibawa extra notif_id
    override fun onReceive(context: Context, intent: Intent) {
        val notifManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        notifManager.cancel(intent.getIntExtra("notif_id", 0))
    }
}
