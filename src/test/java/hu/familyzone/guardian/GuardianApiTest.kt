package hu.familyzone.guardian

import app.guardian.GuardianApi

import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class GuardianApiTest : GuardianTestBase() {

    @Test
    fun fetchesUpdateMetadataAndNullWhenBackendHasNone() {
        val api = GuardianApi(GuardianApi(app, 4))
        assertNull(api.fetchMetaJson())
        backend.meta = JSONObject().put("version_name", "0.9.13").put("apk_url", "/static/downloads/parent-monitor.apk")
        assertEquals("0.9.13", api.fetchMetaJson()!!.getString("version_name"))
    }

    @Test
    fun remainingSettingsWritersStoreTheirValues() {
        GuardianApi(app, 4).setTunnelState("connected")
        GuardianApi(app, 4).setLastBootServiceError("start refused")
        assertEquals("connected", prefs.getString("guardian_tunnel_state", null))
        assertEquals("start refused", prefs.getString("last_boot_service_error", null))
    }
}
