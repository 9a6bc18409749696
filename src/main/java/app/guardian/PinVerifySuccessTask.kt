package app.guardian

import hu.familyzone.guardian.MainActivity
import hu.familyzone.guardian.R

/** Code 1: the PIN was accepted and the controls open; code 2: the backend could not be reached. */
class PinVerifySuccessTask(@JvmField val activity: MainActivity, @JvmField val code: Int) : Runnable {

    override fun run() {
        if (code == 1) activity.setEnrollEnabled(true)
        activity.status.setText(if (code == 1) R.string.pin_accepted else R.string.backend_unreachable)
    }
}
