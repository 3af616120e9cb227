// Stand-in for the VPN device: Robolectric shadows of VpnService.Builder and of the descriptor it
// returns (registered in src/test/resources/robolectric.properties). Android's builder hands its
// addresses to the system and gets a tun descriptor back; here establish() opens a temp file as the
// device and keeps what it was given for a test to read. Like Android, it returns null while the
// app holds no VPN consent (VpnService.prepare() still asks for it).
package ru.dalmera.wgate.stub

import android.net.VpnService
import android.os.ParcelFileDescriptor
import android.util.CloseGuard
import java.io.File
import java.io.FileDescriptor
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowParcelFileDescriptor

@Implements(VpnService.Builder::class)
class ShadowVpnBuilder {
    /** What one establish() was given. */
    class Device(val addresses: List<String>, val routes: List<String>, val dnsServers: List<String>, val file: File)

    @RealObject private lateinit var real: VpnService.Builder
    private val addresses = mutableListOf<String>()
    private val routes = mutableListOf<String>()
    private val dnsServers = mutableListOf<String>()

    /**
     * None of the three add calls checks its argument here, and each value is recorded as given,
     * unlike Android's builder, which throws IllegalArgumentException for an invalid address,
     * prefix length, route or DNS server.
     */
    @Implementation
    fun addAddress(address: String, prefixLength: Int): VpnService.Builder = real.also { addresses += "$address/$prefixLength" }

    @Implementation
    fun addRoute(address: String, prefixLength: Int): VpnService.Builder = real.also { routes += "$address/$prefixLength" }

    @Implementation
    fun addDnsServer(address: String): VpnService.Builder = real.also { dnsServers += address }

    @Implementation
    fun establish(): ParcelFileDescriptor? {
        if (VpnService.prepare(RuntimeEnvironment.getApplication()) != null) return null
        val file = File.createTempFile("tun", ".dev").apply { deleteOnExit() }
        last = Device(addresses.toList(), routes.toList(), dnsServers.toList(), file)
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_WRITE)
    }

    companion object {
        /** The device of the latest establish(), or null. */
        @JvmStatic @Volatile var last: Device? = null
    }
}

/**
 * detachFd() as on Android: the raw descriptor is handed to the caller (tun2socks, libawg), which
 * closes it; Java no longer closes it. Robolectric's own shadow lacks it.
 */
@Implements(ParcelFileDescriptor::class)
class ShadowTunDescriptor : ShadowParcelFileDescriptor() {
    @RealObject private lateinit var realPfd: ParcelFileDescriptor

    @Implementation
    fun detachFd(): Int {
        val fdo = fileDescriptor
        val field = FileDescriptor::class.java.getDeclaredField("fd").apply { isAccessible = true }
        val fd = field.getInt(fdo)
        FileDescriptor::class.java.getDeclaredMethod("unregisterCleanup").apply { isAccessible = true }.invoke(fdo)
        field.setInt(fdo, -1)
        // as Android does on detach: the descriptor no longer counts as an open resource
        (ParcelFileDescriptor::class.java.getDeclaredField("mGuard").apply { isAccessible = true }.get(realPfd) as CloseGuard).close()
        return fd
    }
}
