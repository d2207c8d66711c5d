/*
 * Hosts the camera preview screen and couples it to a bound RTSP streaming service. onCreate wires
 * views, click and insets listeners, receivers and a wake lock, then startIfPermitted either asks
 * for camera permission or starts and binds the service. onServiceConnected attaches rtspListener,
 * cameraListener and serverCallback to the server, whose messages then drive the live label,
 * orientation locks, screen dimming through BrightnessController and network advertising through
 * startDiscovery. Connection requests arrive on the service thread and are handed to the UI thread
 * through two semaphores that the service thread blocks on. The lifecycle pairs onStart with
 * onStop (wake lock, bitrate polling, power receiver) and onResume with onPause (multicast lock,
 * service start and binding).
 */
package com.dorbevo

import android.Manifest
import android.app.ActivityManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.ServiceConnection
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.graphics.Color
import android.hardware.camera2.CameraAccessException
import android.hardware.camera2.CameraManager
import android.hardware.camera2.CaptureRequest
import android.media.MediaCodecList
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.os.Bundle
import android.os.Handler
import android.os.IBinder
import android.os.PowerManager
import android.text.SpannableString
import android.text.method.LinkMovementMethod
import android.text.style.URLSpan
import android.util.DisplayMetrics
import android.util.Log
import android.view.MotionEvent
import android.view.View
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.SeekBar
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentTransaction
import androidx.recyclerview.widget.RecyclerView

import app.discovery.ProcessState
import app.discovery.LocalAddressProvider
import app.discovery.SingletonHolder
import app.discovery.RequestState
import app.discovery.NsdServiceAdvertiser
import app.discovery.DiscoveryRegistration
import app.discovery.VideoQuality
import app.discovery.Timestamp
import app.discovery.UsbStateCallback
import app.models.ConnectedDevice
import app.settings2.AppSettings
import app.stream.StreamMonitor
import app.stream.StreamSettings
import rtsp.display.Size2
import rtsp.display.RtspServer
import app.camera.CameraController
import app.camera.CameraManager2
import app.camera.Config
import app.camera.CameraApi
import com.valrevex.streaming.gl.SurfaceView
import unnamed.AdjustmentsToggleListener
import app.listeners.BottomInsetsListener
import app.listeners.BrightnessSyncRunnable
import app.listeners.BrightnessClickListener
import app.listeners.BrightnessSeekListener
import com.webcam.CameraClickListener
import app.listeners.NoOpClickListener
import app.listeners.DiscoveryStopper
import app.listeners.TaskResultListener
import app.listeners.DelayTimerListener
import app.listeners.SettingsClickListener
import app.listeners.ConnectionRequestTask
import app.listeners.TopInsetsListener
import app.listeners.WhiteBalanceSyncRunnable
import app.listeners.WhiteBalanceClickListener
import app.listeners.WhiteBalanceSeekListener
import app.listeners.WhiteBalanceSelectListener
import app.ui.adapters.WhiteBalanceAdapter
import app.deeplink.DeepLinkHandler
import app.settings.PermissionRequiredFragment
import app.settings.SettingsFragment
import app.intercom.IntercomUserStore
import app.ui.brightness.ApplyBrightnessTask
import app.ui.brightness.BrightnessController
import app.ui.brightness.NoUnderlineUrlSpan
import app.ui.brightness.RestoreBrightnessTask
import app.listeners.TagReleaser
import app.stream.MediaUtils
import com.ralnezo.appscommon.NetworkReceiver
import com.ralnezo.appscommon.UsbStateManager
import com.ralnezo.webcam.R
import com.dorbevo.layouts.InsetsFrameLayout
import com.dorbevo.layouts.SliderLayoutManager
import com.dorbevo.views.AlphaImageButton

import app.util.AppUtils

import io.intercom.android.sdk.Intercom

import java.util.ArrayList
import java.util.HashMap
import java.util.HashSet
import java.util.concurrent.Semaphore

import kotlin.jvm.internal.Ref

/**
 * Shows the camera preview and drives the RTSP streaming service.
 */
class StreamingActivity : AppCompatActivity() {
    /**
     * Log tag: the simple name of this class.
     */
    @JvmField val tag = StreamingActivity::class.simpleName

    /**
     * Its powerReceiver is registered in onStart and unregistered in onStop; onCreate sets
     * onPowerChanged so that each power change re-runs startDiscovery.
     */
    var usbStateManager: UsbStateManager = UsbStateManager()
    /**
     * Created in onCreate, acquired in onStart and released in onStop only if it is still held.
     */
    lateinit var wakeLock: PowerManager.WakeLock
    lateinit var localAddressProvider: LocalAddressProvider
    lateinit var discoveryManager: NsdServiceAdvertiser
    lateinit var displayHandler: BrightnessController
    lateinit var receiver: NetworkReceiver
    /**
     * Set in onServiceConnected and cleared in onServiceDisconnected; callers go through safe
     * calls or a local copy, because the service can drop at any time.
     */
    @JvmField var rtspServer: RtspServer? = null
    @JvmField var adjustmentsOpen = false
    /**
     * Index of the white-balance mode that the slider list centres on; reset to 0 on every preview
     * start and read by centerWhiteBalanceList.
     */
    @JvmField var whiteBalancePosition = 0

    /**
     * Holds whole seconds since the epoch, written when streaming starts and read when it stops to
     * measure the session length.
     */
    val streamStartTime = Timestamp()
    /**
     * Becomes true only after binding, once isRunning returned a value and the server was started
     * if needed.
     */
    var serviceReady = false
    /**
     * Created lazily by findCachedView on its first call.
     */
    var viewCache: HashMap<Int, View?>? = null

    /**
     * Returns the view for an id, calling findViewById only on a cache miss. A null lookup is
     * stored as null and looked up again next time, so views added later are still found. The cast
     * to T is unchecked, so a wrong type fails only where the caller uses the view.
     */
    fun <T : View?> findCachedView(id: Int): T {
        var map = viewCache
        if (map == null) {
            map = HashMap()
            viewCache = map
        }

        var view = map[id]
        if (view == null) {
            val viewById = findViewById<View?>(id)
            map[id] = viewById
            view = viewById
        }
        return view as T
    }

    /**
     * Runs the one-second bitrate polling and the delayed touch handling; onStop clears all of its
     * pending work.
     */
    val mainHandler = Handler()
    /**
     * Only carries the delayed DiscoveryStopper, so onStart can cancel a pending stop by clearing
     * this handler.
     */
    val delayHandler = Handler()

    // Binds the RTSP service and registers the activity callbacks
    val serviceConnection: ServiceConnection = object : ServiceConnection {
        // The binder is cast to RtspServer.LocalBinder and its server to WebCamRtspServer. The
        // configured port and all listeners are set before start, so the server's first messages,
        // including the "server started" one, reach rtspListener.
        override fun onServiceConnected(name: ComponentName, service: IBinder) {
            rtspServer = (service as RtspServer.LocalBinder).server as WebCamRtspServer
            rtspServer!!.apply {
                port = AppSettings.instance.serverPort
            }
            rtspServer?.addListener(rtspListener)
            rtspServer?.let { it.camera.setPreviewListener(cameraListener) }

            rtspServer?.connectionCallback = serverCallback
            rtspServer?.linkListener = SessionUserListener.instance
            val running = rtspServer?.isRunning()
            if (running != null) {
                if (!running) {
                    rtspServer?.start()
                }
                serviceReady = true
            }
        }

        // Stops the server and drops the reference, so later calls see null and do nothing.
        override fun onServiceDisconnected(name: ComponentName) {
            rtspServer?.stop()
            rtspServer = null
        }
    }

    // Executed in RtspService Thread, will block the service
    val serverCallback: RtspServer.ConnectionCallback = object : RtspServer.ConnectionCallback {
        // Starts with zero permits, so each acquire blocks until the UI-thread task releases one.
        val serviceSemaphore: Semaphore = Semaphore(0)

        // Maps the requested orientation to a sensor-based screen orientation; any other value
        // leaves the orientation unchanged. Always reports the change as handled.
        override fun onOrientationChanged(server: RtspServer, orientation: Config.Orientation): Boolean {
            Log.d(tag, "orientation change: $orientation")

            when (orientation) {
                Config.Orientation.AUTO -> setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR)
                Config.Orientation.PORTRAIT -> setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT)
                Config.Orientation.LANDSCAPE -> setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE)
                else -> {}
            }
            return true
        }

        // Runs on the service thread and returns whether the client may connect. A client whose
        // uuid is among the saved devices is accepted directly, and an unknown client gets a UI
        // prompt. Nothing is accepted while fragmentContainer or overlayContainer holds any child,
        // such as the settings or permission screen.
        override fun onConnectionRequest(
            server: RtspServer,
            clientId: String,
            clientName: String,
            force: Boolean
        ): Boolean {
            var device: ConnectedDevice? = null
            for (device_ in AppSettings.instance.devices) {
                if (device_.uuid == clientId) {
                    device = device_
                    break
                }
            }
            // wait until the UI thread has handled its pending work
            runOnUiThread(TagReleaser(Releaser(this@StreamingActivity, serviceSemaphore)))

            // An interrupt is only logged, after which the method carries on as if the permit had
            // arrived.
            try {
                serviceSemaphore.acquire()
            } catch (e: InterruptedException) {
                e.printStackTrace()
            }
            // Stays false when either container is occupied, so the client is refused without a
            // prompt.
            var accepted = false
            if (findCachedView<InsetsFrameLayout>(R.id.fragmentContainer)!!
                    .getChildCount() + findCachedView<InsetsFrameLayout>(R.id.overlayContainer)!!
                    .getChildCount() <= 0
            ) {
                if (device != null) {
                    // A known device is accepted on the server right away, with no dialog.
                    rtspServer?.setConnectionAccepted(true)
                    accepted = true
                } else {
                    // show dialog requesting if it should be accepted or denied
                    val granted = Ref.BooleanRef()
                    granted.element = false
                    // clear old permits
                    permitSemaphore.drainPermits()

                    // ConnectionRequestTask gets the granted holder for the answer. The
                    // drainPermits call above stops a release left over from an earlier request
                    // from letting the acquire below return before the user answers.
                    runOnUiThread(ConnectionRequestTask(this@StreamingActivity, clientId, clientName, granted, force))

                    if (!force) {
                        // acquire once to block service
                        permitSemaphore.acquire()
                    }
                    // With force false this read happens only after onConnectionRequestHandled
                    // released a permit; with force true it happens at once, so it is false unless
                    // the holder was already set.
                    accepted = granted.element
                }
            }
            return accepted
        }

        // Handles results of connection request fragment result
        override fun onConnectionRequestHandled(server: RtspServer, force: Boolean) {
            // remove fragment
            runOnUiThread {
                // The release happens in the same UI runnable, after the dialog fragment has been
                // removed and settings re-enabled, so the blocked service thread resumes only
                // after the UI has been cleaned up.
                removeFragment(CONNECTION_REQUEST_TAG)
                setSettingsEnabled(true)
                // unblocks the waiting connection request
                if (!force) {
                    permitSemaphore.release()
                }
            }
        }
    }
    /**
     * Zero permits at first; onConnectionRequestHandled releases one for each non-forced request.
     */
    @JvmField val permitSemaphore: Semaphore = Semaphore(0)


    /**
     * Receives preview start and stop events from the server's camera. On start it rebuilds the
     * adjustment controls for each camera interface the camera implements.
     */
    val cameraListener: CameraController.PreviewListener = object : CameraController.PreviewListener {
        override fun onPreviewStopped() {
            // Posts a runnable that does nothing, so no control changes when the preview stops.
            this@StreamingActivity.runOnUiThread(EmptyRunnable.instance)
        }

        override fun onPreviewStarted() {
            // Runs on the UI thread because it touches views. The three casts are independent, so
            // one camera object can wire more than one group of controls.
            this@StreamingActivity.runOnUiThread {
                val camera: CameraController? = rtspServer?.camera as? CameraController
                if (camera != null) {
                    // The same mode list feeds the adapter and the snap listener, so a snapped
                    // position indexes the same mode in both.
                    val whiteBalanceModes = camera.camera.getParameters().getSupportedWhiteBalance()
                    val adapter = WhiteBalanceAdapter(whiteBalanceModes)

                    val recyclerView = findCachedView<RecyclerView>(R.id.whiteBalanceRecyclerView)!!
                    recyclerView.setAdapter(adapter)
                    findCachedView<RecyclerView>(R.id.whiteBalanceRecyclerView)!!.setHasFixedSize(true)

                    // Each preview start centres the list on the first mode again.
                    whiteBalancePosition = 0

                    val layoutManager = SliderLayoutManager(this@StreamingActivity)
                    layoutManager.snapListener = WhiteBalanceSelectListener(
                        camera,
                        whiteBalanceModes,
                        this@StreamingActivity
                    )

                    val recyclerView2 = findCachedView<RecyclerView>(R.id.whiteBalanceRecyclerView)!!
                    // Clears the fling and scroll listeners left by an earlier preview start
                    // before the new layout manager is attached, so repeated starts do not stack
                    // them.
                    recyclerView2.setOnFlingListener(null)
                    findCachedView<RecyclerView>(R.id.whiteBalanceRecyclerView)!!.clearOnScrollListeners()
                    val recyclerView3 = findCachedView<RecyclerView>(R.id.whiteBalanceRecyclerView)!!
                    recyclerView3.setLayoutManager(layoutManager)
                    // Centres without the 300 ms delay.
                    centerWhiteBalanceList(false)
                }
                val lcamera: CameraApi.ExposureControl? = rtspServer?.camera as? CameraApi.ExposureControl
                if (lcamera != null) {

                    val range = lcamera.getExposureRange()
                    val delta = lcamera.getExposureCompensation() - range[0]
                    // Scales compensation into a 0..1 fraction of the range. Example: range [-12,
                    // 12] and compensation 6 give delta 18 and progress 18/24 = 0.75.
                    val progress = (1.0f / (range[1] - range[0])) * delta
                    // Posted to the seek bar, so the sync runs on the bar's message queue after
                    // the current UI work.
                    findCachedView<SeekBar>(R.id.brightnessSeekBar)!!.post(
                        BrightnessSyncRunnable(progress, this@StreamingActivity)
                    )
                    findCachedView<SeekBar>(R.id.brightnessSeekBar)!!.setOnSeekBarChangeListener(
                        BrightnessSeekListener(
                            range,
                            lcamera,
                            this@StreamingActivity
                        )
                    )
                    // The click listener gets the same starting fraction that the sync used.
                    findCachedView<ImageButton>(R.id.brightnessButton)!!.setOnClickListener(
                        BrightnessClickListener(lcamera, progress, this@StreamingActivity)
                    )
                }
                val wcamera: CameraManager2? = rtspServer?.camera as? CameraManager2
                if (wcamera != null) {

                    // The white-balance slider spans 1000 to 20000. Example: a read-back of 6500
                    // gives 5500/19000, about 0.29. When no gains are set, 0 is used and the
                    // fraction comes out slightly negative.
                    val range = arrayOf(1000, 20000).toIntArray()
                    val activeRggbGains = wcamera.requestBuilder?.get(CaptureRequest.COLOR_CORRECTION_GAINS)
                    var whiteBalance = 0
                    if (activeRggbGains != null) {
                        // the gains in use, read back as the colour temperature setWhiteBalance takes
                        whiteBalance = CameraManager2.getWhiteBalance(activeRggbGains)
                    }
                    val valueDelta = whiteBalance - range[0]
                    val progress = (1.0f / (range[1] - range[0])) * valueDelta
                    findCachedView<SeekBar>(R.id.whiteBalanceSeekBar)!!.post(
                        WhiteBalanceSyncRunnable(progress, wcamera, this@StreamingActivity)
                    )
                    findCachedView<SeekBar>(R.id.whiteBalanceSeekBar)!!.setOnSeekBarChangeListener(
                        WhiteBalanceSeekListener(
                            range,
                            progress,
                            wcamera,
                            this@StreamingActivity
                        )
                    )
                    findCachedView<ImageButton>(R.id.whiteBalanceButton)!!.setOnClickListener(
                        WhiteBalanceClickListener(wcamera, progress, this@StreamingActivity)
                    )
                }
            }
        }
    }

    /**
     * [rtspListener] receives error, setting and other callbacks
     */
    val rtspListener: RtspServer.Listener = object : RtspServer.Listener {

        // Type 0 moves the server one port up and starts it again, so repeated type-0 errors step
        // from port p to p+1, p+2 and so on. Other error types are ignored.
        override fun onError(server: RtspServer, e: Exception, type: Int) {
            // retry on the next port
            if (type == 0) {
                rtspServer?.let { it.port++ }
                rtspServer?.start()
            }
        }

        // Dispatches the server's message codes: 0 streaming started, 1 streaming stopped, 2
        // server started, 3 orientation refresh and 4 orientation lock.
        override fun onMessage(server: RtspServer, type: Int) {
            Log.d(tag, "Got message")
            when (type) {
                // streaming started
                0 -> {
                    updateLiveIndicator(true)
                    val handler = displayHandler
                    // Dimming is scheduled 5000 ms after streaming starts; dispatchTouchEvent
                    // cancels it and schedules it again on each touch.
                    handler.handler.postDelayed(ApplyBrightnessTask(handler), 5000)
                    // Stored in whole seconds, matching the review check on stop.
                    streamStartTime.value = System.currentTimeMillis() / 1000
                    val clientId = server.getClientId()
                    if (clientId != null) {
                        val clientName = server.getClientName()
                        if (clientName != null) {
                            val sessionCfg = AppSettings.instance
                            val newDevice = ConnectedDevice(clientName, clientId)
                            val knownDevices = sessionCfg.devices
                            // move a known device to the end of the list
                            if (knownDevices.contains(newDevice)) {
                                val devices = knownDevices.toMutableList()
                                devices.remove(newDevice)
                                devices.add(newDevice)
                                sessionCfg.saveDevices(devices.toTypedArray())
                            }
                        }
                    }
                }

                // streaming stopped
                1 -> {
                    updateLiveIndicator(false)
                    // Full-sensor rotation undoes the lock set while streaming.
                    requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR
                    val handler = displayHandler
                    // Pending dimming is removed first, so it cannot run after the brightness is
                    // restored.
                    handler.handler.removeCallbacksAndMessages(null)
                    handler.handler.post(RestoreBrightnessTask(handler))
                    val sessionStart = streamStartTime.value
                    if (sessionStart != null) {
                        val settings = AppSettings.instance
                        // Compares the session length in seconds with a threshold read from shared
                        // preferences, defaulting to AppSettings.reviewTimeSeconds. Example: a
                        // start at 1000 and a stop at 1700 give 700 s, which asks for a review if
                        // the threshold is 700 or less.
                        if (System.currentTimeMillis() / 1000 - sessionStart >=
                            SingletonHolder.getInstance().getContext()
                                .getSharedPreferences(AppSettings.prefsName, Context.MODE_PRIVATE)
                                .getLong(settings.reviewTimeKey, AppSettings.reviewTimeSeconds)
                        ) {
                            AppUtils.requestReview(this@StreamingActivity)
                        }
                    }
                    // The fragment transaction and the view changes must run on the UI thread.
                    runOnUiThread {
                        removeFragment(CONNECTION_REQUEST_TAG)
                        setSettingsEnabled(true)
                    }
                }

                // server started
                2 -> {
                    if (rtspServer != null) {
                        // Addresses are sent as one comma-separated string, for example "a, b".
                        val ips = localAddressProvider.getLocalAddresses().toTypedArray()
                        val bundle = Bundle()
                        bundle.putString("ADVERTISED_IPS", ips.joinToString(", "))
                        DeepLinkHandler.instance.sendEvent("IPS_TYPE", bundle)
                        startDiscovery()
                        updateOrientation()
                        val current = rtspServer
                        if (current != null) {
                            // A camera without Camera2 hides whiteBalanceContainer, and a Camera2
                            // camera hides whiteBalance2Container, so only the other group stays
                            // visible.
                            findCachedView<ConstraintLayout>(if (!current.camera.isCamera2()) R.id.whiteBalanceContainer else R.id.whiteBalance2Container)!!.visibility = View.GONE
                        }
                    }
                }

                3 -> updateOrientation()
                4 -> lockOrientationToDevice()
                else -> Log.d(tag, "Unhandled message")
            }
        }
    }


    /**
     * Updates the bitrate label and schedules itself again every 1000 ms. onStart starts it and
     * onStop stops it by clearing mainHandler. The label is blank when there is no server or it is
     * not streaming.
     */
    val bitrateUpdater: Runnable = object : Runnable {
        override fun run() {
            val server = rtspServer
            if (server != null && server.isStreaming()) {
                val bitrate = server.getBitrate()
                findCachedView<TextView>(R.id.bitrateTextView)!!.text = "${bitrate / 1000} kbps"
            } else {
                findCachedView<TextView>(R.id.bitrateTextView)!!.text = null
            }
            mainHandler.postDelayed(this, 1000)
        }
    }

    val networkListener: NetworkReceiver.Listener = object : NetworkReceiver.Listener {
        // Each connectivity broadcast re-runs advertising with the current addresses;
        // startDiscovery itself skips the work when it is not needed.
        override fun onNetworkChanged(info: NetworkInfo) {
            startDiscovery()
        }
    }

    /**
     * Called from onCreate and again after the permission is granted; the permission callback
     * turns the second call into a service start.
     */
    fun startIfPermitted() {
        if (!hasCameraPermission()) {
            // request code 100 is handled in onRequestPermissionsResult
            ActivityCompat.requestPermissions(
                this,
                arrayOf(Manifest.permission.CAMERA),
                100
            )
        } else {
            updateTipsVisibility()
            startStreamingService()
            localAddressProvider.getLocalAddresses()
        }
    }

    /**
     * Does nothing when no fragment has the tag. Otherwise it commits the removal, also pops the
     * top back-stack entry and re-enables settings. An IllegalStateException, such as a commit
     * after state was saved, is caught and logged; allowStateLoss avoids it.
     */
    fun removeFragment(
        fragmentTag: String,
        allowStateLoss: Boolean = false
    ) {
        try {
            val fragment = supportFragmentManager.findFragmentByTag(fragmentTag)
            if (fragment != null) {
                val transaction = supportFragmentManager.beginTransaction()
                transaction.remove(fragment)
                transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_CLOSE)
                if (allowStateLoss) {
                    transaction.commitAllowingStateLoss()
                } else {
                    transaction.commit()
                }
                supportFragmentManager.popBackStack()
                setSettingsEnabled(true)
            }
        } catch (e: IllegalStateException) {
            e.printStackTrace()
        }
    }

    fun updateTipsVisibility() {
        // The tips show only while no device has ever been saved.
        val noDevices = AppSettings.instance.devices.isEmpty()
        findCachedView<View>(R.id.tipsContainer)!!.visibility = if (noDevices) View.VISIBLE else View.GONE
    }

    /**
     * Wires the switch-camera and flash buttons with action codes 0 and 1. The service is started
     * only when the first entry in runningAppProcesses has foreground importance or better, since
     * lower values mean more important. It is bound only if that start left it running.
     */
    fun startStreamingService() {
        findCachedView<AlphaImageButton>(R.id.switchCameraButton)!!.setOnClickListener(CameraClickListener(0, this))
        findCachedView<AlphaImageButton>(R.id.flashButton)!!.setOnClickListener(CameraClickListener(1, this))

        val appProcesses = (getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager)
            .runningAppProcesses
        if (appProcesses != null && appProcesses[0].importance <= ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
            startService(Intent(this, WebCamRtspServer::class.java))
            val intent = Intent(this, WebCamRtspServer::class.java)
            if (MediaUtils.isServiceRunning(this, WebCamRtspServer::class.java)) {
                bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE)
            }
            Log.d(tag, "Service started")
        }
    }

    /**
     * While streaming, settings are disabled and the screen is locked to its current orientation;
     * otherwise settings are enabled and the screen may rotate freely.
     */
    fun updateOrientation() {
        val server = rtspServer
        if (server != null && server.isStreaming()) {
            setSettingsEnabled(false)
            lockOrientationToDevice()
        } else {
            setSettingsEnabled(true)
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR
        }
    }

    /**
     * Locks to the sensor variant of the current orientation; any value other than landscape, such
     * as square or undefined, locks to portrait.
     */
    fun lockOrientationToDevice() {
        val orientation = resources.configuration.orientation
        requestedOrientation = if (orientation == Configuration.ORIENTATION_LANDSCAPE)
            ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
        else
            ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT
    }

    fun hasCameraPermission(): Boolean {
        val permission = ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA)
        return permission == PackageManager.PERMISSION_GRANTED
    }

    /**
     * Disables the settings button's clicks and, through setEnabledRecursively, the whole
     * bottomLayout subtree.
     */
    fun setSettingsEnabled(enabled: Boolean) {
        findCachedView<AlphaImageButton>(R.id.settingsButton)!!.isClickable = enabled
        AppUtils.setEnabledRecursively(
            findCachedView<ConstraintLayout>(R.id.bottomLayout), enabled
        )

    }

    /**
     * Always posts to the UI thread, so it may be called from server callbacks. The live label
     * reads like "name is_live (usb)", drops the connection type when isUsb is null and falls back
     * to the plain live text without a client name. The messenger's in-app messages are hidden
     * while live.
     */
    fun updateLiveIndicator(isLive: Boolean) = runOnUiThread {
        if (isLive) {
            findCachedView<ImageView>(R.id.liveImageView)!!.setImageDrawable(ContextCompat.getDrawable(this,
                R.drawable.ic_fiber_manual_record_green_24px
            ))
            val text = rtspServer?.getClientName()
            if (text != null) {
                val liveText = getString(R.string.is_live)
                val usb = rtspServer?.isUsb
                if (usb != null) {
                    val connectionType = if (usb) getString(R.string.usb) else getString(R.string.wifi)
                    findCachedView<TextView>(R.id.liveTextView)!!.text = "$text $liveText ($connectionType)"
                } else {
                    findCachedView<TextView>(
                        R.id.liveTextView
                    )!!.text = "$text $liveText"
                }
            } else {
                findCachedView<TextView>(
                    R.id.liveTextView
                )!!.text = getString(R.string.live)
            }
            findCachedView<TextView>(R.id.liveTextView)!!.setTextColor(getColor(R.color.colorLive))
        } else {
            findCachedView<ImageView>(R.id.liveImageView)!!.setImageDrawable(ContextCompat.getDrawable(this,
                R.drawable.ic_fiber_manual_record_24px
            ))
            findCachedView<TextView>(
                R.id.liveTextView
            )!!.text = getString(R.string.not_live)
            findCachedView<TextView>(R.id.liveTextView)!!.setTextColor(
                getColor(R.color.colorNotLive)
            )

        }
        Intercom.client().setInAppMessageVisibility(
            if (isLive) Intercom.Visibility.GONE else Intercom.Visibility.VISIBLE
        )
    }

    /**
     * Half the screen width of padding on each side lets the first and last items scroll to the
     * centre. The scroll runs after 300 ms when smooth and at once otherwise; an
     * IllegalArgumentException from the scroll is caught and logged.
     */
    fun centerWhiteBalanceList(smooth: Boolean) {
        val displayMetrics = DisplayMetrics()
        windowManager.defaultDisplay.getMetrics(displayMetrics)
        findCachedView<RecyclerView>(R.id.whiteBalanceRecyclerView)!!.setPadding(
            displayMetrics.widthPixels / 2,
            0,
            displayMetrics.widthPixels / 2,
            0
        )
        val delay = if (smooth) 300L else 0L
        findCachedView<RecyclerView>(R.id.whiteBalanceRecyclerView)!!.postDelayed({
            try {
                val recyclerView = findCachedView<RecyclerView>(R.id.whiteBalanceRecyclerView)!!
                recyclerView.layoutManager?.smoothScrollToPosition(
                    findCachedView<RecyclerView>(R.id.whiteBalanceRecyclerView), null, whiteBalancePosition)
            } catch (e: IllegalArgumentException) {
                e.printStackTrace()
            }
        }, delay)
    }

    /** Lifecycle  **/

    override fun onCreate(bundle: Bundle?) {
        // Sets up the window, views and listeners first, then the receivers and wake lock. The
        // encoder name is copied into StreamSettings before startIfPermitted may start the
        // service, and the encoder's capabilities are reported last.
        super.onCreate(bundle)
        // setup activity
        setContentView(R.layout.activity_streaming)
        val win = window
        val attributes = win.attributes
        // Clears the translucent-status flag and makes the status bar transparent, so the layout
        // draws behind it and takes the top insets itself.
        attributes.flags = attributes.flags and WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS.inv()
        win.attributes = attributes
        window.statusBarColor = Color.TRANSPARENT
        val appFirebaseanalytics = WebCamApp.getInstance().firebaseAnalytics
        // The analytics app-instance id is fetched asynchronously, and TaskResultListener gets the
        // result.
        appFirebaseanalytics.appInstanceId.addOnCompleteListener(TaskResultListener(this))

        // alpha
        (findCachedView<ConstraintLayout>(R.id.bottomLayout)!!.background).alpha = 50

        // window insets
        findCachedView<ConstraintLayout>(R.id.topLayout)!!.setOnApplyWindowInsetsListener(TopInsetsListener(this))

        findCachedView<View>(R.id.adjustmentsContainer)!!.setOnApplyWindowInsetsListener(BottomInsetsListener)

        // configure state
        findCachedView<View>(R.id.adjustmentsContainer)!!.visibility = View.GONE
        // The adjustments button and the preview surface share AdjustmentsToggleListener with
        // codes 0 and 1. The no-op listener makes the container consume taps, so they do not reach
        // the surface behind it.
        findCachedView<AlphaImageButton>(R.id.adjustmentsButton)!!.setOnClickListener(AdjustmentsToggleListener(0, this))
        findCachedView<View>(R.id.adjustmentsContainer)!!.setOnClickListener(NoOpClickListener.INSTANCE)
        findCachedView<SurfaceView>(R.id.surfaceView)!!.setOnClickListener(AdjustmentsToggleListener(1, this))
        findCachedView<AlphaImageButton>(R.id.settingsButton)!!.setOnClickListener(
            SettingsClickListener(this)
        )

        // state shared with the performance listener
        val lastTimestamp = Ref.LongRef()
        lastTimestamp.element = 0L
        val frameCount = Ref.IntRef()
        frameCount.element = 0
        val minValue = Ref.IntRef()
        minValue.element = 100
        val maxValue = Ref.IntRef()
        maxValue.element = 0
        // The Ref holders let the listener keep these counters between calls. The minimum starts
        // at 100 and the maximum at 0, so a first sample between them updates both.
        StreamMonitor.getInstance().listener = DelayTimerListener(maxValue, minValue, frameCount, lastTimestamp)

        // start tips label
        val messageView = findCachedView<TextView>(R.id.tipsTextView)

        // Each URLSpan is swapped for a NoUnderlineUrlSpan over the same range and URL;
        // LinkMovementMethod makes the links tappable.
        val spannable = SpannableString(messageView!!.text)
        for (span in spannable.getSpans(0, spannable.length, URLSpan::class.java)) {
            val fromIndex = spannable.getSpanStart(span)
            val toIndex = spannable.getSpanEnd(span)
            spannable.removeSpan(span)
            spannable.setSpan(NoUnderlineUrlSpan(span.url), fromIndex, toIndex, 0)
        }
        messageView.text = spannable
        messageView.movementMethod = LinkMovementMethod.getInstance()
        // Stays hidden until updateTipsVisibility runs after the permission check.
        findCachedView<View>(R.id.tipsContainer)!!.visibility = View.GONE

        localAddressProvider = LocalAddressProvider(this)
        discoveryManager = NsdServiceAdvertiser.instance
        displayHandler = BrightnessController(this)

        val filter = IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION)
        receiver = NetworkReceiver()
        receiver.listener = networkListener
        // The connectivity receiver lives from onCreate to onDestroy.
        registerReceiver(receiver, filter)

        // while surface is visible
        wakeLock = (getSystemService(Context.POWER_SERVICE) as PowerManager).newWakeLock(
            PowerManager.FULL_WAKE_LOCK,
            "dorbevo:keepwakelock"
        )


        // load cfg and start services
        val sessionCfg = StreamSettings.getInstance()
        sessionCfg.encoder.encoderName = AppSettings.instance.videoEncoder
        startIfPermitted()

        // report the capabilities of the selected encoder
        val encoder = MediaUtils.instance.findCodec(MediaCodecList(MediaCodecList.REGULAR_CODECS), AppSettings.instance.videoEncoder)
        // Stays null when no codec with the configured name is found, in which case no event is
        // sent. Otherwise the bundle holds the frame-rate ranges at 1280x720 and 640x360 and the
        // quality class at 1280x720, each only when found.
        var parameters: Bundle? = null
        if (encoder != null) {
            val encoderParameters = Bundle()
            MediaUtils.instance.findFpsRange(encoder, 1280, 720)
                ?.let { encoderParameters.putString("RES_720P_FRAMERATES", it.toString()) }
            MediaUtils.instance.findFpsRange(encoder, 640, 360)
                ?.let { encoderParameters.putString("RES_360P_FRAMERATES", it.toString()) }
            MediaUtils.instance.findVideoQuality(encoder, 1280, 720)?.let {
                encoderParameters.putString(
                    "QUALITY_CAPABILITY",
                    when (it) {
                        VideoQuality.UNKNOWN -> "UNKNOWN"
                        VideoQuality.SD -> "SD"
                        VideoQuality.HD -> "HD"
                    }
                )
            }
            parameters = encoderParameters
        }
        if (parameters != null) {
            DeepLinkHandler.instance.sendEvent("CURRENT_ENCODER_TYPE", parameters)
        }

        // Each process-state change forces advertising. When the app went to the background,
        // DiscoveryStopper runs 1500 ms later unless onStart clears delayHandler first.
        WebCamApp.getInstance().stateCallback = {
            startDiscovery(force = true)
            if (WebCamApp.getInstance().lifecycleState === ProcessState.BACKGROUND) {
                delayHandler.postDelayed(DiscoveryStopper(this), 1500)
            }
        }

        usbStateManager.onPowerChanged = {
            startDiscovery()
        }

        // The left and right system insets become margins of the adjustments container. The insets
        // are returned unconsumed, so child views still receive them.
        findCachedView<FrameLayout>(R.id.view)!!.setOnApplyWindowInsetsListener(View.OnApplyWindowInsetsListener { v, insets ->
            val params: ConstraintLayout.LayoutParams =
                findCachedView<View>(R.id.adjustmentsContainer)!!.layoutParams as ConstraintLayout.LayoutParams
            params.leftMargin = insets.systemWindowInsetLeft
            params.rightMargin = insets.systemWindowInsetRight
            findCachedView<View>(R.id.adjustmentsContainer)!!.layoutParams = params
            insets
        })
    }

    /**
     * Undoes the receiver and the state callback set in onCreate.
     */
    override fun onDestroy() {
        super.onDestroy()
        unregisterReceiver(receiver)
        WebCamApp.getInstance().stateCallback = null
    }

    /**
     * The multicast-lock release ignores any RuntimeException. With a bound server it stops
     * streaming, detaches the listeners, unbinds and removes a pending connection dialog; onResume
     * starts and binds the service again.
     */
    override fun onPause() {
        super.onPause()
        // release multicast lock
        try {
            localAddressProvider.multicastLock.value?.release()
        } catch (e: RuntimeException) {
        }

        if (rtspServer != null) {
            rtspServer?.stop()
            rtspServer?.removeListener(rtspListener)
            rtspServer?.let { it.camera.setPreviewListener(null) }
            // release service
            try {
                unbindService(serviceConnection)
            } catch (e: RuntimeException) {
                e.printStackTrace()
            }

            removeFragment(CONNECTION_REQUEST_TAG, false)
        }
    }

    /**
     * Handles only request code 100. An empty result, as when the dialog is dismissed, counts as a
     * denial. On denial every fragment is removed, the permission-required overlay is shown and
     * settings are disabled.
     */
    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode != 100) {
            return
        }

        var allGranted = true
        for (code in grantResults) {
            if (code == PackageManager.PERMISSION_DENIED) {
                allGranted = false
            }
        }
        if (grantResults.isNotEmpty() && allGranted) {
            startIfPermitted()
        } else {
            // show the permission required view
            for (fragment in supportFragmentManager.fragments) {
                supportFragmentManager
                    .beginTransaction()
                    .remove(fragment)
                    .commit()
            }
            val fragment = PermissionRequiredFragment()

            supportFragmentManager
                .beginTransaction()
                .add(
                    R.id.overlayContainer,
                    fragment,
                    "PERMISSION_REQUIRED_TAG"
                )
                .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
                .commit()
            setSettingsEnabled(false)
        }
    }

    override fun onStart() {
        super.onStart()

        // Released in onStop, which keeps the screen on only while the activity is visible.
        wakeLock.acquire()

        // Passes the preview surface to the shared stream settings each time the activity becomes
        // visible.
        StreamSettings.getInstance().surface = findCachedView<SurfaceView>(
            R.id.surfaceView
        )

        // Cancels a DiscoveryStopper that was scheduled when the app went to the background.
        delayHandler.removeCallbacksAndMessages(null)
        mainHandler.post(bitrateUpdater)

        // Removes the permission overlay once the permission exists, for example after it was
        // granted outside the app.
        if (hasCameraPermission()) {
            removeFragment(
                "PERMISSION_REQUIRED_TAG"
            )
            updateTipsVisibility()
        }
        updateOrientation()

        usbStateManager.powerReceiver.onPowerChanged = UsbStateCallback(usbStateManager)

        // Registered with the sticky battery action and unregistered again in onStop.
        registerReceiver(usbStateManager.powerReceiver, IntentFilter(Intent.ACTION_BATTERY_CHANGED))

    }

    override fun onStop() {
        super.onStop()

        if (wakeLock.isHeld) {
            wakeLock.release()
        }
        mainHandler.removeCallbacksAndMessages(null)

        unregisterReceiver(usbStateManager.powerReceiver)
        // Restores the system brightness and root view, so a dimmed screen is not left behind
        // after leaving.
        resetBusyState()
    }

    /**
     * Cancels pending dimming, restores the system brightness and the root view, and marks dimming
     * as not applied.
     */
    fun resetBusyState() {
        displayHandler.handler.removeCallbacksAndMessages(null)
        displayHandler.applySystemBrightness()
        displayHandler.showRootView()
        displayHandler.brightnessApplied = false
    }

    override fun onBackPressed() {
        // Fragments on the back stack close before the activity itself.
        if (supportFragmentManager.backStackEntryCount > 0) {
            supportFragmentManager.popBackStack()
        } else {
            super.onBackPressed()
        }
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        // center the position
        centerWhiteBalanceList(true)
    }

    override fun onResume() {
        super.onResume()

        // acquired here, as onPause releases it
        try {
            // This pairs with the release in onPause; any RuntimeException is ignored.
            localAddressProvider.multicastLock.value?.acquire()
        } catch (e: RuntimeException) {
        }

        if (hasCameraPermission()) {
            startStreamingService()
        }
    }

    /**
     * Every touch schedules work 100 ms later that undoes dimming and cancels pending dimming. It
     * schedules dimming again after 5000 ms only while streaming with settings closed and the
     * adjustments hidden. Each run clears earlier tasks, so a burst of touches leaves one timer,
     * and the event is always dispatched normally.
     */
    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        // restore the display and schedule dimming while streaming
        mainHandler.postDelayed({
            val inactive =
                (rtspServer?.isStreaming() ?: false) && !isSettingsOpen() && (findCachedView<View>(
                    R.id.adjustmentsContainer
                )!!.visibility == View.GONE)
            val handler = displayHandler
            if (handler.brightnessApplied) {
                handler.brightnessApplied = false
                handler.applySystemBrightness()
                handler.showRootView()
            }

            handler.handler.removeCallbacksAndMessages(null)
            if (inactive) {
                handler.handler.postDelayed(
                    ApplyBrightnessTask(
                        handler
                    ), 5000)
            }
        }, 100)
        return super.dispatchTouchEvent(ev)
    }

    fun isSettingsOpen(): Boolean {
        val fragment = supportFragmentManager.findFragmentByTag("SETTINGS_TAG")
        // Checks both the tag and the fragment type.
        return fragment != null && fragment is SettingsFragment
    }

    /**
     * Opens the messenger SDK's conversation screen.
     */
    fun showMessenger() {
        Intercom.client().displayMessenger()
    }

    /**
     * Re-publishes the service description only when the server asks for advertising or force is
     * set. It collects preview sizes, frame rates, addresses, port and saved devices and hands
     * them to discoveryManager.
     */
    fun startDiscovery(
        callback: RequestState? = null,
        force: Boolean = false
    ) {
        val server = rtspServer
        if (server != null && (server.shouldAdvertise || force)) {

            val appState = WebCamApp.getInstance().lifecycleState
            val selectedCodec = AppSettings.instance.videoEncoder

            // Each Config is passed to selectPreviewSize, and its width and height are read back
            // afterwards, so the advertised sizes are whatever those calls leave in them.
            val res720p = Config()
            res720p.width = 1280
            res720p.height = 720
            server.camera.selectPreviewSize(res720p)
            val res480p = Config()
            res480p.width = 640
            res480p.height = 480
            server.camera.selectPreviewSize(res480p)
            val res360p = Config()
            res360p.width = 640
            res360p.height = 360
            server.camera.selectPreviewSize(res360p)

            val firstSupportedModes = ArrayList(
                listOf(
                    Size2(res720p.width, res720p.height),
                    Size2(res480p.width, res480p.height),
                    Size2(res360p.width, res360p.height)
                )
            )
            // drop duplicate resolutions
            val uniqueModes = HashSet(firstSupportedModes)
            firstSupportedModes.clear()
            firstSupportedModes.addAll(uniqueModes)

            // keep only the frame rates supported by every camera
            val camManager =
                server.getSystemService(
                    Context.CAMERA_SERVICE
                ) as CameraManager
            // Ends as the intersection of every camera's rates. Example: [15, 24, 30] and [24, 30,
            // 60] give [24, 30]. The first camera's list object itself is kept and narrowed, and a
            // CameraAccessException leaves whatever was gathered before it.
            var frameRates: MutableList<Int> = ArrayList()
            try {
                for (id in camManager.cameraIdList) {
                    val supportedFrameRates = server.getSupportedFrameRates(id)
                    if (frameRates.isEmpty()) {
                        // first assignment
                        frameRates = supportedFrameRates
                    } else {
                        frameRates.retainAll(supportedFrameRates)
                    }
                    Log.d("RtspServer", "FPS: $supportedFrameRates")
                }
            } catch (ex: CameraAccessException) {
                ex.printStackTrace()
            }

            val ips =
                localAddressProvider.getLocalAddresses().toTypedArray()
            val serverPort = server.port
            val users = AppSettings.instance.devices

            // The flag is set before either branch. If a registration already existed, the new one
            // is deferred to the onUnregistered callback with the same arguments and runs after
            // unregister finishes; otherwise it unregisters and registers directly.
            val wasRegistering = discoveryManager.registered
            discoveryManager.registered = true
            if (wasRegistering) {
                // registered again once the current registration is removed
                discoveryManager.onUnregistered =
                    DiscoveryRegistration(
                        discoveryManager,
                        "_XSplitCam._tcp",
                        appState,
                        callback,
                        selectedCodec,
                        firstSupportedModes,
                        frameRates,
                        ips,
                        serverPort,
                        users
                    )
                discoveryManager.unregister()
            } else {
                discoveryManager.unregister()
                discoveryManager.register(
                    "_XSplitCam._tcp",
                    appState,
                    callback,
                    selectedCodec,
                    firstSupportedModes,
                    frameRates,
                    ips,
                    serverPort,
                    users
                )
            }
        }
    }

    /**
     * A shared runnable that does nothing; cameraListener posts it when the preview stops.
     */
    internal class EmptyRunnable private constructor() : Runnable {

        override fun run() {
        }

        companion object {

            val instance = EmptyRunnable()
        }
    }

    /**
     * Handles user data sent by a connected client. The raw value always goes to DeepLinkHandler
     * first, even when null, and only non-null JSON changes the messenger user.
     */
    internal class SessionUserListener : RtspServer.LinkListener {

        override fun onLinkReceived(server: RtspServer, userJson: String?) {
            DeepLinkHandler.instance.onLinkReceived(server, userJson)
            val userStore = IntercomUserStore.instance

            if (userJson == null) {
                return
            }

            val credentials = AppUtils.jsonToMap(userJson)
            // When the "intercom" field equals "staging", a stored user is logged out, their
            // stored fields are cleared and an anonymous user is registered. Any other value logs
            // in with userid, username and email and stores them.
            if ("staging" == credentials["intercom"]) {
                if (userStore.storedUserId != null) {
                    Intercom.client().logout()
                    userStore.setStoredUserId(null)
                    userStore.setStoredName(null)
                    userStore.setStoredEmail(null)
                    Intercom.client().registerUnidentifiedUser()
                }
            } else {
                userStore.loginUser(
                    credentials["userid"],
                    credentials["username"],
                    credentials["email"]
                )
                userStore.setStoredUserId(credentials["userid"])
                userStore.setStoredName(credentials["username"])
                userStore.setStoredEmail(credentials["email"])
            }
            Log.d(userStore.TAG, userJson)
        }

        companion object {

            val instance = SessionUserListener()
        }
    }

    /**
     * Pairs the activity with the semaphore that the service thread waits on, for the UI-thread
     * task posted in onConnectionRequest.
     */
    class Releaser(@JvmField val activity: StreamingActivity, @JvmField val lock: Semaphore)

    companion object {

        /**
         * Tag of the connection-request dialog, used to find and remove it on every path that ends
         * a request.
         */
        const val CONNECTION_REQUEST_TAG = "CONNECTION_REQUEST_TAG"
    }
}
