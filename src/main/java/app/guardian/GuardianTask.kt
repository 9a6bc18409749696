package app.guardian

import android.app.admin.DevicePolicyManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.os.Build

import hu.familyzone.guardian.FamilyZoneAccessibilityService
import hu.familyzone.guardian.FamilyZoneDeviceAdminReceiver
import hu.familyzone.guardian.MainActivity

import org.json.JSONObject

import security.verifyPin

/**
 * The meaning and types of first and second depend on kind: 0 starts an activity, 1 posts an
 * event, and anything else verifies a PIN.
 */
class GuardianTask(@JvmField val first: Any, @JvmField val second: Any, @JvmField val kind: Int) : Runnable {

    override fun run() {
        when (this.kind) {
            0 -> {
                val service = this.first as FamilyZoneAccessibilityService
                val intent = this.second as Intent
                service.startActivity(intent)
            }
            1 -> {
                val context = this.first as Context
                val eventType = this.second as String
                try {
                    val appContext = context.applicationContext
                    // Kind 4 makes a preferences-backed API. Wrapping it again at postEvent gives
                    // the nesting that sendRequest casts through.
                    val guardianApi = GuardianApi(appContext, 4)
                    // Unenrolled devices send nothing, since the request would carry no token.
                    if (guardianApi.isEnrolled()) {
                        val dpm = context.getSystemService(Context.DEVICE_POLICY_SERVICE) as DevicePolicyManager
                        val componentName = ComponentName(context, FamilyZoneDeviceAdminReceiver::class.java)
                        val payload = JSONObject().put("device_admin_active", try { dpm.isAdminActive(componentName) } catch (e: Exception) { false })
                            .put("device_owner", try { dpm.isDeviceOwnerApp(context.packageName) } catch (e: Exception) { false })
                            .put("android_version", Build.VERSION.RELEASE.orEmpty())
                            .put("device_model", "${Build.MANUFACTURER} ${Build.MODEL}")
                        GuardianApi(guardianApi).postEvent(eventType, payload)
                    }
                } catch (_: Exception) {
                }
            }
            else -> {
                val pin = this.first as String
                val activity = this.second as MainActivity
                // the locally stored PIN hash is checked first, the server only when it does not match
                var offlineValid = false
                try {
                    val hash = (activity.prefs.target as SharedPreferences).getString("offline_pin_hash", "") ?: ""
                    val salt = (activity.prefs.target as SharedPreferences).getString("offline_pin_salt", "") ?: ""
                    // Defaults to 200000 iterations when none are stored. With the empty default
                    // hash and salt, the local check is expected to fail and fall through to the
                    // server.
                    offlineValid = verifyPin(pin, hash, salt, (activity.prefs.target as SharedPreferences).getInt("pin_iterations", 200000))
                } catch (e: Exception) {
                }
                if (offlineValid) {
                    // The result is posted to the UI thread because this runs on a background
                    // thread.
                    activity.runOnUiThread(PinVerifySuccessTask(activity, 1))
                } else {
                    try {
                        val api = activity.api
                        // This network call blocks, so this branch must not run on the main
                        // thread.
                        val result = api.sendRequest(
                            "/api/guardian/verify-pin",
                            "POST",
                            JSONObject().put("pin", pin).put("action", "guardian_open"),
                            true
                        )
                        activity.runOnUiThread(
                            PinVerifyResultTask(
                                result,
                                activity,
                                1
                            )
                        )
                    } catch (e: Exception) {
                        // A network or other exception reports result code 2, which is distinct
                        // from the local-success code 1.
                        activity.runOnUiThread(
                            PinVerifySuccessTask(
                                activity,
                                2
                            )
                        )
                    }
                }
            }
        }
    }
}
