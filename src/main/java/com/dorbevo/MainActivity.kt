/*
 * Runs the control screen for a camera RTSP stream. It requests audio, storage and camera
 * permissions, and only once all three are granted does it wire the buttons, seek bars and
 * checkboxes to their listeners, start the RTSP service and try to bind to it. When the binding
 * arrives, the service connection attaches a server listener and a preview listener, starts the
 * server and shows the stream URL. onStart acquires the wake lock, binds if the service runs,
 * copies StreamSettings into the controls and starts a one-second refresh loop; onStop releases
 * the lock, stops the server, unbinds and cancels the loop.
 */
package com.dorbevo

import android.Manifest
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.net.wifi.WifiManager
import android.os.Bundle
import android.os.Handler
import android.os.IBinder
import android.os.PowerManager
import android.preference.PreferenceManager
import android.util.Log
import android.view.ViewGroup
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.LinearLayout
import android.widget.SeekBar
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

import app.listeners.BitrateSeekListener
import app.listeners.FrameRefreshSeekListener
import app.listeners.FramerateSeekListener
import app.listeners.KeyframeSeekListener
import app.listeners.LatencySeekListener
import app.listeners.SeekBarInitRunnable
import app.listeners.StatsCallback
import app.listeners.StatusUpdater
import app.listeners.VideoResolutionSelector
import app.stream.MediaUtils
import app.stream.StreamMonitor
import app.stream.StreamSettings
import app.media.stream.hw.EncoderDebugger
import rtsp.display.RtspServer
import app.camera.CameraController.PreviewListener
import app.discovery.LocalAddressProvider
import app.discovery.NsdServiceAdvertiser

import com.valrevex.streaming.gl.SurfaceView
import com.ralnezo.webcam.R

import kotlin.jvm.internal.Ref

import segmented_control.widget.custom.android.com.segmentedcontrol.SegmentedControl

import unnamed.EncoderDialogClickListener
import unnamed.SeekBarProgressRunnable
import unnamed.SessionFlagCheckedListener

import java.net.NetworkInterface
import java.util.Collections
import java.util.Locale

class MainActivity : AppCompatActivity() {
  /**
   * Created in onCreate but acquired only in onStart; onStop releases it only while held.
   */
  private lateinit var wakeLock: PowerManager.WakeLock
  @JvmField var encoderDebugger : EncoderDebugger? = null
  private lateinit var discoveryManager: NsdServiceAdvertiser
  /**
   * Null until onServiceConnected delivers the server and reset to null on disconnect;
   * updateServerUi dereferences it with !!, so it must be set before that method is called with
   * true.
   */
  @JvmField var rtspServer: RtspServer? = null
  /**
   * True only when bindService returned true; it guards unbindService in onStop so an unmade
   * binding is never released.
   */
  private var bound = false
  private lateinit var webCamApp: WebCamApp
  /**
   * Mirrors the last status passed to updateServerUi.
   */
  @JvmField var streaming: Boolean = false

  @JvmField var pendingValue: Int = 0

  private val tag = MainActivity::class.java.simpleName

  /**
   * The no-argument Handler uses the looper of the creating thread, here the main thread, so
   * bitrateUpdater runs on the UI thread.
   */
  private val handler: Handler = Handler()

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    setContentView(R.layout.activity_main)
    webCamApp = application as WebCamApp
    LocalAddressProvider(this)
    this.discoveryManager = NsdServiceAdvertiser(this, false)
    this.wakeLock = (getSystemService(Context.POWER_SERVICE) as PowerManager).run {
      // FULL_WAKE_LOCK keeps the screen and keyboard lit while held.
      newWakeLock(PowerManager.FULL_WAKE_LOCK, "lenscast:keepwakelock")
    }
    // The screen is set up once the answer reaches onRequestPermissionsResult (request code 100).
    ActivityCompat.requestPermissions(this,
        arrayOf(Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA), 100)
  }

  /**
   * Handles only request code 100: an empty or denied first result closes the activity, a granted
   * first result with any of the three permissions still missing asks again, and only full consent
   * sets up the screen.
   */
  override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
    super.onRequestPermissionsResult(requestCode, permissions, grantResults)
    if (requestCode == 100) {
      if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED
            && ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
            && ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
          val prefs: SharedPreferences = PreferenceManager.getDefaultSharedPreferences(this)
          // The debugger is sized from the current encoder settings rather than from preferences.
          var width: Int = StreamSettings.getInstance().encoder.width
          var height: Int = StreamSettings.getInstance().encoder.height
          // shared debugger instance, created once and resized on every grant
          if (EncoderDebugger.instance == null) {
            EncoderDebugger.instance = EncoderDebugger(prefs, width, height)
          }
          // An existing instance from an earlier grant is reused and only given the new width and
          // height.
          val debugger = EncoderDebugger.instance
          debugger.width = width
          debugger.height = height
          this.encoderDebugger = debugger
          findViewById<TextView>(R.id.statusTextView).text = null
          findViewById<TextView>(R.id.ipTextView).text = null
          findViewById<Button>(R.id.startButton).text = "Start RTSP server"
          // One listener class serves all three buttons, told apart by the index 0, 1 or 2.
          findViewById<Button>(R.id.startButton).setOnClickListener(EncoderDialogClickListener(0, this))
          findViewById<Button>(R.id.cameraButton).setOnClickListener(EncoderDialogClickListener(1, this))
          findViewById<Button>(R.id.encoderButton).setOnClickListener(EncoderDialogClickListener(2, this))
          findViewById<SeekBar>(R.id.bitrateSeekBar).setOnSeekBarChangeListener(BitrateSeekListener(this))
          findViewById<SeekBar>(R.id.framerateSeekBar).setOnSeekBarChangeListener(FramerateSeekListener(this))
          findViewById<SeekBar>(R.id.keyframeSeekBar).setOnSeekBarChangeListener(KeyframeSeekListener(this))
          findViewById<SeekBar>(R.id.frameRefreshSeekBar).setOnSeekBarChangeListener(
              FrameRefreshSeekListener(this))
          findViewById<SeekBar>(R.id.latencySeekBar).setOnSeekBarChangeListener(LatencySeekListener(this))
          // Baseline and GL use shared listener instances, while force-I-frame gets a new listener
          // with index 2.
          findViewById<CheckBox>(R.id.baselineCheckBox).setOnCheckedChangeListener(SessionFlagCheckedListener.baselineListener)
          findViewById<CheckBox>(R.id.glCheckBox).setOnCheckedChangeListener(SessionFlagCheckedListener.glListener)
          findViewById<CheckBox>(R.id.forceIFrameCheckBox).setOnCheckedChangeListener(SessionFlagCheckedListener(2))
          // Camera settings start disabled; onPreviewStopped enables them again.
          setChildrenEnabled(false, findViewById<LinearLayout>(R.id.cameraSettingsLayout))
          // The surface is registered with the settings before the service is started.
          StreamSettings.getInstance().surface = findViewById<SurfaceView>(R.id.surfaceView)
          this.startService(Intent(this, WebCamRtspServer::class.java))
          // Binding is attempted only when MediaUtils reports the service running; otherwise no
          // connection is made here and onStart's check is the next chance.
          if (MediaUtils.isServiceRunning(this, WebCamRtspServer::class.java))
            this.bound = this.bindService(
                Intent(this, WebCamRtspServer::class.java),
                this.serviceConnection,
                Context.BIND_AUTO_CREATE
            )
          // The counter and byte total are boxed in mutable Ref holders, both starting at zero, so
          // StatsCallback can keep updating them across callbacks.
          val totalBytes = Ref.LongRef()
          totalBytes.element = 0L
          val counter = Ref.IntRef()
          counter.element = 0
          StreamMonitor.getInstance().listener = StatsCallback(this, counter, totalBytes)
        } else {
          ActivityCompat.requestPermissions(this,
              arrayOf(Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA), 100)
        }
      } else {
        this.finish()
      }
    }
  }

  override fun onStart() {
    super.onStart()
    this.wakeLock.acquire()
    if (MediaUtils.isServiceRunning(this, WebCamRtspServer::class.java))
      this.bound = this.bindService(
          Intent(this, WebCamRtspServer::class.java),
          this.serviceConnection,
          Context.BIND_AUTO_CREATE
      )
    // Starts the refresh loop at once; it reposts itself every 1000 ms until onStop clears the
    // handler.
    this.handler.post(this.bitrateUpdater)
    val sc = findViewById<SegmentedControl>(R.id.resolution_segmented_control)
    // A height of exactly 720 selects segment 1; every other height selects segment 0.
    if (StreamSettings.getInstance().encoder.height == 720) {
      sc.setSelectedSegment(1)
    } else {
      sc.setSelectedSegment(0)
    }
    // register the resolution listener, creating the listener list on first use
    val notifier = sc.controllerComponent.notifier
    // The notifier's list may be null, so one is created; the contains check stops repeated
    // onStart calls from adding the selector twice.
    var listeners = notifier.listeners
    if (listeners == null) {
      listeners = ArrayList()
    }
    notifier.listeners = listeners
    if (!listeners.contains(VideoResolutionSelector.INSTANCE)) listeners.add(VideoResolutionSelector.INSTANCE)
    // Bitrate 100..10000 kbps maps onto 0..1; e.g. 2,000,000 bps gives 2000 kbps, and (2000 - 100)
    // / 9900 ≈ 0.19. The division by 1000 truncates.
    val defaultPercentBitrate = ((StreamSettings.getInstance().encoder.bitrate / 1000) - 100) * (1.0f/9900.0f);
    // Each runnable is posted to its bar so it runs later on the UI thread; the first argument
    // picks which bar it sets.
    findViewById<SeekBar>(R.id.bitrateSeekBar).post(SeekBarProgressRunnable(0, defaultPercentBitrate, this))
    // Framerate 15..30 maps onto 0..1, as in FramerateSeekListener; e.g. 30 fps gives (30 - 15) / 15 = 1.0.
    val defaultPercentFramerate = (StreamSettings.getInstance().encoder.framerate - 15) * (1.0f/15.0f);
    findViewById<SeekBar>(R.id.framerateSeekBar).post(SeekBarProgressRunnable(1, defaultPercentFramerate, this))
    // Keyframe interval -1..54 maps onto 0..1; e.g. 9 gives (9 + 1) / 55 ≈ 0.18.
    val defaultPercentKeyframeInterval = (StreamSettings.getInstance().encoder.keyframeInterval - (-1)) * (1.0f/55.0f);
    // Posted before the progress runnable on the same view, so it runs first in that queue.
    findViewById<SeekBar>(R.id.keyframeSeekBar).post(SeekBarInitRunnable(this))
    findViewById<SeekBar>(R.id.keyframeSeekBar).post(SeekBarProgressRunnable(2, defaultPercentKeyframeInterval, this))
    // Frame refresh -1..200 maps onto 0..1; e.g. 99 gives 100 / 201 ≈ 0.50.
    val defaultPercentFrameRefresh = (StreamSettings.getInstance().encoder.frameRefreshInterval - (-1)) * (1.0f/201.0f)
    findViewById<SeekBar>(R.id.frameRefreshSeekBar).post(SeekBarProgressRunnable(3, defaultPercentFrameRefresh, this))
    // Latency -1..99 maps onto 0..1; e.g. 49 gives 50 / 100 = 0.5.
    val defaultPercentLatency = (StreamSettings.getInstance().encoder.run { this.latency - (-1) } * (1.0f/100.0f))
    findViewById<SeekBar>(R.id.latencySeekBar).post(SeekBarProgressRunnable(4, defaultPercentLatency, this))
    // Setting isChecked fires an attached OnCheckedChangeListener whenever the state actually
    // changes.
    findViewById<CheckBox>(R.id.baselineCheckBox).run {
      this.isChecked = StreamSettings.getInstance().encoder.baseline
    }
    findViewById<CheckBox>(R.id.glCheckBox).run {
      this.isChecked = StreamSettings.getInstance().encoder.glEnabled
    }
    findViewById<CheckBox>(R.id.forceIFrameCheckBox).run {
      this.isChecked = StreamSettings.getInstance().encoder.forceIFrame
    }
  }

  override fun onStop() {
    super.onStop()
    if (this.wakeLock.isHeld)
      // Releasing a reference-counted wake lock that is not held throws, hence the isHeld check.
      this.wakeLock.release()
    // Stop and listener removal happen only when a server was delivered by onServiceConnected;
    // the binding is released whenever one was made, delivered or not.
    this.rtspServer?.run {
      this.stop()
      this.removeListener(this@MainActivity.serverListener)
      this.camera.setPreviewListener(null)
    }
    if (this.bound) this.unbindService(this.serviceConnection)
    // Reset so a later onStop does not unbind again.
    this.bound = false
    // Removes the pending refresh loop and anything else posted to this handler.
    this.handler.removeCallbacksAndMessages(null)
  }

  // enables or disables all nested views, leaving the qcom checkbox untouched
  fun setChildrenEnabled(enabled: Boolean, v: ViewGroup) {
    for (index in 0 until v.childCount) {
      val child = v.getChildAt(index)
      if (child != findViewById<CheckBox>(R.id.qcomCheckBox)) {
        child.isEnabled = enabled
        if (child is ViewGroup) {
          setChildrenEnabled(enabled, child)
        }
      }
    }
  }

  /**
   * Public wrapper around findViewById.
   */
  fun findView(id: Int): View = findViewById(id)

  private val serviceConnection = object : ServiceConnection {
    override fun onServiceConnected(componentName: ComponentName, binder: IBinder) {
      // The binder must be RtspServer.LocalBinder and its server a WebCamRtspServer; any other
      // type makes these casts throw ClassCastException.
      val server = (binder as RtspServer.LocalBinder).server;
      this@MainActivity.rtspServer = server as WebCamRtspServer;
      // Listeners are attached before start so the first port failure reaches onError.
      this@MainActivity.rtspServer?.addListener(this@MainActivity.serverListener);
      this@MainActivity.rtspServer?.run {
        this.camera.setPreviewListener(this@MainActivity.streamCallback);
      };
      this@MainActivity.rtspServer?.start();
      // The URL shows the port in effect at this moment; a later port bump in onError does not
      // refresh it.
      this@MainActivity.updateServerUi(true);
    }
    override fun onServiceDisconnected(componentName: ComponentName) {
      // Only the reference is cleared; bound stays true, so onStop still unbinds.
      this@MainActivity.rtspServer = null
    }
  };

  private val serverListener = object : RtspServer.Listener {

    override fun onError(server: RtspServer, ex: Exception, code: Int) {
      // retry on the next port
      if (code == 0) {
        this@MainActivity.rtspServer?.run {
          this.port++
        }
        this@MainActivity.rtspServer?.start()
      }
    }

    override fun onMessage(server: RtspServer, code: Int) {
      Log.d(tag, "Got message")
      // Code 3 stops the network service advertiser; code 2 is acknowledged and ignored, and every
      // other code is only logged.
      when (code) {
        2 -> {
          // nothing to do for this message
        }
        3 -> {
          this@MainActivity.discoveryManager.stop()
        }
        else -> Log.d(tag, "Unhandled message")
      }
    }
  }

  fun updateServerUi(status: Boolean) {
    this.streaming = status
    if (status) {
      this.findViewById<Button>(R.id.startButton).text = "Stop RTSP server"
      var ip: String
      val wifiManager = webCamApp.applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager;
      val wifiInfo = wifiManager.connectionInfo;
      // A networkId of -1 means Wi-Fi is not joined to a configured network, so the interface scan
      // is used instead.
      if (wifiInfo != null && wifiInfo.networkId > -1) {
        val usableAddress = wifiInfo.ipAddress;
        // The address int holds its first octet in the lowest byte; e.g. 0x0100A8C0 becomes
        // 192.168.0.1.
        ip = String.format(Locale.ENGLISH, "%d.%d.%d.%d",
            usableAddress and 0xff, usableAddress shr 8 and 0xff, usableAddress shr 16 and 0xff, usableAddress shr 24 and 0xff
        )
      } else {
        // no wifi: take the first non-loopback IPv4 address of any interface
        ip = ""
        try {
          loop@ for (intf in Collections.list(NetworkInterface.getNetworkInterfaces())) {
            for (addr in Collections.list(intf.inetAddresses)) {
              if (!addr.isLoopbackAddress) {
                val sAddr = addr.hostAddress;
                // An address containing a colon is IPv6 and is skipped.
                if (sAddr.indexOf(':') < 0) {
                  ip = sAddr;
                  break@loop
                }
              }
            }
          }
        } catch (ignore : Exception) {
        }
      }
      findViewById<TextView>(R.id.ipTextView).text = "rtsp://"
      findViewById<TextView>(R.id.ipTextView).append(ip)
      findViewById<TextView>(R.id.ipTextView).append(":" + rtspServer!!.port)
    } else {
      this.findViewById<Button>(R.id.startButton).text = "Start RTSP server";
    }
  }

  private val bitrateUpdater: Runnable = object : Runnable {
    override fun run() {
      var bitrate= 0L
      this@MainActivity.rtspServer?.run {
        if (this.isStreaming) {
          // Integer division turns bits per second into kbps; e.g. 1,500,000 shows "1500 kbps".
          bitrate = this.bitrate
          this@MainActivity.findViewById<TextView>(R.id.bitrateTextView).setText("" + bitrate / 1000 + " kbps")
        } else
          this@MainActivity.findViewById<TextView>(R.id.bitrateTextView).setText("0 kbps")
      } ?: this@MainActivity.findViewById<TextView>(R.id.bitrateTextView).setText("0 kbps")
      // Already on the UI thread here, so runOnUiThread runs StatusUpdater immediately.
      this@MainActivity.runOnUiThread(StatusUpdater(this@MainActivity))
      this@MainActivity.handler.postDelayed(this, 1000)
      this@MainActivity.findViewById<TextView>(R.id.encoderNameTextView).setText(StreamMonitor.getInstance().name)
    }
  }

  /**
   * Each preview callback moves its view changes onto the UI thread with runOnUiThread, whatever
   * thread calls it.
   */
  private val streamCallback = object: PreviewListener {
    override fun onPreviewStarted() {
      this@MainActivity.runOnUiThread {
        setChildrenEnabled(false, this@MainActivity.findViewById<LinearLayout>(R.id.cameraSettingsLayout))
      }
    }
    override fun onPreviewStopped() {
      this@MainActivity.runOnUiThread {
        // The qcom checkbox is disabled by name because setChildrenEnabled skips it.
        this@MainActivity.findViewById<CheckBox>(R.id.qcomCheckBox).isEnabled = false
        setChildrenEnabled(true, this@MainActivity.findViewById<LinearLayout>(R.id.cameraSettingsLayout))
      }
    }
  }

}
