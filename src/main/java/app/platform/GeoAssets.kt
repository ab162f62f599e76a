/*
 * Copies geoip.dat and geosite.dat from the app's bundled assets into filesDir/geo and returns
 * that directory's absolute path. A failure on one file is logged and the loop moves on, so the
 * path is returned even when a file is missing or partial.
 */
package app.platform

import android.content.Context
import android.util.Log
import java.io.File
import java.io.FileOutputStream

object GeoAssets {
    val GEO_FILES = listOf("geoip.dat", "geosite.dat")

    fun extractGeoAssets(context: Context): String {
        val dir = File(context.filesDir, "geo")
        if (!dir.exists()) dir.mkdirs()
        for (name in GEO_FILES) {
            val target = File(dir, name)
            // Files of at least 512 KB are treated as already extracted
            if (target.exists() && target.length() >= 512 * 1024) continue
            try {
                context.assets.open(name).use { input ->
                    FileOutputStream(target).use { output ->
                        input.copyTo(output)
                    }
                }
                Log.i("VeltraGeo", "Из поставки развёрнут $name (${target.length() / 1024} КБ)")
            } catch (e: Exception) {
                Log.w("VeltraGeo", "Не удалось развернуть $name: ${e.message}")
            }
        }
        return dir.absolutePath
    }
}
