package hu.familyzone.guardian

import android.app.admin.DeviceAdminReceiver
import android.app.admin.DevicePolicyManager
import android.content.ComponentName
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.drawable.BitmapDrawable
import android.provider.Settings
import android.util.Base64

import app.guardian.GuardianApi

import java.io.File

import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class GuardianMonitorServiceTest : GuardianTestBase() {

    @Test
    fun syncReportsStatusAppliesAndAcknowledgesPolicyAndUploadsApps() {
        openMainActivity().enrol("PAIR-1", "Tablet")
        val admin = ComponentName(app, FamilyZoneDeviceAdminReceiver::class.java)
        shadowOf(app.getSystemService(DevicePolicyManager::class.java)).setActiveAdmin(admin)
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES,
            "com.other/.Reader:${app.packageName}/${FamilyZoneAccessibilityService::class.java.name}")
        val pm = shadowOf(app.packageManager)
        pm.installPackage(PackageInfo().apply {
            packageName = "com.example.game"
            versionName = "2.1"
            longVersionCode = 21
            applicationInfo = ApplicationInfo().apply { packageName = "com.example.game"; nonLocalizedLabel = "Game" }
        })
        pm.setInstallSourceInfo("com.example.game", "com.android.vending", "com.android.vending")
        pm.setApplicationIcon("com.example.game", BitmapDrawable(app.resources, Bitmap.createBitmap(96, 96, Bitmap.Config.ARGB_8888)))
        backend.policyVersion = 7
        backend.blockedPackages = listOf("com.example.game")
        backend.blockMessage = "Time is up"

        startMonitorService()
        await { backend.apps.isNotEmpty() }
        val status = backend.heartbeats.single()
        assertTrue(status.getBoolean("device_admin_active"))
        assertTrue(status.getBoolean("accessibility_enabled"))
        assertFalse(status.getBoolean("device_owner"))
        assertEquals("down", status.getString("vpn_state"))
        assertEquals(0, status.getInt("last_policy_ack_version"))
        assertEquals(setOf("com.example.game"), prefs.getStringSet("screen_time_blocked_app_packages", null))
        assertEquals("Time is up", prefs.getString("screen_time_block_message", null))
        assertEquals(10_000, prefs.getInt("pin_iterations", 0))
        assertTrue(prefs.getString("offline_pin_hash", "")!!.isNotBlank())

        val apps = backend.apps.single().getJSONArray("apps")
        val game = (0 until apps.length()).map { apps.getJSONObject(it) }.single { it.getString("package_name") == "com.example.game" }
        assertEquals("Game", game.getString("app_name"))
        assertEquals("2.1", game.getString("version_name"))
        assertEquals(21L, game.getLong("version_code"))
        assertFalse(game.getBoolean("is_system_app"))
        assertEquals("com.android.vending", game.getString("installer"))
        val icon = Base64.decode(game.getString("icon_png_base64"), Base64.DEFAULT)
        val options = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeByteArray(icon, 0, icon.size, options)
        assertEquals("PNG 40x40", "${String(icon, 1, 3)} ${options.outWidth}x${options.outHeight}")

        startMonitorService()
        await { backend.heartbeats.size == 2 }
        assertEquals(7, backend.heartbeats[1].getInt("last_policy_ack_version"))
    }

    @Test
    fun queuedNotificationsAreForwardedInBatchesAndAnOversizedQueueIsCut() {
        openMainActivity().enrol("PAIR-1", "Tablet")
        val padding = "x".repeat(6000)
        val lines = (0 until 400).map { if (it == 100) "not json" else JSONObject().put("n", it).put("text", padding).toString() }
        File(app.filesDir, "guardian_notification_queue.jsonl").writeText(lines.joinToString("\n", postfix = "\n"))
        val queue = GuardianApi(app, 0)

        startMonitorService()
        await { queue.countQueued() == 250 }
        val event = backend.events.single()
        assertEquals("notifications", event.getString("event_type"))
        val items = event.getJSONObject("payload").getJSONArray("items")
        assertEquals((101 until 150).toList(), (0 until items.length()).map { items.getJSONObject(it).getInt("n") })
        assertEquals(150, queue.readQueue().getJSONObject(0).getInt("n"))
    }

    @Test
    fun unenrolledDeviceSendsNothing() {
        startMonitorService()
        FamilyZoneDeviceAdminReceiver().onReceive(app, Intent(DeviceAdminReceiver.ACTION_DEVICE_ADMIN_ENABLED))
        Thread.sleep(500)
        await { true }
        assertEquals(listOf<String>(), backend.requests)
    }
}
