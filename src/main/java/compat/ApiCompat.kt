/*
 * Passes a tile-add request straight to StatusBarManager with a fixed label. The system later
 * answers on executor with one result code.
 */
package compat

import android.app.StatusBarManager
import android.content.ComponentName
import android.graphics.drawable.Icon
import java.util.concurrent.Executor
import java.util.function.Consumer

object ApiCompat {
    /**
     * Asks the system to add the tile; the answer reaches callback on executor. API 33+.
     */
    fun requestAddTileService(
        statusBarManager: StatusBarManager,
        component: ComponentName,
        icon: Icon,
        executor: Executor,
        callback: Consumer<Int>
    ) {
        // The label is always "SKYFOM", whatever the tile itself shows.
        statusBarManager.requestAddTileService(component, "SKYFOM", icon, executor, callback)
    }
}
