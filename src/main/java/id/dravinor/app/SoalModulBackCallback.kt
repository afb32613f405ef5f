/*
 * Enabled from the start with an empty handler, so it consumes back presses while it stays
 * enabled.
 */
package id.dravinor.app

import androidx.activity.OnBackPressedCallback

class SoalModulBackCallback : OnBackPressedCallback(true) {
    override fun handleOnBackPressed() {}
}
