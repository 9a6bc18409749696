package app.guardian

/** What a heartbeat reports, in the order collectStatus builds it. */
data class DeviceStatus(
    val vpnActive: Boolean,
    val deviceOwner: Boolean,
    val deviceAdminActive: Boolean,
    val alwaysOn: Boolean,
    val lockdown: Boolean,
    val batteryOptimizationIgnored: Boolean,
    val accessibilityEnabled: Boolean
)
