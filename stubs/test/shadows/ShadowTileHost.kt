// Stand-in for the part of the Android system that hosts quick-settings tiles, which Robolectric lacks:
// StatusBarManager.requestAddTileService answers as the system would (added the first time, already
// added after) and binds the added tile's service, which then hears onTileAdded. Registered in
// robolectric.properties for the start command and the tests.
package shadows

import android.app.StatusBarManager
import android.content.ComponentName
import android.graphics.drawable.Icon
import android.service.quicksettings.TileService
import java.util.concurrent.Executor
import java.util.function.Consumer
import org.robolectric.Robolectric
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowStatusBarManager

@Implements(StatusBarManager::class)
class ShadowTileHost : ShadowStatusBarManager() {

    @Implementation
    fun requestAddTileService(
        component: ComponentName,
        label: CharSequence,
        icon: Icon,
        executor: Executor,
        callback: Consumer<Int>
    ) {
        // Always added on the first request here; on a device the user is asked and may decline,
        // giving TILE_ADD_REQUEST_RESULT_TILE_NOT_ADDED.
        val answer = add(component)
        executor.execute { callback.accept(answer) }
    }

    companion object {
        /** The tiles that the user has added, each with its bound service. */
        val added = LinkedHashMap<ComponentName, TileService>()

        fun add(component: ComponentName): Int {
            if (component in added) return StatusBarManager.TILE_ADD_REQUEST_RESULT_TILE_ALREADY_ADDED
            @Suppress("UNCHECKED_CAST")
            val type = Class.forName(component.className) as Class<out TileService>
            added[component] = Robolectric.buildService(type).create().get().apply { onTileAdded() }
            return StatusBarManager.TILE_ADD_REQUEST_RESULT_TILE_ADDED
        }

        fun remove(component: ComponentName) {
            added.remove(component)?.onTileRemoved()
        }

        /** A new device: no tile added. */
        fun reset() {
            added.clear()
        }
    }
}
