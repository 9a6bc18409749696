package hu.familyzone.guardian

import android.app.Application
import android.content.SharedPreferences
import android.os.Looper
import android.widget.TextView

import app.guardian.GuardianApi

import org.junit.After
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

import stubs.GuardianBackendStub

/** Waits for the app's background threads, running what they post to the main thread. */
fun await(what: () -> Boolean) {
    val end = System.currentTimeMillis() + 15_000
    while (true) {
        shadowOf(Looper.getMainLooper()).idle()
        if (what()) return
        check(System.currentTimeMillis() < end) { "timed out" }
        Thread.sleep(10)
    }
}

/** Starts the monitor service as Android would, which begins a sync. */
fun startMonitorService() {
    Robolectric.buildService(GuardianMonitorService::class.java).create().startCommand(0, 1)
}

fun openMainActivity(): MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

/** Types into the screen and taps, as a person would, then waits for the answer on the status line. */
fun MainActivity.tap(button: Int, vararg typed: Pair<Int, String>) {
    for ((field, text) in typed) findViewById<TextView>(field)!!.text = text
    status.text = ""
    findViewById<TextView>(button)!!.performClick()
    await { status.text.isNotEmpty() }
}

fun MainActivity.enrol(pairingToken: String, deviceName: String) = apply { tap(R.id.enroll, R.id.pairing_token to pairingToken, R.id.device_name to deviceName) }

fun MainActivity.unlock(pin: String) = tap(R.id.unlock, R.id.pin to pin)

@RunWith(RobolectricTestRunner::class)
abstract class GuardianTestBase {
    val backend = GuardianBackendStub("4321", "PAIR-1")
    val app: Application = RuntimeEnvironment.getApplication()
    val prefs get() = GuardianApi(app, 4).target as SharedPreferences

    @Before
    fun pointAtBackend() {
        prefs.edit().putString("base_url", backend.baseUrl).commit()
    }

    @After
    fun stopBackend() = backend.close()
}
