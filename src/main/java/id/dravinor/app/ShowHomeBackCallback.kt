/*
 * Enabled from the start with an empty handler, so it consumes every back press while it stays
 * enabled.
 */
package id.dravinor.app

import androidx.activity.OnBackPressedCallback

class ShowHomeBackCallback : OnBackPressedCallback(true) {
    override fun handleOnBackPressed() {
        // tetap di Beranda
    }
}
