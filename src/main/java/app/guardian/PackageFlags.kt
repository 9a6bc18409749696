package app.guardian

import android.content.pm.PackageManager

/** The flag objects of the TIRAMISU-on overloads, matching the int flags 0 of older releases. */
object PackageFlags {
    fun applicationInfoFlags(): PackageManager.ApplicationInfoFlags = PackageManager.ApplicationInfoFlags.of(0)

    fun packageInfoFlags(): PackageManager.PackageInfoFlags = PackageManager.PackageInfoFlags.of(0)
}
