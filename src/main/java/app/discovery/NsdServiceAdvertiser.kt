/*
 * Advertises the device over DNS-SD through NsdManager, putting app, network, stream, encoder,
 * state, linking and optional camera details into separate TXT attributes as JSON strings, and can
 * start or stop a local HTTP server alongside it. register builds the attributes, starts the
 * server when it is enabled and not running, then registers and keeps the NsdManager so that
 * unregister and stop can withdraw the same listener. Separately, adding a listener starts the
 * DeviceScanner, removing the last one stops it, and filterDevices pushes filtered devices to
 * every listener. The companion exposes one eagerly built instance.
 */
package app.discovery

import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.media.MediaCodecList
import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import android.os.BatteryManager
import android.os.Build
import android.provider.Settings
import android.util.Base64
import android.util.Log
import app.models.ConnectedDevice
import app.models.ModelEntry
import app.discovery.server.HttpServer
import app.network.DeviceScanner
import app.settings2.AppSettings
import rtsp.display.Size2
import app.stream.MediaUtils
import org.json.JSONObject
import java.io.IOException
import kotlin.random.Random

class NsdServiceAdvertiser(private val context: Context, private val serverEnabled: Boolean) {

    /**
     * Null until register has run once, so before that unregister does nothing.
     */
    private var nsdManager: NsdManager? = null
    var registered = false

    /**
     * One listener object is shared by every register and unregister call, so NsdManager ties the
     * single registration to it.
     */
    private val registrationListener = object : NsdManager.RegistrationListener {

        override fun onServiceRegistered(info: NsdServiceInfo) {
            val registeredServiceName = info.serviceName
        }

        override fun onRegistrationFailed(serviceInfo: NsdServiceInfo, error: Int) {
            Log.d(tag,"Service registration failed")
        }

        override fun onServiceUnregistered(arg0: NsdServiceInfo) {
            Log.d(tag, "Service unregistered")

            // Runs the callback assigned to onUnregistered after the system confirms removal;
            // nothing runs while it is null.
            onUnregistered?.invoke()
        }

        override fun onUnregistrationFailed(serviceInfo: NsdServiceInfo, errorCode: Int) {
            Log.d(tag,"Service unregistration failed")
        }
    }


    val devices = mutableListOf<ModelEntry>()
    private val listeners = mutableListOf<(List<ModelEntry>) -> Unit>()
    private val tag = NsdServiceAdvertiser::class.simpleName

    /**
     * Passes each listener a new list of the devices that the settings' devices list does not
     * contain, compared with ModelEntry equality; the devices list itself is left unchanged.
     */
    fun filterDevices() {
        val allowed = AppSettings.getInstance().devices
        val filtered = devices.filter { p ->
            !allowed.contains(p)
        }
        listeners.forEach { it(filtered) }
    }

    /**
     * Discovery of desktop clients runs while at least one listener is registered.
     */
    private val scanner = DeviceScanner(context, this)

    fun addListener(listener: (List<ModelEntry>) -> Unit) {
        listeners.add(listener)
        // The scanner is started on every add, including when an earlier add already started it.
        scanner.start()
    }

    fun removeListener(listener: (List<ModelEntry>) -> Unit) {
        listeners.remove(listener)
        // The scanner keeps running until the list is empty, and removing a listener that was
        // never added still stops it if the list is then empty.
        if (listeners.isEmpty()) {
            scanner.stop()
        }
    }

    /**
     * Only its cache is read, and only when the server is enabled; register throws a
     * NullPointerException if that cache is null.
     */
    private val webServer : AppConfig
    init {
        webServer = AppConfig(context)
    }

    @JvmField var onUnregistered: (() -> Unit)? = null
    fun stop() {
        registered = false

        // The DNS-SD record is withdrawn first; the HTTP server is shut down only when this
        // instance was built with serverEnabled and the server reports that it is running.
        unregister()
        if(serverEnabled){
            if (HttpServer.Companion.isRunning()) {
                try {
                    // The running flag is cleared before the socket is closed; the !! throws if no
                    // server socket is set, and only IOException is caught.
                    HttpServer.Companion.setRunning(false)
                    HttpServer.Companion.getServerSocket()!!.close()
                    println("Server stopped running !")
                } catch (e: IOException) {
                    e.printStackTrace()
                }

            }
        }
    }


    fun unregister(){
        try {
            // NsdManager throws IllegalArgumentException when this listener is not registered; the
            // catch swallows that and any other runtime failure.
            nsdManager?.unregisterService(registrationListener)
        } catch (_: RuntimeException) {}
    }


    fun register(service: String,
                 appState: ProcessState,
                 requestState: RequestState?,
                 encoder: String,
                 resolutions: List<Size2>,
                 camFps: List<Int>?,
                 ips: Array<String>,
                 port: Int,
                 registeredDevices: Array<ConnectedDevice>) {

        // Create service info
        val serviceInfo = NsdServiceInfo().apply {
            // The instance name comes from the shared holder's label; the port set here is also
            // published in the network attribute.
            serviceName = SingletonHolder.getInstance().label
            serviceType = service
            setPort(port)
        }

        // Falls back from device_name to bluetooth_name to the fixed "phone" when a setting is
        // absent.
        var deviceName = android.provider.Settings.Secure.getString(context.contentResolver, "device_name")
            ?: android.provider.Settings.Secure.getString(context.contentResolver, "bluetooth_name")
            ?: "phone"
        val appVersion: String? = try {
            val pInfo = this.context.packageManager.getPackageInfo(this.context.packageName, 0)
            pInfo.versionName
        } catch (e: PackageManager.NameNotFoundException) {
            e.printStackTrace()
            null
        }
        val isDeveloperMode = Settings.Secure.getInt(context.contentResolver, Settings.Secure.ADB_ENABLED, 0) != 0
        // With a null receiver, registerReceiver returns the last sticky battery broadcast without
        // registering anything; usb is true only when the device is plugged into USB, and the !!
        // throws if no such broadcast exists.
        val usbPowered = (context.registerReceiver(null, IntentFilter(Intent.ACTION_BATTERY_CHANGED))!!
            .getIntExtra(BatteryManager.EXTRA_PLUGGED, -1) == BatteryManager.BATTERY_PLUGGED_USB)

        val movieAppInfo = hashMapOf<String, Any?>()
        movieAppInfo["app_ver"] = appVersion
        movieAppInfo["os_name"] = "android"
        movieAppInfo["os_version"] = Build.VERSION.RELEASE
        movieAppInfo["model"] = Build.MODEL
        movieAppInfo["manufacturer"] = Build.MANUFACTURER
        movieAppInfo["name_b64"] = ""
        movieAppInfo["adb"] = isDeveloperMode
        movieAppInfo["usb"] = usbPowered
        var jsonObject = JSONObject(movieAppInfo)
        // The device name gets only the room left under maxPayloadLength after the rest of the
        // info JSON, and name_b64 keeps its placeholder unless that room exceeds minTrimLength.
        val remaining = maxPayloadLength - jsonObject.toString().length
        if (remaining > minTrimLength) {
            // Converts the spare characters into a name length at a 3/7 ratio before Base64
            // encoding; for example, a 200-character JSON leaves 48, and 48 / 7 * 3 = 20.57
            // truncates to 20.
            val trimmedLength = ((remaining / 7.0) * 3.0).toInt()
            val trimmed = MediaUtils.instance.truncate(deviceName, trimmedLength)
            val devBytes = trimmed.toByteArray(Charsets.UTF_8)
            // NO_WRAP keeps the encoded name free of line breaks inside the JSON string.
            movieAppInfo["name_b64"] = Base64.encodeToString(devBytes, Base64.NO_WRAP)
            jsonObject = JSONObject(movieAppInfo)
        }
        Log.d(tag, jsonObject.toString())
        var record = jsonObject.toString()
        // Each section goes into its own TXT attribute; record only gathers all of them into one
        // brace-wrapped string for the final log line.
        serviceInfo.setAttribute("info", record)

        record = "{ \"info\": $record"

        // Server Public Results
        val txtRecords = hashMapOf<String, Any>()
        txtRecords["ips"] = ips
        txtRecords["port"] = port
        val dataObject = JSONObject(txtRecords)
        Log.d(tag, dataObject.toString())
        val network = dataObject.toString()
        serviceInfo.setAttribute("network", network)

        record += ", \"network\": $network"

        val largestSize = MediaUtils.instance.largestSize(resolutions)
        // Fallback max_res is the pixel count of the largest listed resolution, or 0 when no size
        // is found.
        var maxRes = (largestSize?.getWidth() ?:0) * (largestSize?.height ?: 0);

        // Prefer the encoder's maximum video size when the encoder is found
        val codecInfo = MediaUtils.instance.findCodec(MediaCodecList(MediaCodecList.REGULAR_CODECS), encoder)
        if (codecInfo != null) {
            // With a matching codec the value is reset to 640*480, then replaced using the first
            // supported type that has video capabilities: its largest width times the largest
            // height allowed at that width, so 1920 and 1080 give 2073600.
            maxRes = 640 * 480
            for (type in codecInfo.supportedTypes) {
                val videoCaps = codecInfo.getCapabilitiesForType(type).videoCapabilities
                if (videoCaps != null) {
                    val maxWidth = videoCaps.supportedWidths.upper
                    val maxHeight = videoCaps.getSupportedHeightsFor(maxWidth).upper
                    maxRes = maxWidth * maxHeight
                    break
                }
            }
        }

        // Every offered resolution is listed in its given order as a w/h object.
        val resList: MutableList<HashMap<String,Int>> = arrayListOf()
        resolutions.forEach { size ->
            val entry = HashMap<String, Int>()
            entry["w"] = size.getWidth()
            entry["h"] = size.getHeight()
            resList.add(entry)
        }

        val streamData = HashMap<String?, Any?>()
        streamData["res"] = resList
        streamData["max_res"] = maxRes
        streamData["protocol"] = AppSettings.getInstance().protocol
        streamData["encoder"] = encoder
        val streamObject = JSONObject(streamData)
        Log.d(tag, streamObject.toString())
        val streamRecord = streamObject.toString()
        serviceInfo.setAttribute("stream", streamRecord)

        record += ", \"stream\": $streamRecord"

        val connectedUUIDs = registeredDevices.map { it.uuid }.toTypedArray()
        val connectedData = HashMap<String?, Any?>()
        connectedData["uuids"] = connectedUUIDs
        val connectedObject = JSONObject(connectedData)
        Log.d(tag, connectedObject.toString())
        val connectedRecord = connectedObject.toString()
        serviceInfo.setAttribute("users", connectedRecord)

        record += ", \"users\": $connectedRecord"

        val mcl = MediaCodecList(MediaCodecList.REGULAR_CODECS)
        val encoderCaps = MediaUtils.instance.findCodec(mcl, encoder)
        // The same encoder is looked up again here for the 720p quality and frame-rate range;
        // without a codec the quality falls back to SD, as it does when no quality is found.
        val qualities = (if(encoderCaps != null) MediaUtils.instance.findVideoQuality(encoderCaps,1280,720) else null) ?: VideoQuality.SD
        val fps = if(encoderCaps != null) MediaUtils.instance.findFpsRange(encoderCaps, 1280, 720) else null

        // fps range at 720p
        val fpsData = HashMap<String?, Any?>()
        // Both bounds are null when no codec or fps range was found.
        fpsData["max"] = fps?.upper
        fpsData["min"] = fps?.lower
        val resolution = arrayOf(hashMapOf<String, Any>(
            "720p" to fpsData
        ))
        val resValue = MediaUtils.instance.toFpsList(resolution)

        val encoderData = HashMap<String?, Any?>()
        encoderData["HD"] = qualities.value
        encoderData["fps"] = resValue
        val encoderObject = JSONObject(encoderData)
        Log.d(tag, encoderObject.toString())
        val encoderRecord = encoderObject.toString()
        serviceInfo.setAttribute("encoder", encoderRecord)

        record += ", \"encoder\": $encoderRecord"


        val movieStateInfo = hashMapOf<String, Any>()
        movieStateInfo["appState"] = appState.label
        // A fresh random non-negative session ID below Long.MAX_VALUE is drawn on every register
        // call.
        movieStateInfo["sessionID"] = Random.nextLong(Long.MAX_VALUE)
        val stateObject = JSONObject(movieStateInfo)
        Log.d(tag, stateObject.toString())
        val stateRecord = stateObject.toString()
        serviceInfo.setAttribute("state", stateRecord)

        record += ", \"state\": $stateRecord"

        val devices = hashMapOf<String, Any?>()
        // The linking attribute is an object with no keys unless userPseudoId was set before this
        // call.
        if(userPseudoId != null) devices["user_pseudo_id"] = userPseudoId
        val deviceObject = JSONObject(devices)
        Log.d(tag, deviceObject.toString())
        val deviceRecord = deviceObject.toString()
        serviceInfo.setAttribute("linking", deviceRecord)

        record += ", \"linking\": $deviceRecord"


        // The camera attribute is left out entirely when camFps is null.
        if (camFps != null) {
            val infoData = HashMap<String?, Any?>()
            infoData["fps"] = camFps
            val cameraObj = JSONObject(infoData)
            Log.d(tag, cameraObj.toString())
            val cameraInfo = cameraObj.toString()
            serviceInfo.setAttribute("camera", cameraInfo)
            record += ", \"camera\": $cameraInfo"
        }

        record += " }"
        Log.d(tag, record)

        if(serverEnabled){
            val cache = webServer.cache!!
            // The server is started only when its running flag is clear; the flag is raised before
            // start, and a start failure is only printed.
            if (!HttpServer.Companion.isRunning()) {
                HttpServer.Companion.setCacheStore(cache)
                try {
                    HttpServer.Companion.setRunning(true)
                    HttpServer.Companion.configure("localhost", 9005, "/web/public_html")
                    HttpServer().start()
                    println("Server Started !");
                } catch (e: Exception) {
                    e.printStackTrace();
                }
            }
        }

        // Register service
        val manager = context.getSystemService(Context.NSD_SERVICE) as NsdManager
        Log.d(tag,"Register service")


        try {
            // Registration is asynchronous and reports through registrationListener; a synchronous
            // RuntimeException, such as reusing the listener while a registration is active, is
            // ignored, and the manager is stored either way.
            manager.registerService(
                serviceInfo, NsdManager.PROTOCOL_DNS_SD,
                registrationListener
            )
        } catch (e: RuntimeException) {
        }

        nsdManager = manager
    }


    companion object {


        /**
         * maxPayloadLength is the character budget for the info attribute, and minTrimLength is
         * the least spare room that is spent on the device name; register uses both when trimming
         * the name.
         */
        var maxPayloadLength = 248
        private var minTrimLength = 7

        private val SERVICE_TYPE = "_XSplitConnect._tcp"

        /**
         * Get Service Type info
         *
         * @return  the service type
         */
        fun getServiceType(): String {
            return SERVICE_TYPE
        }

        fun getDefaultInstance(): NsdServiceAdvertiser {
            return instance
        }

        @JvmStatic
        fun getInstance(): NsdServiceAdvertiser = instance

        /**
         * Built eagerly with the holder's context and serverEnabled set to true; getInstance and
         * getDefaultInstance both return this same object.
         */
        @JvmField val instance = NsdServiceAdvertiser(SingletonHolder.getInstance().context, true)

    }

    /**
     * Read on each register call, so a change reaches the advertised record only when register
     * runs again.
     */
    @JvmField var userPseudoId: String? = null

}
