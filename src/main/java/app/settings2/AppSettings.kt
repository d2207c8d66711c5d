/*
 * Keeps app preferences in one SharedPreferences file named by prefsName, reading each value fresh
 * on get and saving it with apply on set. Every member gets the context from
 * SingletonHolder.instance, so that must be ready before any setting is touched. Saved devices are
 * stored as Gson JSON and cached in memory after the first read or save, with both paths
 * synchronized on this object. Setting videoEncoder also pushes the new name into StreamSettings.
 */
package app.settings2

import app.discovery.SingletonHolder
import app.models.ConnectedDevice
import app.stream.StreamSettings
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

object AppSettings {
    /**
     * Both this field and getInstance return the object itself, giving Java callers static-style
     * access.
     */
    @JvmField val instance: AppSettings = this
    @JvmStatic fun getInstance(): AppSettings = this
    const val prefsName = "sharedPrefs"

    const val defaultVideoEncoder = "OMX.google.h264.encoder"
    const val defaultProtocol = "udp"
    /**
     * Thirty minutes in seconds: 30 * 60 = 1800.
     */
    const val reviewTimeSeconds = 30 * 60L

    private val savedDevicesKey = "savedDevices"
    private val serverPortKey = "SERVER_PORT_KEY"
    private val bitrateKey = "BITRATE_KEY"
    private val automaticEncoderKey = "AUTOMATIC_ENCODER_KEY"
    /**
     * Public like the other two non-private keys; this object writes it but never reads it.
     */
    val automaticNetworkKey = "AUTOMATIC_NETWORK_KEY"
    val automaticConnectionKey = "AUTOMATIC_CONNECTION_KEY"
    private val videoEncoderKey = "VIDEO_ENCODER"
    private val protocolKey = "PROTOCOL"
    val reviewTimeKey = "REVIEW_TIME_KEY"

    /**
     * Null until the first save or read; after that the devices getter returns this array without
     * touching preferences.
     */
    private var cachedDevices: Array<ConnectedDevice>? = null

    @Synchronized
    fun saveDevices(newDevices: Array<ConnectedDevice>) {
        // Caching the caller's array before the asynchronous apply lets the devices getter see the
        // new list at once; the array is kept by reference, not copied.
        cachedDevices = newDevices
        // The anonymous TypeToken keeps the generic List<ConnectedDevice> type for Gson.
        val type = object : TypeToken<List<ConnectedDevice>>() {}.type
        val gson = Gson()
        val settings = SingletonHolder.instance.context.getSharedPreferences(prefsName, 0)
        val editor = settings.edit()
        val list = newDevices.toList()
        // Gson writes each device's fields, including active, since it is a plain field.
        val string = gson.toJson(list, type)
        editor.putString(savedDevicesKey, string)
        editor.apply()
    }

    val devices: Array<ConnectedDevice>
    @Synchronized get() {
        if (cachedDevices == null) {
            val settings = SingletonHolder.instance.context.getSharedPreferences(prefsName, 0)
            val gson = Gson()
            // A missing key falls back to "[]", which parses to an empty list, so a first run
            // gives an empty array.
            val json = settings.getString(savedDevicesKey, "[]")
            val type = object : TypeToken<List<ConnectedDevice>>() {}.type

            val devicesList: List<ConnectedDevice> = gson.fromJson(json, type)
            cachedDevices = devicesList.toTypedArray()
        }
        return cachedDevices!!
    }

    var videoEncoder: String
    set(newEncoder) {
        val settings = SingletonHolder.instance.context.getSharedPreferences(prefsName, 0)
        val editor = settings.edit()
        editor.putString(videoEncoderKey, newEncoder)
        editor.apply()
        // Beyond persisting, the name is copied straight into the StreamSettings encoder.
        StreamSettings.getInstance().encoder.encoderName = newEncoder

    }

    get() {
        // The non-null default makes the !! hold when the key is absent.
        return SingletonHolder.instance.context.getSharedPreferences(prefsName, 0)
            .getString(videoEncoderKey, defaultVideoEncoder)!!
    }

    var protocol: String
    set(newProtocol) {
        val settings = SingletonHolder.instance.context.getSharedPreferences(prefsName, 0)
        val editor = settings.edit()
        editor.putString(protocolKey, newProtocol)
        editor.apply()
    }

    get() {
        return SingletonHolder.instance.context.getSharedPreferences(prefsName, 0)
            .getString(protocolKey, defaultProtocol)!!
    }

    var isAutomaticEncoder: Boolean
    set(newValue) {
        val settings = SingletonHolder.instance.context.getSharedPreferences(prefsName, 0)
        val editor = settings.edit()
        editor.putBoolean(automaticEncoderKey, newValue)
        editor.apply()
    }

    get() {
        // Defaults to true when never set.
        return SingletonHolder.instance.context.getSharedPreferences(prefsName, 0)
            .getBoolean(automaticEncoderKey, true)
    }

    /**
     * Write-only in this object, like setAutomaticConnection below.
     */
    fun setAutomaticNetwork(newValue: Boolean) {
        val settings = SingletonHolder.instance.context.getSharedPreferences(prefsName, 0)
        val editor = settings.edit()
        editor.putBoolean(automaticNetworkKey, newValue)
        editor.apply()
    }

    var serverPort: Int
    set(newPort) {
        val settings = SingletonHolder.instance.context.getSharedPreferences(prefsName, 0)
        val editor = settings.edit()
        editor.putInt(serverPortKey, newPort)
        editor.apply()
    }

    get() {
        // Falls back to port 8086 when never set.
        return SingletonHolder.instance.context.getSharedPreferences(prefsName, 0)
            .getInt(serverPortKey, 8086)
    }

    fun setAutomaticConnection(newValue: Boolean) {
        val settings = SingletonHolder.instance.context.getSharedPreferences(prefsName, 0)
        val editor = settings.edit()
        editor.putBoolean(automaticConnectionKey, newValue)
        editor.apply()
    }

    var bitrate: Int
    set(newBitrate) {
        val settings = SingletonHolder.instance.context.getSharedPreferences(prefsName, 0)
        val editor = settings.edit()
        editor.putInt(bitrateKey, newBitrate)
        editor.apply()
    }

    get() {
        // Falls back to 0 when never set.
        return SingletonHolder.instance.context.getSharedPreferences(prefsName, 0)
            .getInt(bitrateKey, 0)
    }
}
