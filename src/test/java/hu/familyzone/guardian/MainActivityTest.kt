package hu.familyzone.guardian

import android.os.Build
import android.widget.TextView

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class MainActivityTest : GuardianTestBase() {

    private fun MainActivity.enrollEnabled() = findViewById<TextView>(R.id.enroll)!!.isEnabled

    @Test
    fun opensTitledAndShowsThatTheDeviceIsNotEnrolled() {
        val activity = openMainActivity()
        assertEquals("Parent Monitor", activity.title)
        assertEquals("Device not enrolled", activity.status.text.toString())
        assertTrue(activity.enrollEnabled())
    }

    @Test
    fun enrolsWithPairingTokenAndBlankNameFallsBackToModel() {
        val activity = openMainActivity().enrol("PAIR-1", "  ")
        assertEquals("Device enrolled", activity.status.text.toString())
        assertFalse(activity.enrollEnabled())
        assertEquals(1L, prefs.getLong("guardian_device_id", 0))
        assertTrue(prefs.getString("device_token", "")!!.isNotBlank())
        assertEquals(Build.MODEL, backend.enrolled.single().getString("device_name"))
        assertEquals(GuardianMonitorService::class.java.name, shadowOf(app).nextStartedService.component!!.className)
    }

    @Test
    fun wrongPairingTokenShowsBackendRefusalAndStaysUnenrolled() {
        val activity = openMainActivity().enrol("PAIR-9", "Tablet")
        assertEquals("Invalid or used pairing token", activity.status.text.toString())
        assertTrue(activity.enrollEnabled())
        assertFalse(prefs.contains("device_token"))
    }

    @Test
    fun backendVerifiesParentPinBeforeControlsOpen() {
        openMainActivity().enrol("PAIR-1", "Tablet")
        val activity = openMainActivity()
        assertEquals("Device enrolled", activity.status.text.toString())
        assertFalse(activity.enrollEnabled())
        activity.unlock("1111")
        assertEquals("Wrong PIN", activity.status.text.toString())
        assertFalse(activity.enrollEnabled())
        activity.unlock("4321")
        assertEquals("PIN accepted", activity.status.text.toString())
        assertTrue(activity.enrollEnabled())
    }

    @Test
    fun storedOfflineHashAcceptsPinWithoutBackendAndUnreachableBackendIsShown() {
        val activity = openMainActivity().enrol("PAIR-1", "Tablet")
        startMonitorService()
        await { prefs.contains("last_policy_ack_version") }
        backend.close()
        activity.unlock("4321")
        assertEquals("PIN accepted", activity.status.text.toString())
        activity.unlock("1111")
        assertEquals("Backend unreachable", activity.status.text.toString())
    }
}
