package hu.familyzone.guardian

import android.app.Service
import android.content.Intent
import android.content.SharedPreferences
import android.os.Handler
import android.os.IBinder
import android.os.Looper

import app.guardian.GuardianApi

import org.json.JSONObject

/** Syncs an enrolled device on each start command and every 15 minutes: heartbeat and policy, apps, queued notifications. */
class GuardianMonitorService : Service() {
    private val handler = Handler(Looper.getMainLooper())
    private val tick = object : Runnable {
        override fun run() {
            Thread { sync() }.start()
            handler.postDelayed(this, 15 * 60 * 1000L)
        }
    }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        handler.removeCallbacks(tick)
        tick.run()
        return START_STICKY
    }

    override fun onDestroy() {
        handler.removeCallbacks(tick)
        super.onDestroy()
    }

    // A failed call leaves the rest for the next sync
    private fun sync() {
        val prefs = GuardianApi(this, 4)
        if (!prefs.isEnrolled()) return
        val api = GuardianApi(prefs)
        try {
            api.sendHeartbeat(GuardianApi(this).collectStatus()).optJSONObject("policy")?.let { applyPolicy(prefs, it) }
            api.uploadApps(GuardianApi(this).buildAppInventory())
            val queue = GuardianApi(this, 0)
            queue.truncateQueueFile()
            val lines = minOf(queue.countQueued(), 50)
            if (lines > 0 && !api.postEvent("notifications", JSONObject().put("items", queue.readQueue())).has("http_status")) {
                queue.trimQueue(lines)
            }
        } catch (e: Exception) {
        }
    }

    private fun applyPolicy(prefs: GuardianApi, policy: JSONObject) {
        val blocked = policy.optJSONArray("blocked_packages")
        prefs.setScreenTimeBlockedPackages((0 until (blocked?.length() ?: 0)).map { blocked!!.getString(it) }.toSet())
        prefs.setScreenTimeBlockMessage(policy.optString("block_message"))
        (prefs.target as SharedPreferences).edit().putString("offline_pin_hash", policy.optString("offline_pin_hash"))
            .putString("offline_pin_salt", policy.optString("offline_pin_salt"))
            .putInt("pin_iterations", policy.optInt("pin_iterations", 200000)).apply()
        prefs.setLastPolicyAck(policy.optInt("version"))
    }
}
