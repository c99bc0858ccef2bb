// Stand-in (see README): a Robolectric shadow of VpnService.Builder whose establish() hands back a real descriptor and records the session.
package vpnstub

import android.app.Application
import android.content.pm.PackageManager
import android.net.VpnService
import android.os.ParcelFileDescriptor
import java.io.File
import java.io.FileDescriptor
import java.io.RandomAccessFile
import java.lang.ref.Reference
import java.net.Inet4Address
import java.net.InetAddress
import java.net.UnknownHostException
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import sun.misc.Unsafe

/**
 * Plain Robolectric returns null from `establish()`. This shadow keeps what the builder was given and,
 * when the VPN consent is there (`VpnService.prepare(app) == null`), returns a descriptor whose
 * `detachFd()` gives a real open fd (an unlinked temp file standing in for the tun device).
 * Registered for every Robolectric run through `robolectric.properties`.
 */
@Implements(VpnService.Builder::class)
class ShadowVpnBuilder {

    /** One established interface, as the builder had it at `establish()`. */
    data class Session(
        val session: String?,
        val addresses: List<String>,
        val routes: List<String>,
        val dnsServers: List<String>,
        val mtu: Int,
        val disallowedApps: List<String>,
    )

    @field:RealObject
    private lateinit var realBuilder: VpnService.Builder

    private var session: String? = null
    private val addresses = mutableListOf<String>()
    private val routes = mutableListOf<String>()
    private val dnsServers = mutableListOf<String>()
    private var mtu = 0
    private val disallowedApps = mutableListOf<String>()

    @Implementation
    protected fun setSession(session: String?): VpnService.Builder {
        this.session = session
        return realBuilder
    }

    @Implementation
    protected fun setMtu(mtu: Int): VpnService.Builder {
        require(mtu > 0) { "Bad mtu" }
        this.mtu = mtu
        return realBuilder
    }

    @Implementation
    protected fun addAddress(address: InetAddress, prefixLength: Int): VpnService.Builder {
        checkPrefix(address, prefixLength)
        require(!address.isAnyLocalAddress) { "Bad address" }
        addresses += "${address.hostAddress}/$prefixLength"
        return realBuilder
    }

    @Implementation
    protected fun addRoute(address: InetAddress, prefixLength: Int): VpnService.Builder {
        checkPrefix(address, prefixLength)
        // As on a device: the bits past the prefix must be zero.
        val bytes = address.address
        for (bit in prefixLength until bytes.size * 8) {
            require(bytes[bit / 8].toInt() and (0x80 ushr (bit % 8)) == 0) { "Bad address" }
        }
        routes += "${address.hostAddress}/$prefixLength"
        return realBuilder
    }

    @Implementation
    protected fun addDnsServer(address: InetAddress): VpnService.Builder {
        require(!address.isLoopbackAddress && !address.isAnyLocalAddress) { "Bad address" }
        dnsServers += address.hostAddress
        return realBuilder
    }

    @Implementation
    protected fun addDnsServer(address: String): VpnService.Builder = addDnsServer(numeric(address))

    @Implementation
    @Throws(PackageManager.NameNotFoundException::class)
    protected fun addDisallowedApplication(packageName: String): VpnService.Builder {
        // NameNotFoundException for a package that is not installed, as the real method throws.
        RuntimeEnvironment.getApplication().packageManager.getApplicationInfo(packageName, 0)
        disallowedApps += packageName
        return realBuilder
    }

    @Implementation
    protected fun establish(): ParcelFileDescriptor? {
        val app = RuntimeEnvironment.getApplication()
        if (VpnService.prepare(app) != null) return null // no VPN consent
        // The descriptor is a plain temp file rather than a tun device, unlike a device, where
        // reads return outgoing IP packets and writes inject packets; here reads give back only
        // what was written, or end of file.
        val file = File.createTempFile("vpnstub-tun", null)
        val raf = try {
            RandomAccessFile(file, "rw")
        } finally {
            file.delete() // the open descriptor keeps the inode
        }
        val tun = TunDescriptor(raf)
        lastSession = Session(session, addresses.toList(), routes.toList(), dnsServers.toList(), mtu,
            disallowedApps.toList())
        lastApp = app
        return tun
    }

    /**
     * The tun interface that establish() hands out. Robolectric's own ParcelFileDescriptor gives -1 from
     * detachFd() and its close() needs java.io opened to reflection, so this one keeps its file itself and
     * reads the raw number; detachFd() gives it up as on a device: from then on the caller owns it. The
     * JDK's cleaner for the file is dropped up front, so a collected Java object never closes a number that
     * belongs to someone else by then.
     */
    class TunDescriptor internal constructor(raf: RandomAccessFile) :
        ParcelFileDescriptor(null as ParcelFileDescriptor?) {
        private val descriptor: FileDescriptor = raf.fd
        internal val fd: Int = UNSAFE.getInt(descriptor, FD_OFFSET)
        private var detached = false

        init {
            (UNSAFE.getObject(descriptor, CLEANUP_OFFSET) as? Reference<*>)?.clear() // unregisters, never runs
            UNSAFE.putObject(descriptor, CLEANUP_OFFSET, null)
            check(fd >= 0) { "vpnstub: no descriptor" }
        }

        @Synchronized
        override fun detachFd(): Int {
            check(!detached) { "Already detached" }
            detached = true
            UNSAFE.putInt(descriptor, FD_OFFSET, -1) // Java no longer refers to the number
            return fd
        }

        private companion object {
            val UNSAFE: Unsafe = Unsafe::class.java.getDeclaredField("theUnsafe")
                .apply { isAccessible = true }.get(null) as Unsafe
            val FD_OFFSET = UNSAFE.objectFieldOffset(FileDescriptor::class.java.getDeclaredField("fd"))
            val CLEANUP_OFFSET = UNSAFE.objectFieldOffset(FileDescriptor::class.java.getDeclaredField("cleanup"))
        }
    }

    companion object {
        @Volatile private var lastSession: Session? = null
        @Volatile private var lastApp: Application? = null

        /**
         * The last session established in this test (under the current application), or null: a session
         * from an earlier test is dropped by comparing applications.
         */
        @JvmStatic
        val last: Session?
            get() = lastSession?.takeIf { lastApp === RuntimeEnvironment.getApplication() }

        private fun checkPrefix(address: InetAddress, prefixLength: Int) {
            val max = if (address is Inet4Address) 32 else 128
            require(prefixLength in 0..max) { "Bad prefixLength" }
        }

        /** A numeric address literal, as the String overloads take; never a DNS lookup. */
        private fun numeric(address: String): InetAddress {
            require(address.isNotEmpty() && address.all { it in "0123456789abcdefABCDEF.:" }) {
                "Not a numeric address: $address"
            }
            return try {
                InetAddress.getByName(address)
            } catch (e: UnknownHostException) {
                throw IllegalArgumentException("Not a numeric address: $address", e)
            }
        }
    }
}
