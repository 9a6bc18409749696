package hu.familyzone.guardian

import android.app.admin.DeviceAdminReceiver
import android.content.Context
import android.content.Intent

import app.guardian.GuardianTask

/** Tells the backend when the device admin is enabled or disabled. */
class FamilyZoneDeviceAdminReceiver : DeviceAdminReceiver() {

    override fun onEnabled(context: Context, intent: Intent) {
        Thread(GuardianTask(context, "device_admin_enabled", 1)).start()
    }

    override fun onDisabled(context: Context, intent: Intent) {
        Thread(GuardianTask(context, "device_admin_disabled", 1)).start()
    }
}
