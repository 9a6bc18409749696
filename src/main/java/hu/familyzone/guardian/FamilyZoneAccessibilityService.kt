package hu.familyzone.guardian

import android.accessibilityservice.AccessibilityService
import android.content.Intent
import android.content.SharedPreferences
import android.os.Handler
import android.os.Looper
import android.view.accessibility.AccessibilityEvent

import app.guardian.GuardianApi
import app.guardian.GuardianTask

/** Opens the block screen when a window of a package that the policy blocks comes up. */
class FamilyZoneAccessibilityService : AccessibilityService() {

    override fun onAccessibilityEvent(event: AccessibilityEvent) {
        if (event.eventType != AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED) return
        val prefs = GuardianApi(this, 4).target as SharedPreferences
        val blocked = prefs.getStringSet("screen_time_blocked_app_packages", null).orEmpty()
        if (event.packageName?.toString() !in blocked) return
        val intent = Intent(this, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            .putExtra(MainActivity.EXTRA_BLOCK_MESSAGE, prefs.getString("screen_time_block_message", ""))
        Handler(Looper.getMainLooper()).post(GuardianTask(this, intent, 0))
    }

    override fun onInterrupt() {
    }
}
