// Stand-in for the TUN device, which Robolectric can't make: VpnService.Builder's address, route and
// DNS calls are taken as given, a bypassing app must be installed, establish gives a descriptor of a scratch file, and a descriptor can be
// detached to its number and adopted back, so that the VPN service's own code runs unchanged.
// Registered in robolectric.properties for the start command and the tests.
package shadows

import android.net.VpnService
import android.os.ParcelFileDescriptor
import java.io.File
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowParcelFileDescriptor

@Implements(VpnService.Builder::class)
class ShadowTunBuilder {
    @RealObject
    lateinit var builder: VpnService.Builder

    /**
     * Unchecked here; the real Builder throws IllegalArgumentException on a bad address or prefix.
     */
    @Implementation
    fun addAddress(address: String, prefixLength: Int): VpnService.Builder = builder

    @Implementation
    fun addRoute(address: String, prefixLength: Int): VpnService.Builder = builder

    @Implementation
    fun addDnsServer(address: String): VpnService.Builder = builder

    /** An unknown package throws NameNotFoundException, as on a device. */
    @Implementation
    fun addDisallowedApplication(packageName: String): VpnService.Builder {
        RuntimeEnvironment.getApplication().packageManager.getApplicationInfo(packageName, 0)
        return builder
    }

    /**
     * Never null here; the real establish gives null when the app isn't prepared.
     */
    @Implementation
    fun establish(): ParcelFileDescriptor {
        val device = File.createTempFile("tun", null).apply { deleteOnExit() }
        return ParcelFileDescriptor.open(device, ParcelFileDescriptor.MODE_READ_WRITE).also { last = it }
    }

    companion object {
        /** The last descriptor handed out, so that a test can see whether it was closed. */
        var last: ParcelFileDescriptor? = null
    }
}

@Implements(ParcelFileDescriptor::class)
class ShadowTunDescriptor : ShadowParcelFileDescriptor() {
    @RealObject
    lateinit var descriptor: ParcelFileDescriptor

    @Implementation
    fun detachFd(): Int {
        val fd = getFd()
        detached[fd] = descriptor
        return fd
    }

    companion object {
        private val detached = HashMap<Int, ParcelFileDescriptor>()

        /**
         * Only numbers detached here work; the real adoptFd takes any fd.
         */
        @Implementation
        @JvmStatic
        fun adoptFd(fd: Int): ParcelFileDescriptor = detached.remove(fd)!!
    }
}
