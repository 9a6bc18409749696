package app.guardian

import hu.familyzone.guardian.MainActivity
import hu.familyzone.guardian.R

import org.json.JSONObject

/** The backend's answer to verify-pin: accepted only without http_status and with "valid": true. */
class PinVerifyResultTask(@JvmField val result: JSONObject, @JvmField val activity: MainActivity, @JvmField val code: Int) : Runnable {

    override fun run() {
        if (!result.has("http_status") && result.optBoolean("valid")) PinVerifySuccessTask(activity, code).run()
        else activity.status.setText(R.string.pin_wrong)
    }
}
