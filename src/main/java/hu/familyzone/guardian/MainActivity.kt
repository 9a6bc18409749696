package hu.familyzone.guardian

import android.app.Activity
import android.content.Intent
import android.content.SharedPreferences
import android.os.Bundle
import android.widget.TextView

import app.guardian.GuardianApi
import app.guardian.GuardianTask

import org.json.JSONObject

/** Enrolment with a pairing token, and the parent PIN that opens the controls of an enrolled device. */
class MainActivity : Activity() {
    // The preferences, and the backend API that reads its base URL and token from them
    lateinit var prefs: GuardianApi
    lateinit var api: GuardianApi
    lateinit var status: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        prefs = GuardianApi(this, 4)
        api = GuardianApi(prefs)
        title = GuardianApi().target as String
        status = view(R.id.status)
        val enrolled = prefs.isEnrolled()
        setEnrollEnabled(!enrolled)
        status.setText(if (enrolled) R.string.enrolled else R.string.not_enrolled)
        intent.getStringExtra(EXTRA_BLOCK_MESSAGE)?.let { status.text = it }
        if (enrolled) startService(Intent(this, GuardianMonitorService::class.java))
        view(R.id.enroll).setOnClickListener { enroll(input(R.id.pairing_token), input(R.id.device_name)) }
        view(R.id.unlock).setOnClickListener { Thread(GuardianTask(input(R.id.pin), this, 2)).start() }
    }

    fun setEnrollEnabled(enabled: Boolean) {
        for (id in intArrayOf(R.id.pairing_token, R.id.device_name, R.id.enroll)) view(id).isEnabled = enabled
    }

    private fun view(id: Int): TextView = findViewById(id)!!

    private fun input(id: Int) = view(id).text.toString()

    private fun enroll(pairingToken: String, deviceName: String) {
        Thread {
            val result = try {
                api.enrollDevice(pairingToken, deviceName)
            } catch (e: Exception) {
                JSONObject().put("http_status", 0).put("error", getString(R.string.backend_unreachable))
            }
            val enrolled = !result.has("http_status")
            if (enrolled) {
                (prefs.target as SharedPreferences).edit().putString("device_token", result.getString("device_token"))
                    .putLong("guardian_device_id", result.getLong("guardian_device_id")).commit()
                startService(Intent(this, GuardianMonitorService::class.java))
            }
            runOnUiThread {
                setEnrollEnabled(!enrolled)
                if (enrolled) status.setText(R.string.enrolled) else status.text = result.optString("error", result.toString())
            }
        }.start()
    }

    companion object {
        const val EXTRA_BLOCK_MESSAGE = "block_message"
    }
}
