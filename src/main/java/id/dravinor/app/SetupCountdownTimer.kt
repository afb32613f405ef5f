/*
 * Counts down from diff milliseconds, ticking about once per second, and writes the remaining
 * days, hours, minutes and seconds into the activity's countdown TextViews. Views are looked up on
 * every tick, and a missing view is skipped.
 */
package id.dravinor.app

import android.os.CountDownTimer
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView

class SetupCountdownTimer(
    diff: Long,
    private val activity: MainActivity
) : CountDownTimer(diff, 1000) {

    override fun onTick(millisUntilFinished: Long) {
        val totalDetik = millisUntilFinished / 1000
        // For example, 90061 s splits into 1 day, 1 hour, 1 minute and 1 second.
        val hari = totalDetik / 86400
        val jam  = (totalDetik % 86400) / 3600
        val mnt  = (totalDetik % 3600) / 60
        val dtk  = totalDetik % 60

        activity.runOnUiThread {
            // %02d pads values below 10 to two digits; a count of 100 days or more prints three
            // digits.
            activity.findViewById<TextView>(R.id.tvHari)?.text = String.format("%02d", hari)
            activity.findViewById<TextView>(R.id.tvJam)?.text  = String.format("%02d", jam)
            activity.findViewById<TextView>(R.id.tvMnt)?.text  = String.format("%02d", mnt)
            activity.findViewById<TextView>(R.id.tvDtk)?.text  = String.format("%02d", dtk)

            // Sembunyikan detik kalau hari >= 100
            val sembunyikanDtk = hari >= 100
            activity.findViewById<TextView>(R.id.separatorDtk)?.visibility =
                if (sembunyikanDtk) View.GONE else View.VISIBLE
            activity.findViewById<LinearLayout>(R.id.containerDtk)?.visibility =
                if (sembunyikanDtk) View.GONE else View.VISIBLE
        }
    }

    /**
     * Nothing happens at the end, so the views keep whatever the last tick wrote.
     */
    override fun onFinish() {}
}
