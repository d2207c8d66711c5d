/*
 * Each NsdManager callback is reposted to the main-thread handler, so the queue, the resolving
 * flag and the device list are touched on one thread whatever thread NsdManager calls on. Found
 * services go into pending, and resolveNext resolves them one by one, each result starting the
 * next; lost services are removed by uuid. start() and stop() bracket one discovery session:
 * nsdManager doubles as the running flag, and stop() empties the queue and the device list.
 */
package app.network

import android.content.Context
import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.util.Log
import app.discovery.NsdServiceAdvertiser
import app.models.ModelEntry

/**
 * Finds the desktop clients on the local network: NSD discovery of
 * [NsdServiceAdvertiser.getServiceType] services. A client advertises its id as the service name
 * and may give a readable name in a "name" TXT attribute. Each resolved service becomes a
 * [ModelEntry] in [NsdServiceAdvertiser.devices] (uuid = service name, name = the "name" attribute
 * or the service name, hostAddresses and port from the service), then
 * [NsdServiceAdvertiser.filterDevices] tells the listeners. The list is only touched on the
 * main thread.
 */
class DeviceScanner(private val context: Context, private val advertiser: NsdServiceAdvertiser) {

    private val tag = DeviceScanner::class.simpleName
    private val handler = Handler(Looper.getMainLooper())
    private var nsdManager: NsdManager? = null
    private var discoveryListener: NsdManager.DiscoveryListener? = null

    // Before API 34 NsdManager resolves one service at a time, so found services wait here.
    private val pending = ArrayDeque<NsdServiceInfo>()
    /**
     * True while a resolve is outstanding; it is set and cleared on the main thread.
     */
    private var resolving = false

    fun start() {
        // A non-null nsdManager means discovery is running, so a second start() is ignored.
        if (nsdManager != null) {
            return
        }
        val manager = context.getSystemService(Context.NSD_SERVICE) as NsdManager
        val listener = object : NsdManager.DiscoveryListener {
            override fun onDiscoveryStarted(serviceType: String) {
                Log.d(tag, "Discovery started")
            }

            override fun onDiscoveryStopped(serviceType: String) {
                Log.d(tag, "Discovery stopped")
            }

            override fun onStartDiscoveryFailed(serviceType: String, errorCode: Int) {
                Log.d(tag, "Discovery failed: $errorCode")
            }

            override fun onStopDiscoveryFailed(serviceType: String, errorCode: Int) {
                Log.d(tag, "Stopping discovery failed: $errorCode")
            }

            override fun onServiceFound(serviceInfo: NsdServiceInfo) {
                handler.post {
                    pending.addLast(serviceInfo)
                    resolveNext()
                }
            }

            override fun onServiceLost(serviceInfo: NsdServiceInfo) {
                handler.post {
                    // Listeners are told only when an entry was actually removed.
                    if (advertiser.devices.removeAll { it.uuid == serviceInfo.serviceName }) {
                        advertiser.filterDevices()
                    }
                }
            }
        }
        try {
            manager.discoverServices(NsdServiceAdvertiser.getServiceType(), NsdManager.PROTOCOL_DNS_SD, listener)
            // Stored only after discoverServices returns, so a start that throws leaves the
            // scanner stopped and start() can be called again.
            nsdManager = manager
            discoveryListener = listener
        } catch (e: RuntimeException) {
            Log.d(tag, "Discovery not started: $e")
        }
    }

    fun stop() {
        val manager = nsdManager ?: return
        // Cleared first, so resolveNext starts no more resolves and a result still in flight is
        // not added.
        nsdManager = null
        try {
            manager.stopServiceDiscovery(discoveryListener)
        } catch (_: RuntimeException) {
        }
        discoveryListener = null
        // Posted, so it runs after any callbacks already queued on the main thread.
        handler.post {
            pending.clear()
            advertiser.devices.clear()
        }
    }

    private fun resolveNext() {
        val manager = nsdManager
        // One resolve at a time: the result handlers clear resolving and call back here for the
        // next queued service.
        if (resolving || manager == null) {
            return
        }
        val info = pending.removeFirstOrNull() ?: return
        resolving = true
        manager.resolveService(info, object : NsdManager.ResolveListener {
            override fun onResolveFailed(serviceInfo: NsdServiceInfo, errorCode: Int) {
                // A failed service is dropped, not requeued; it returns to the queue only if NSD
                // reports it found again.
                Log.d(tag, "Resolving ${serviceInfo.serviceName} failed: $errorCode")
                handler.post {
                    resolving = false
                    resolveNext()
                }
            }

            override fun onServiceResolved(serviceInfo: NsdServiceInfo) {
                handler.post {
                    resolving = false
                    if (nsdManager != null) {
                        add(serviceInfo)
                    }
                    resolveNext()
                }
            }
        })
    }

    private fun add(info: NsdServiceInfo) {
        val uuid = info.serviceName
        // TXT attribute values are bytes, decoded here as UTF-8; a missing attribute falls back to
        // the service name.
        val name = info.attributes["name"]?.toString(Charsets.UTF_8) ?: uuid
        val entry = ModelEntry(name, uuid)
        // From API 34 all the service's addresses are kept; before that, only the single resolved
        // host is kept, or none when it is null.
        entry.hostAddresses = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            info.hostAddresses.mapNotNull { it.hostAddress }
        } else {
            listOfNotNull(info.host?.hostAddress)
        }
        entry.port = info.port
        // Removing by uuid first makes a service that is resolved again replace its entry instead
        // of adding a second one.
        advertiser.devices.removeAll { it.uuid == uuid }
        advertiser.devices.add(entry)
        advertiser.filterDevices()
    }
}
