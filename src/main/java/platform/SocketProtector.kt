/*
 * Adapts the core's Protector callback to VpnService.protect and returns its boolean.
 */
package platform

import android.net.VpnService
import xraycore.Protector

/**
 * The core's protector: its own sockets bypass the tunnel through the service's protect.
 */
class SocketProtector(private val service: VpnService) : Protector {
    /**
     * The core passes fd as a Long; it is narrowed with toInt.
     */
    override fun protect(fd: Long): Boolean = service.protect(fd.toInt())
}
