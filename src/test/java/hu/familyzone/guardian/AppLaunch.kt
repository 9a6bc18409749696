package hu.familyzone.guardian

import android.content.SharedPreferences

import app.guardian.GuardianApi

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

import stubs.GuardianBackendStub

/** Starts the app as Android would, against the backend stand-in: `mvn -B test -Dtest=AppLaunch` (see README). */
@RunWith(RobolectricTestRunner::class)
class AppLaunch {

    @Test
    fun launch() {
        val issued = System.getProperty("backend.pairingToken", "PAIR-1")
        val parentPin = System.getProperty("backend.parentPin", "4321")
        GuardianBackendStub(parentPin, issued).use { backend ->
            val app = RuntimeEnvironment.getApplication()
            val prefs = GuardianApi(app, 4).target as SharedPreferences
            prefs.edit().putString("base_url", backend.baseUrl).commit()
            val activity = openMainActivity()
            fun show(step: String) {
                val apps = backend.apps.flatMap { upload -> upload.getJSONArray("apps").let { list -> (0 until list.length()).map { list.getJSONObject(it).getString("package_name") } } }
                println("== $step\n   screen: ${activity.title} | ${activity.status.text}\n   backend received: enrolments ${backend.enrolled}, heartbeats ${backend.heartbeats}, events ${backend.events}, apps $apps")
            }

            show("open")
            activity.enrol(System.getProperty("pairingToken", issued), System.getProperty("deviceName", ""))
            show("enroll")
            startMonitorService()
            await { !GuardianApi(app, 4).isEnrolled() || backend.apps.isNotEmpty() }
            show("monitor service started")
            activity.unlock(System.getProperty("pin", parentPin))
            show("unlock")
        }
    }
}
