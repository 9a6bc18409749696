package app.guardian

import android.app.admin.DevicePolicyManager
import android.content.ComponentName
import android.content.Context
import android.content.ContextWrapper
import android.content.SharedPreferences
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Build
import android.os.PowerManager
import android.provider.Settings
import android.util.Base64

import hu.familyzone.guardian.FamilyZoneAccessibilityService
import hu.familyzone.guardian.FamilyZoneDeviceAdminReceiver
import hu.familyzone.guardian.GuardianMonitorService

import java.io.BufferedReader
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.InputStreamReader
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL

import org.json.JSONArray
import org.json.JSONObject

/**
 * Each instance wraps exactly one target, and every method casts it to the type it expects, so
 * calling a method on the wrong kind of instance throws ClassCastException.
 */
class GuardianApi {
    // Depending on the constructor: the preferences, the queue file, a label, or a wrapped
    // GuardianApi / Context that the calling methods cast back
    @JvmField
    val target: Any

    constructor(target: Any) {
        this.target = target
    }

    // kind 4 opens the shared preferences, any other kind the notification queue file
    constructor(context: Context, kind: Int) {
        // Only kind 4 gives a preferences-backed instance; every other kind value, including 0,
        // yields the queue file.
        target = when (kind) {
            4 -> context.getSharedPreferences("familyzone_guardian", Context.MODE_PRIVATE)
            else -> File(context.filesDir, "guardian_notification_queue.jsonl")
        }
    }

    constructor() {
        target = "Parent Monitor"
    }

    fun isEnrolled(): Boolean {
        val prefs = target as SharedPreferences
        // Enrollment needs both a non-blank token and a positive device id; a default of 0 or an
        // empty token counts as not enrolled.
        return prefs.getString("device_token", "").orEmpty().isNotBlank() && prefs.getLong("guardian_device_id", 0L) > 0L
    }

    /**
     * Must be called on an instance wrapping a preferences-backed GuardianApi, because the policy
     * ack and the base URL are read through that inner target.
     */
    fun sendHeartbeat(status: DeviceStatus): JSONObject = sendRequest("/api/guardian/heartbeat", "POST", JSONObject().put("vpn_state", if (status.vpnActive) "up" else "down").put("device_owner", status.deviceOwner).put("device_admin_active", status.deviceAdminActive).put("always_on", status.alwaysOn).put("lockdown", status.lockdown).put("battery_optimization_ignored", status.batteryOptimizationIgnored).put("accessibility_enabled", status.accessibilityEnabled).put("app_version", "0.9.12").put("android_version", Build.VERSION.RELEASE.orEmpty()).put("device_model", "${Build.MANUFACTURER} ${Build.MODEL}").put("last_policy_ack_version", (target as GuardianApi).getLastPolicyAck()), authenticated = true)

    /**
     * Sent unauthenticated because no device token exists before enrollment. A blank name falls
     * back to the device model, then to "Android".
     */
    fun enrollDevice(pairingToken: String, deviceName: String): JSONObject = sendRequest("/api/guardian/enroll", "POST", JSONObject().put("pairing_token", pairingToken.trim()).put("device_name", deviceName.trim().ifBlank { Build.MODEL ?: "Android" }).put("platform", "android").put("app_version", "0.9.12").put("android_version", Build.VERSION.RELEASE.orEmpty()).put("device_model", "${Build.MANUFACTURER} ${Build.MODEL}").put("last_policy_ack_version", (target as GuardianApi).getLastPolicyAck()), authenticated = false)

    fun postEvent(eventType: String, payload: JSONObject): JSONObject = sendRequest("/api/guardian/events", "POST", JSONObject().put("event_type", eventType).put("payload", payload), authenticated = true)

    fun uploadApps(apps: JSONArray): JSONObject = sendRequest("/api/guardian/apps", "POST", JSONObject().put("apps", apps).put("app_count", apps.length()).put("app_version", "0.9.12").put("android_version", Build.VERSION.RELEASE.orEmpty()).put("device_model", "${Build.MANUFACTURER} ${Build.MODEL}"), authenticated = true)

    /**
     * Every failure, whether network, non-2xx status or unparsable JSON, collapses to null, so
     * callers cannot tell the causes apart.
     */
    fun fetchMetaJson(): JSONObject? {
        return try {
            val conn = (URL("${(target as GuardianApi).getBaseUrl()}/static/downloads/parent-monitor-meta.json").openConnection() as HttpURLConnection).apply {
                requestMethod = "GET"
                connectTimeout = 10_000
                readTimeout = 15_000
                setRequestProperty("Accept", "application/json")
                setRequestProperty("Cache-Control", "no-cache")
            }
            try {
                val code = conn.responseCode
                if (code !in 200..299) null else JSONObject(BufferedReader(InputStreamReader(conn.inputStream)).use { it.readText() })
            } finally {
                conn.disconnect()
            }
        } catch (e: Exception) {
            null
        }
    }

    fun collectStatus(): DeviceStatus {
        // The target must be a Context subclass such as a service or the application. A plain
        // Context that is not a ContextWrapper fails the cast.
        val context: Context = target as ContextWrapper
        val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // Any network carrying a VPN transport counts, including a VPN owned by another app.
        val vpnActive = try {
            cm.allNetworks.any { network ->
                cm.getNetworkCapabilities(network)?.hasTransport(NetworkCapabilities.TRANSPORT_VPN) == true
            }
        } catch (e: Exception) {
            false
        }
        val dpm = context.getSystemService(Context.DEVICE_POLICY_SERVICE) as DevicePolicyManager
        val admin = ComponentName(context, FamilyZoneDeviceAdminReceiver::class.java)
        val deviceOwner = try { dpm.isDeviceOwnerApp(context.packageName) } catch (e: Exception) { false }
        val adminActive = try { dpm.isAdminActive(admin) } catch (e: Exception) { false }
        // True only when this package is the always-on VPN. A null package or a SecurityException
        // gives false.
        val alwaysOn = try { dpm.getAlwaysOnVpnPackage(admin) == context.packageName } catch (e: Exception) { false }
        val pm = context.getSystemService(Context.POWER_SERVICE) as PowerManager
        val batteryIgnored = try { pm.isIgnoringBatteryOptimizations(context.packageName) } catch (e: Exception) { false }
        val accEnabled = try {
            val expected = "${context.packageName}/${FamilyZoneAccessibilityService::class.java.name}"
            val enabled = Settings.Secure.getString(context.contentResolver, Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES).orEmpty()
            // The setting is a colon-separated list of "package/class" entries. A null setting
            // becomes an empty string and matches nothing.
            enabled.split(':').any { it.equals(expected, ignoreCase = true) }
        } catch (e: Exception) {
            false
        }
        // Lockdown is always reported as false here.
        return DeviceStatus(vpnActive, deviceOwner, adminActive, alwaysOn, false, batteryIgnored, accEnabled)
    }

    fun buildAppInventory(): JSONArray {
        val pm = (target as GuardianMonitorService).packageManager
        // From TIRAMISU on, the flag-object overload is used, and older releases take the int
        // flags.
        val apps = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) pm.getInstalledApplications(PackageFlags.applicationInfoFlags()) else pm.getInstalledApplications(0)
        // Sorting is by lowercased label, so the upload order is stable and case-insensitive. The
        // label is looked up again for each entry.
        val sorted = apps.sortedBy { appLabel(pm, it).lowercase() }
        val arr = JSONArray()
        sorted.forEach { app ->
            val packageName = app.packageName ?: return@forEach
            val packageInfo = try {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) pm.getPackageInfo(packageName, PackageFlags.packageInfoFlags()) else pm.getPackageInfo(packageName, 0)
            } catch (e: Exception) {
                null
            }
            @Suppress("DEPRECATION")
            val versionCode = when {
                // An app whose package info cannot be read is still listed, with version code 0
                // and an empty version name.
                packageInfo == null -> 0L
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.P -> packageInfo.longVersionCode
                else -> packageInfo.versionCode.toLong()
            }
            val versionName = packageInfo?.versionName.orEmpty()
            val iconBase64 = try {
                val drawable = pm.getApplicationIcon(app)
                val bitmap = drawableToBitmap(drawable)
                val stream = ByteArrayOutputStream()
                // PNG is lossless, so the quality argument of 90 has no effect. Icons are 40x40 to
                // keep each Base64 string small.
                bitmap.compress(Bitmap.CompressFormat.PNG, 90, stream)
                Base64.encodeToString(stream.toByteArray(), Base64.NO_WRAP)
            } catch (e: Exception) {
                ""
            }
            arr.put(
                JSONObject()
                    .put("package_name", packageName)
                    .put("app_name", appLabel(pm, app))
                    .put("version_name", versionName)
                    .put("version_code", versionCode)
                    .put("is_system_app", (app.flags and ApplicationInfo.FLAG_SYSTEM) != 0)
                    .put("is_enabled", app.enabled)
                    .put("installer", try {
                        // The install-source API exists from R on. Earlier releases use the
                        // deprecated call, and any failure yields "".
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) pm.getInstallSourceInfo(packageName).installingPackageName.orEmpty()
                        else @Suppress("DEPRECATION") pm.getInstallerPackageName(packageName).orEmpty()
                    } catch (e: Exception) {
                        ""
                    })
                    .put("icon_png_base64", iconBase64)
            )
        }
        return arr
    }

    /**
     * Once the file is over 2 MiB (2,097,152 bytes), only the newest 300 lines are kept. This runs
     * without fileLock, unlike the other queue methods.
     */
    fun truncateQueueFile() {
        val queueFile = target as File
        val maxBytes = 2 * 1024 * 1024
        if (queueFile.length() <= maxBytes) return
        val lines = queueFile.readLines(Charsets.UTF_8)
        val kept = lines.takeLast(300)
        queueFile.writeText(kept.joinToString(separator = "\n", postfix = "\n"), Charsets.UTF_8)
    }

    /**
     * Counts lines rather than valid events, so malformed lines are included.
     */
    fun countQueued(): Int = synchronized(fileLock) {
        val queueFile = target as File
        if (!queueFile.exists()) 0 else queueFile.useLines { it.count() }
    }

    fun readQueue(): JSONArray = synchronized(fileLock) {
        val queueFile = target as File
        val out = JSONArray()
        if (!queueFile.exists()) return@synchronized out
        queueFile.useLines { lines ->
            // at most 50 queued events per batch
            lines.take(50).forEach { line ->
                try {
                    out.put(JSONObject(line))
                } catch (e: Exception) {
                }
            }
        }
        out
    }

    /**
     * Drops lines from the head of the file. Callers pass the number of lines read, so skipped
     * malformed lines are removed along with the sent ones.
     */
    fun trimQueue(count: Int) {
        synchronized(fileLock) {
            val queueFile = target as File
            if (count <= 0 || !queueFile.exists()) return@synchronized
            val lines = queueFile.readLines(Charsets.UTF_8)
            val remaining = lines.drop(count)
            queueFile.writeText(
                if (remaining.isEmpty()) "" else remaining.joinToString(separator = "\n", postfix = "\n"),
                Charsets.UTF_8
            )
        }
    }

    fun sendRequest(path: String, method: String, body: JSONObject?, authenticated: Boolean): JSONObject {
        val api = target as GuardianApi
        // The target must be a preferences-backed GuardianApi; the base URL and the token both
        // come from its preferences.
        val conn = (URL("${api.getBaseUrl()}$path").openConnection() as HttpURLConnection).apply {
            requestMethod = method
            connectTimeout = 15_000
            readTimeout = 20_000
            setRequestProperty("Accept", "application/json")
            if (authenticated) {
                val prefs = api.target as SharedPreferences
                // A blank token sends no Authorization header, so the request goes out
                // unauthenticated rather than failing locally.
                if (prefs.getString("device_token", "").orEmpty().isNotBlank()) {
                    setRequestProperty("Authorization", "Bearer ${prefs.getString("device_token", "").orEmpty()}")
                }
            }
            if (body != null) {
                doOutput = true
                setRequestProperty("Content-Type", "application/json; charset=utf-8")
                OutputStreamWriter(outputStream, Charsets.UTF_8).use { it.write(body.toString()) }
            }
        }
        val code = conn.responseCode
        // Error responses are read from errorStream, which may be null; in that case the body
        // becomes "{}".
        val input = if (code in 200..299) conn.inputStream else conn.errorStream
        val text = try {
            if (input != null) BufferedReader(InputStreamReader(input)).use { it.readText() } else "{}"
        } finally {
            conn.disconnect()
        }
        val json = try {
            JSONObject(text)
        } catch (e: Exception) {
            // A non-JSON body is still returned, wrapped under "raw", so callers always get an
            // object.
            JSONObject().put("raw", text)
        }
        // Callers detect failure by the presence of http_status. No exception is thrown for HTTP
        // errors.
        if (code !in 200..299) {
            json.put("http_status", code)
        }
        return json
    }

    fun getBaseUrl(): String = (target as SharedPreferences).getString("base_url", "https://app.parent-monitor.example") ?: "https://app.parent-monitor.example"

    fun setLastPolicyAck(version: Int) {
        (target as SharedPreferences).edit().putInt("last_policy_ack_version", version).apply()
    }

    fun getLastPolicyAck(): Int = (target as SharedPreferences).getInt("last_policy_ack_version", 0)

    companion object {
        // A single process-wide lock guards every queue file access that takes it.
        @JvmField
        val fileLock = Any()

        @JvmStatic
        fun appLabel(pm: PackageManager, app: ApplicationInfo): String = try {
            pm.getApplicationLabel(app).toString()
        } catch (e: Exception) {
            app.packageName ?: ""
        }

        @JvmStatic
        fun drawableToBitmap(drawable: Drawable): Bitmap {
            // A BitmapDrawable is scaled directly. Other drawables are rendered onto a 40x40
            // canvas at full bounds.
            if (drawable is BitmapDrawable && drawable.bitmap != null) {
                return Bitmap.createScaledBitmap(drawable.bitmap, 40, 40, true)
            }
            val bitmap = Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888)
            val canvas = Canvas(bitmap)
            drawable.setBounds(0, 0, canvas.width, canvas.height)
            drawable.draw(canvas)
            return bitmap
        }
    }

    fun setTunnelState(value: String) {
        (target as SharedPreferences).edit().putString("guardian_tunnel_state", value).apply()
    }

    fun setLastBootServiceError(error: String?) {
        (target as SharedPreferences).edit().putString("last_boot_service_error", error).apply()
    }

    fun setScreenTimeBlockedPackages(packages: Set<String>?) {
        (target as SharedPreferences).edit().putStringSet("screen_time_blocked_app_packages", packages).apply()
    }

    fun setScreenTimeBlockMessage(message: String?) {
        (target as SharedPreferences).edit().putString("screen_time_block_message", message).apply()
    }
}
