package hu.familyzone.guardian

import android.app.admin.DeviceAdminReceiver
import android.app.admin.DevicePolicyManager
import android.content.ComponentName
import android.content.Intent
import android.os.Build
import android.view.accessibility.AccessibilityEvent

import app.guardian.GuardianApi

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

class BlockAndAdminTest : GuardianTestBase() {

    @Test
    fun blockedAppOpensBlockScreenWithPolicyMessage() {
        GuardianApi(app, 4).setScreenTimeBlockedPackages(setOf("com.example.game"))
        GuardianApi(app, 4).setScreenTimeBlockMessage("Time is up")
        val service = Robolectric.setupService(FamilyZoneAccessibilityService::class.java)
        fun windowOf(pkg: String) = service.onAccessibilityEvent(
            AccessibilityEvent(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED).apply { packageName = pkg })

        windowOf("com.example.notes")
        await { true }
        assertNull(shadowOf(app).nextStartedActivity)

        windowOf("com.example.game")
        await { true }
        val intent = shadowOf(app).nextStartedActivity
        assertEquals(MainActivity::class.java.name, intent.component!!.className)
        assertTrue(intent.flags and Intent.FLAG_ACTIVITY_NEW_TASK != 0)
        val screen = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
        assertEquals("Time is up", screen.status.text.toString())
    }

    @Test
    fun enablingDeviceAdminPostsEventWithAdminState() {
        openMainActivity().enrol("PAIR-1", "Tablet")
        val admin = ComponentName(app, FamilyZoneDeviceAdminReceiver::class.java)
        shadowOf(app.getSystemService(DevicePolicyManager::class.java)).setActiveAdmin(admin)
        FamilyZoneDeviceAdminReceiver().onReceive(app, Intent(DeviceAdminReceiver.ACTION_DEVICE_ADMIN_ENABLED))
        await { backend.events.isNotEmpty() }
        val event = backend.events.single()
        assertEquals("device_admin_enabled", event.getString("event_type"))
        assertTrue(event.getJSONObject("payload").getBoolean("device_admin_active"))
        assertEquals("${Build.MANUFACTURER} ${Build.MODEL}", event.getJSONObject("payload").getString("device_model"))
    }
}
