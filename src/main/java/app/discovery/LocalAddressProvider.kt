/*
 * Collects the IPv4 addresses of every network interface as strings, skipping wildcard and
 * loopback ones, and puts an address from an interface whose name contains rndis or usb at the
 * head of the list; it also provides a Wi-Fi multicast lock that is created lazily.
 */
package app.discovery

import android.content.Context
import android.net.wifi.WifiManager
import android.util.Log
import java.net.Inet4Address
import java.net.NetworkInterface
import java.net.SocketException

class LocalAddressProvider(val context: Context) {
    fun getLocalAddresses(): List<String> {
        val addresses = mutableListOf<String>()
        val interfaces = NetworkInterface.getNetworkInterfaces()
        var topAddress: String? = null

        while (interfaces.hasMoreElements()) {
            val networkInterface = interfaces.nextElement()

            val inetAddresses = networkInterface.inetAddresses
            while (inetAddresses.hasMoreElements()) {
                val inetAddress = inetAddresses.nextElement()
                // An address is kept only if it is neither the wildcard nor loopback and can be
                // mapped back to an interface; a SocketException from that lookup drops it.
                val shouldAdd = (
                    !inetAddress.isAnyLocalAddress &&
                        !inetAddress.isLoopbackAddress &&
                        try {
                            NetworkInterface.getByInetAddress(inetAddress) != null
                        } catch (e: SocketException) {
                            false
                        }
                    )
                if (shouldAdd) {
                    if (inetAddress is Inet4Address) {
                        Log.e("tethering_ips", "tethering ips: ${inetAddress.hostAddress}")
                        if (networkInterface.getName().contains("rndis") || networkInterface.getName().contains("usb")) {
                            // Only one such address survives: a later rndis or usb address
                            // overwrites an earlier one, and the overwritten one is never added to
                            // the list.
                            topAddress = inetAddress.hostAddress
                        } else {
                            addresses.add(inetAddress.hostAddress)
                        }
                    }
                }
            }
        }
        // Tethering (rndis/usb) address goes first
        if (topAddress != null) {
            addresses.add(0, topAddress)
        }
        return addresses
    }

    /**
     * Not synchronized; the lock is built on first access to value and is not acquired here.
     */
    val multicastLock = lazy(LazyThreadSafetyMode.NONE) {
        val wifi = context.getSystemService(Context.WIFI_SERVICE) as WifiManager
        wifi.createMulticastLock("xsplit_connect_mdns")
    }
}
