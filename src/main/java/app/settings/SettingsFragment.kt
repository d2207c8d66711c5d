/*
 * Builds and drives the settings screen. onActivityCreated takes a snapshot of the encoder, port
 * and protocol, fills every row from AppSettings, StreamSettings, BrightnessPrefs and shared
 * preferences, and attaches a click, seek, text or radio listener to each control. onStart
 * subscribes to device updates from NsdServiceAdvertiser and binds to WebCamRtspServer, but only
 * when that service is already running. While the fragment is bound, the service connection and
 * the server listener keep two things in step with the server's connection state: the feedback
 * button's enabled flag and the device list's active marker. onStop undoes the subscription and
 * the binding, compares the snapshot with the current settings, and reports the result through
 * settingsCallback.
 */
package app.settings

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.content.pm.PackageManager
import android.media.MediaFormat
import android.os.Bundle
import android.os.IBinder
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.SeekBar
import android.widget.Switch
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.discovery.SingletonHolder
import app.brightness.BrightnessLevel
import app.brightness.BrightnessPrefs
import app.discovery.NsdServiceAdvertiser
import app.models.ModelEntry
import app.settings2.AppSettings
import app.stream.StreamSettings
import app.media.stream.hw.EncoderLister
import app.ui.adapters.DeviceAdapter
import app.ui.brightness.RadioClickListener
import app.ui.brightness.RadioGroupController
import app.ui.ids.ViewIds
import com.ralnezo.webcam.R
import com.dorbevo.WebCamRtspServer
import com.dorbevo.views.AlphaImageButton
import rtsp.display.RtspServer
import app.stream.MediaUtils.isServiceRunning
import unnamed.BrightnessModeClickListener
import unnamed.ConnectionToggleListener
import unnamed.NetworkToggleListener

/**
 * Views are looked up through requireView() each time they are used, so every method here that
 * touches a view must run while the fragment's view exists; otherwise requireView() throws.
 */
class SettingsFragment : androidx.fragment.app.Fragment() {

    /**
     * The host implements this; onFeedbackClick is forwarded from the feedback button's click
     * handler set at the end of onActivityCreated.
     */
    interface FeedbackListener {
        fun onFeedbackClick()
        fun onFeedbackEnabledChanged(enable: Boolean)
    }

    /**
     * Tag for the debug logs written in onMessage and onStop.
     */
    val logTag = SettingsFragment::class.java.simpleName
    /**
     * Both flags are recomputed in onStop from the snapshot in settingsCache and passed to
     * settingsCallback.
     */
    private var settingsChanged = false
    private var portChanged = false

    /**
     * Holds the encoder RadioButtons built in onActivityCreated; RadioClickListener and
     * updateEncoderChecks operate on its buttons list.
     */
    private val encoderGroup = RadioGroupController()
    /**
     * Holds the two protocol RadioButtons ("udp" and "tcp") built in onActivityCreated.
     */
    private val connectionGroup = RadioGroupController()

    /**
     * Set by the host; when it is null, clicking the feedback button has no effect.
     */
    @JvmField var feedbackListener: FeedbackListener? = null

    /**
     * Invoked from onStop with (settingsChanged, portChanged).
     */
    @JvmField var settingsCallback: ((Boolean, Boolean) -> Unit)? = null

    /**
     * Non-null only between onServiceConnected and either onServiceDisconnected or onStop;
     * updateDeviceSelection does nothing while it is null.
     */
    @JvmField var rtspServer: RtspServer? = null

    /**
     * Added to the server in onServiceConnected and removed on disconnect and in onStop, so it
     * receives messages only while this fragment is bound.
     */
    private val serverListener = object : RtspServer.Listener {
        override fun onError(server: RtspServer, e: java.lang.Exception, error: Int) {
        }

        override fun onMessage(server: RtspServer, status: Int) {
            // Server callbacks are not assumed to arrive on the main thread, so the view work is
            // posted to the UI thread; if the fragment has no activity, the message is dropped.
            activity?.runOnUiThread {
                // Status 0 enables the feedback button and 1 disables it; any other value is only
                // logged. In all three cases the device selection is refreshed afterwards.
                when (status) {
                    0 -> requireView().findViewById<Button>(ViewIds.feedbackButton).setEnabled(true)
                    1 -> requireView().findViewById<Button>(ViewIds.feedbackButton).setEnabled(false)
                    else -> Log.d(logTag, "Unhandled message")
                }
                updateDeviceSelection(this@SettingsFragment)
            }
        }
    }

    /**
     * Used for both bindService in onStart and unbindService in onStop.
     */
    private val serviceConnection = object : ServiceConnection {
        override fun onServiceConnected(name: ComponentName, service: IBinder) {
            // The binder must be an RtspServer.LocalBinder whose server is a WebCamRtspServer; any
            // other type makes this cast throw.
            rtspServer = (service as RtspServer.LocalBinder).server as WebCamRtspServer
            rtspServer?.addListener(serverListener)

            // This mirrors onMessage: the button is enabled while the server reports a
            // connection.
            requireView().findViewById<Button>(ViewIds.feedbackButton).setEnabled(rtspServer?.isConnected ?: true)
            // Marks the connected client's row in the device list now, instead of waiting for the
            // next server message.
            updateDeviceSelection(this@SettingsFragment)
        }

        override fun onServiceDisconnected(name: ComponentName) {
            // The listener is removed before the reference is cleared, because after the next line
            // there is no server left to remove it from.
            rtspServer?.removeListener(serverListener)
            rtspServer = null

            requireView().findViewById<Button>(ViewIds.feedbackButton).setEnabled(false)
            // rtspServer is null at this point, so this call returns without touching the device
            // flags.
            updateDeviceSelection(this@SettingsFragment)
        }
    }

    /**
     * Created in onActivityCreated; devicesCallback and updateDeviceSelection read it, so both
     * need onActivityCreated to have run first.
     */
    private lateinit var adapter: DeviceAdapter

    /**
     * The list argument is ignored. The adapter reloads AppSettings devices into a fresh mutable
     * list, so the adapter's list is separate from the one held by AppSettings.
     */
    private var devicesCallback: (List<ModelEntry>) -> Unit = {
        adapter.devices = AppSettings.getInstance().devices.toList().toMutableList()
        adapter.notifyDataSetChanged()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Inflate the layout for this fragment
        val view = inflater.inflate(R.layout.fragment_settings, container, false)

        // Each time insets are dispatched, the container's top, left and right margins are reset
        // to zero; the insets themselves are returned unchanged.
        view.setOnApplyWindowInsetsListener { _view, insets ->

            clearContainerMargins(this)
            return@setOnApplyWindowInsetsListener insets
        }

        return view
    }

    /**
     * Only AVC encoders whose names exactly match one of these strings get a row in the encoder
     * list.
     */
    private val supportedEncoders = arrayOf(
            "OMX.google.h264.encoder",
            "c2.android.avc.encoder",
            "OMX.Exynos.AVC.Encoder")

    /**
     * Snapshot of encoder, port and protocol taken in onActivityCreated; onStop compares it
     * against the live settings.
     */
    private lateinit var settingsCache: ItemHolder

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // The snapshot is taken before any listener is attached, so it holds the values as they
        // were when the screen opened.
        settingsCache = ItemHolder()
        settingsCache.encoder = AppSettings.getInstance().videoEncoder
        settingsCache.port = AppSettings.getInstance().serverPort
        settingsCache.protocol = AppSettings.getInstance().protocol

        // Offset the container by the system window insets
        activity?.window?.decorView?.rootWindowInsets?.let {
            // This runs only when the decor view currently has root insets; the bottom margin is
            // never changed.
            val params = requireView().findViewById<ConstraintLayout>(ViewIds.containerLayout)
                    .layoutParams as ConstraintLayout.LayoutParams
            params.topMargin = it.systemWindowInsetTop
            params.leftMargin = it.systemWindowInsetLeft
            params.rightMargin = it.systemWindowInsetRight
            requireView().findViewById<ConstraintLayout>(ViewIds.containerLayout)
                    .layoutParams = params
        }

        // Back button handler; it receives the fragment itself.
        requireView().findViewById<AlphaImageButton>(ViewIds.backButton).setOnClickListener(HideClickListener(this))

        // The saved state is applied before the listener is attached, so setting isChecked here
        // does not fire SettingsCheckListener.
        requireView().findViewById<Switch>(ViewIds.mirrorSwitch).isChecked =
                BrightnessPrefs.getInstance().isMirrorEnabled
        requireView().findViewById<Switch>(ViewIds.mirrorSwitch).setOnCheckedChangeListener(SettingsCheckListener.INSTANCE)

        // Each option row uses the same item layout: itemText is the label, actionButton takes the
        // click, and itemAccesory is the check mark.
        requireView().findViewById<View>(ViewIds.optionDisplayBlack).findViewById<TextView>(ViewIds.itemText).text = getString(R.string.optionDisplayBlack)
        requireView().findViewById<View>(ViewIds.optionDisplayDim).findViewById<TextView>(ViewIds.itemText).text = getString(R.string.optionDisplayDim)
        requireView().findViewById<View>(ViewIds.optionDisplayNormal).findViewById<TextView>(ViewIds.itemText).text = getString(R.string.optionDisplayNormal)
        requireView().findViewById<View>(ViewIds.optionDisplayBright).findViewById<TextView>(ViewIds.itemText).text = getString(R.string.optionDisplayBright)
        requireView().findViewById<View>(ViewIds.optionDisplayFullBright).findViewById<TextView>(ViewIds.itemText).text = getString(R.string.optionDisplayFullBright)

        // The indices 0 to 4 follow the row order from black to full bright.
        requireView().findViewById<View>(ViewIds.optionDisplayBlack).findViewById<Button>(ViewIds.actionButton).setOnClickListener(BrightnessModeClickListener(0, this))
        requireView().findViewById<View>(ViewIds.optionDisplayDim).findViewById<Button>(ViewIds.actionButton).setOnClickListener(BrightnessModeClickListener(1, this))
        requireView().findViewById<View>(ViewIds.optionDisplayNormal).findViewById<Button>(ViewIds.actionButton).setOnClickListener(BrightnessModeClickListener(2, this))
        requireView().findViewById<View>(ViewIds.optionDisplayBright).findViewById<Button>(ViewIds.actionButton).setOnClickListener(BrightnessModeClickListener(3, this))
        requireView().findViewById<View>(ViewIds.optionDisplayFullBright).findViewById<Button>(ViewIds.actionButton).setOnClickListener(BrightnessModeClickListener(4, this))

        // Shows the check mark for the saved level; applyDisplayOption also writes the level back
        // to BrightnessPrefs, and here that is the same value just read.
        applyDisplayOption(this, BrightnessPrefs.getInstance().status)

        // Automatic mode hides the manual details and puts the check mark on the automatic row;
        // manual mode does the reverse.
        if (AppSettings.getInstance().isAutomaticEncoder) {
            requireView().findViewById<View>(ViewIds.encoderManualDetails).setVisibility(View.GONE)
            (requireView().findViewById<View>(ViewIds.encoderAutomatic).findViewById<ImageView>(R.id.itemAccesory)).setVisibility(View.VISIBLE)
            (requireView().findViewById<View>(ViewIds.encoderManual).findViewById<ImageView>(R.id.itemAccesory)).setVisibility(View.GONE)
        } else {
            requireView().findViewById<View>(ViewIds.encoderManualDetails).setVisibility(View.VISIBLE)
            requireView().findViewById<View>(ViewIds.encoderAutomatic).findViewById<ImageView>(R.id.itemAccesory).setVisibility(View.GONE)
            requireView().findViewById<View>(ViewIds.encoderManual).findViewById<ImageView>(R.id.itemAccesory).setVisibility(View.VISIBLE)
        }

        requireView().findViewById<View>(ViewIds.encoderAutomatic).findViewById<TextView>(R.id.itemText).text = getString(R.string.automatic)
        requireView().findViewById<View>(ViewIds.encoderAutomatic).findViewById<Button>(R.id.actionButton).setOnClickListener(EncoderAutoClickListener(this))

        requireView().findViewById<View>(ViewIds.encoderManual).findViewById<TextView>(R.id.itemText).text = getString(R.string.manual)
        requireView().findViewById<View>(ViewIds.encoderManual).findViewById<Button>(R.id.actionButton).setOnClickListener(EncoderManualClickListener(this))

        // Integer division drops the remainder: a bitrate of 2,500,999 displays as "2500 kbps".
        requireView().findViewById<TextView>(ViewIds.bitrateTextView).setText("${StreamSettings.getInstance().encoder.bitrate / 1000} kbps")
        // The seek position is derived from the kbps value minus 100, scaled by the constant;
        // posting it runs the update later on the UI thread rather than during this call.
        requireView().findViewById<SeekBar>(ViewIds.bitrateSeekBar).post(BitrateSyncRunnable(this, (((StreamSettings.getInstance().encoder.bitrate / 1000) - 100f) * 0.000101010104f)))
        // The seek listener is attached after the initial position has been scheduled.
        requireView().findViewById<SeekBar>(ViewIds.bitrateSeekBar).setOnSeekBarChangeListener(BitrateSeekListener(this))

        // Automatic network mode is assumed when the key has never been stored.
        val preferences = SingletonHolder.getInstance().context.getSharedPreferences(
                AppSettings.prefsName, Context.MODE_PRIVATE)
        val automatic = preferences.getBoolean(AppSettings.getInstance().automaticNetworkKey, true)
        if (automatic) {
            requireView().findViewById<View>(ViewIds.networkManualDetails).setVisibility(View.GONE)
            (requireView().findViewById<View>(ViewIds.networkAutomatic).findViewById<ImageView>(R.id.itemAccesory)).setVisibility(View.VISIBLE)
            (requireView().findViewById<View>(ViewIds.networkManual).findViewById<ImageView>(R.id.itemAccesory)).setVisibility(View.GONE)
        } else {
            requireView().findViewById<View>(ViewIds.networkManualDetails).setVisibility(View.VISIBLE)
            (requireView().findViewById<View>(ViewIds.networkAutomatic).findViewById<ImageView>(R.id.itemAccesory)).setVisibility(View.GONE)
            (requireView().findViewById<View>(ViewIds.networkManual).findViewById<ImageView>(R.id.itemAccesory)).setVisibility(View.VISIBLE)
        }

        requireView().findViewById<View>(ViewIds.networkAutomatic).findViewById<TextView>(R.id.itemText).text = getString(R.string.automatic)
        // Index 0 selects automatic network mode and index 1 selects manual.
        requireView().findViewById<View>(ViewIds.networkAutomatic).findViewById<Button>(R.id.actionButton).setOnClickListener(NetworkToggleListener(0, this))

        requireView().findViewById<View>(ViewIds.networkManual).findViewById<TextView>(R.id.itemText).text = getString(R.string.manual)
        requireView().findViewById<View>(ViewIds.networkManual).findViewById<Button>(R.id.actionButton).setOnClickListener(NetworkToggleListener(1, this))

        // This field is named for bitrate but holds serverPort. onStop compares the saved port
        // against its cached value to set portChanged.
        requireView().findViewById<EditText>(ViewIds.bitrateEditText).setText(AppSettings.getInstance().serverPort.toString())
        // The watcher is attached after setText, so loading the initial port does not trigger it.
        requireView().findViewById<EditText>(ViewIds.bitrateEditText).addTextChangedListener(BitrateTextWatcher(this))

        requireView().findViewById<EditText>(ViewIds.bitrateEditText).setOnEditorActionListener(EditorActionListener(this))

        // Reads the same preferences file again, this time for connection mode, which also
        // defaults to automatic.
        val preferences1 = SingletonHolder.getInstance().context.getSharedPreferences(
                AppSettings.prefsName, Context.MODE_PRIVATE)
        val automatic1 = preferences1.getBoolean(AppSettings.getInstance().automaticConnectionKey, true)
        if (automatic1) {
            requireView().findViewById<View>(ViewIds.connectionManualDetails).setVisibility(View.GONE)
            (requireView().findViewById<View>(ViewIds.connectionAutomatic).findViewById<ImageView>(R.id.itemAccesory)).setVisibility(View.VISIBLE)
            (requireView().findViewById<View>(ViewIds.connectionManual).findViewById<ImageView>(R.id.itemAccesory)).setVisibility(View.GONE)
        } else {
            requireView().findViewById<View>(ViewIds.connectionManualDetails).setVisibility(View.VISIBLE)
            (requireView().findViewById<View>(ViewIds.connectionAutomatic).findViewById<ImageView>(R.id.itemAccesory)).setVisibility(View.GONE)
            (requireView().findViewById<View>(ViewIds.connectionManual).findViewById<ImageView>(R.id.itemAccesory)).setVisibility(View.VISIBLE)
        }

        requireView().findViewById<View>(ViewIds.connectionAutomatic).findViewById<TextView>(R.id.itemText).text = getString(R.string.automatic)
        // Index 0 selects automatic connection mode and index 1 selects manual.
        requireView().findViewById<View>(ViewIds.connectionAutomatic).findViewById<Button>(R.id.actionButton).setOnClickListener(ConnectionToggleListener(0, this))

        requireView().findViewById<View>(ViewIds.connectionManual).findViewById<TextView>(R.id.itemText).text = getString(R.string.manual)
        requireView().findViewById<View>(ViewIds.connectionManual).findViewById<Button>(R.id.actionButton).setOnClickListener(ConnectionToggleListener(1, this))

        // If none of the device's AVC encoders match supportedEncoders, no rows are added; if the
        // saved encoder is not among them, no button is checked.
        val availableEncoders = EncoderLister.findEncoders(MediaFormat.MIMETYPE_VIDEO_AVC)
        encoderGroup.listener = RadioChoiceHandler.INSTANCE
        for (item in availableEncoders) {
            if (supportedEncoders.contains(item.name)) {
                // Inflated without a parent; addView below places it in the encoders layout.
                val itemView = layoutInflater.inflate(R.layout.settings_encoder_item, null)
                itemView.findViewById<RadioButton>(ViewIds.checkBox).setText(item.name)
                if (item.name == AppSettings.getInstance().videoEncoder)
                    itemView.findViewById<RadioButton>(ViewIds.checkBox).setChecked(true)
                // Adding the button to the group lets RadioClickListener uncheck the others and
                // lets updateEncoderChecks reach it.
                encoderGroup.buttons.add(itemView.findViewById<RadioButton>(ViewIds.checkBox))
                itemView.findViewById<RadioButton>(ViewIds.checkBox)
                        .setOnClickListener(RadioClickListener(encoderGroup, itemView.findViewById<RadioButton>(ViewIds.checkBox)))
                requireView().findViewById<LinearLayout>(ViewIds.encodersLinearLayout).addView(itemView)
            }
        }

        // The saved protocol must equal one of these strings exactly for its button to start
        // checked.
        val protocols = arrayListOf("udp", "tcp")
        // Picks of protocol buttons are passed to ConnectionChoiceHandler.
        connectionGroup.listener = ConnectionChoiceHandler
        for (item in protocols) {
            val itemView = layoutInflater.inflate(R.layout.settings_encoder_item, null)
            itemView.findViewById<RadioButton>(ViewIds.checkBox).setText(item)
            if (item == AppSettings.getInstance().protocol)
                itemView.findViewById<RadioButton>(ViewIds.checkBox).setChecked(true)
            connectionGroup.buttons.add(itemView.findViewById<RadioButton>(ViewIds.checkBox))
            itemView.findViewById<RadioButton>(ViewIds.checkBox)
                    .setOnClickListener(RadioClickListener(connectionGroup, itemView.findViewById<RadioButton>(ViewIds.checkBox)))
            requireView().findViewById<LinearLayout>(ViewIds.connectionLinearLayout).addView(itemView)
        }

        // The adapter starts with its own copy of the device list, the same way devicesCallback
        // reloads it.
        adapter = DeviceAdapter(AppSettings.getInstance().devices.toList().toMutableList())
        requireView().findViewById<RecyclerView>(ViewIds.devicesRecyclerView).adapter = adapter
        requireView().findViewById<RecyclerView>(ViewIds.devicesRecyclerView).layoutManager = LinearLayoutManager(context)

        // The add-connection button gets a handler that receives the fragment itself.
        requireView().findViewById<Button>(ViewIds.addConnectionButton).setOnClickListener(ShowClickListener(this))

        // Version
        try {
            // If the fragment has no context, the version text is left as inflated.
            context?.let {
                val pInfo = it.packageManager.getPackageInfo(it.packageName, 0)
                requireView().findViewById<TextView>(ViewIds.versionTextView).text = pInfo.versionName
            }
        } catch (ex: PackageManager.NameNotFoundException) {
            // A missing package entry is printed and the version text stays unchanged.
            ex.printStackTrace()
        }

        // Forwards clicks to the host; the button's enabled state is controlled by the server
        // callbacks and by onStop.
        requireView().findViewById<Button>(ViewIds.feedbackButton).setOnClickListener {
            feedbackListener?.onFeedbackClick()
        }
    }

    companion object {

        /**
         * Sets the top, left and right margins to zero and assigns the params back; the
         * reassignment is what makes the layout use the new margins.
         */
        fun clearContainerMargins(d: SettingsFragment) {
            d.requireView().findViewById<ConstraintLayout>(ViewIds.containerLayout)
                    .layoutParams =
                    (d.requireView().findViewById<ConstraintLayout>(ViewIds.containerLayout)
                            .layoutParams as ConstraintLayout.LayoutParams)
                            .also {
                                it.topMargin = 0
                                it.leftMargin = 0
                                it.rightMargin = 0
                            }
        }

        /**
         * Static entry point that forwards to the instance method of the same name.
         */
        @JvmStatic fun applyDisplayOption(d: SettingsFragment, status: BrightnessLevel) {
            d.applyDisplayOption(status)
        }

        /**
         * Checks each button whose text equals the saved encoder and unchecks the rest; for
         * example, a saved "c2.android.avc.encoder" leaves only that row checked.
         */
        @JvmStatic fun updateEncoderChecks(d: SettingsFragment) {
            val group = d.encoderGroup
            val currentEncoder = AppSettings.getInstance().videoEncoder
            for (button in group.buttons)
                button.isChecked = (button.text == currentEncoder)
        }

        /**
         * Clears every device's active flag, then marks the first device whose uuid equals the
         * server's clientId, provided the server reports a connection. For example, with devices A
         * and B and clientId equal to B's uuid, only B ends up active.
         */
        fun updateDeviceSelection(d: SettingsFragment) {
            val thisRtspServer = d.rtspServer
            if (thisRtspServer != null) {
                for (i in d.adapter.devices) {
                    i.active = false
                }
                if (thisRtspServer.isConnected) {
                    val uuid = thisRtspServer.clientId
                    if (uuid != null) {
                        val known = d.adapter.devices.firstOrNull { it.uuid == uuid}
                        if (known != null) {
                            known.active = true
                        }
                    }
                }
                d.adapter.notifyDataSetChanged()
            }
        }
    }

    /**
     * Hides all five check marks first, so exactly one is visible after the when below.
     */
    fun applyDisplayOption(displayStream: BrightnessLevel) {
                requireView().findViewById<View>(ViewIds.optionDisplayBlack).findViewById<ImageView>(ViewIds.itemAccesory).visibility = View.GONE
                requireView().findViewById<View>(ViewIds.optionDisplayDim).findViewById<ImageView>(ViewIds.itemAccesory).visibility = View.GONE
                requireView().findViewById<View>(ViewIds.optionDisplayNormal).findViewById<ImageView>(ViewIds.itemAccesory).visibility = View.GONE
                requireView().findViewById<View>(ViewIds.optionDisplayBright).findViewById<ImageView>(ViewIds.itemAccesory).visibility = View.GONE
                requireView().findViewById<View>(ViewIds.optionDisplayFullBright).findViewById<ImageView>(ViewIds.itemAccesory).visibility = View.GONE

        when (displayStream) {
            BrightnessLevel.BLACK -> {
                requireView().findViewById<View>(ViewIds.optionDisplayBlack).findViewById<ImageView>(ViewIds.itemAccesory).visibility = View.VISIBLE
            }
            BrightnessLevel.DIM -> {
                requireView().findViewById<View>(ViewIds.optionDisplayDim).findViewById<ImageView>(ViewIds.itemAccesory).visibility = View.VISIBLE
            }
            BrightnessLevel.NORMAL -> {
                requireView().findViewById<View>(ViewIds.optionDisplayNormal).findViewById<ImageView>(ViewIds.itemAccesory).visibility = View.VISIBLE
            }
            BrightnessLevel.BRIGHT -> {
                requireView().findViewById<View>(ViewIds.optionDisplayBright).findViewById<ImageView>(ViewIds.itemAccesory).visibility = View.VISIBLE
            }
            BrightnessLevel.FULL_BRIGHT -> {
                requireView().findViewById<View>(ViewIds.optionDisplayFullBright).findViewById<ImageView>(ViewIds.itemAccesory).visibility = View.VISIBLE
            }
        }

        // Persists the level after the UI is updated, so the level shown and the stored level
        // match.
        BrightnessPrefs.getInstance().status = displayStream
    }

    /**
     * Despite the name, nothing is stored; each call looks the view up again through
     * requireView().
     */
    fun findCachedView(id: Int): View = requireView().findViewById(id)

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun onStart() {
        super.onStart()

        // Paired with removeListener in onStop, so device updates reach the adapter only while the
        // fragment is started.
        NsdServiceAdvertiser.getInstance().addListener(devicesCallback)

        // Throws if the fragment is not attached to an activity.
        val intent = Intent(activity!!, WebCamRtspServer::class.java)
        // If the service is not running, no binding is made and rtspServer stays null until a
        // later onStart.
        if (isServiceRunning(activity!!, WebCamRtspServer::class.java)) {
            activity!!.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE)
        }
    }

    override fun onStop() {
        super.onStop()

        NsdServiceAdvertiser.getInstance().removeListener(devicesCallback)
        try {
            // unbindService throws IllegalArgumentException when no binding was made in onStart;
            // the exception is logged and the two lines that follow are skipped.
            activity!!.unbindService(serviceConnection)
            rtspServer?.removeListener(serverListener)
            rtspServer = null
        } catch (e: java.lang.IllegalArgumentException) {
            Log.d(logTag, e.stackTrace.toString())
        }

        // The feedback button is disabled whenever the screen stops, whatever the connection
        // state.
        requireView().findViewById<Button>(ViewIds.feedbackButton).setEnabled(false)

        // Any difference in encoder, port or protocol from the snapshot taken in onActivityCreated
        // counts as a change; portChanged compares the port alone.
        if (settingsCache.encoder != AppSettings.getInstance().videoEncoder ||
            settingsCache.port != AppSettings.getInstance().serverPort ||
            settingsCache.protocol != AppSettings.getInstance().protocol) {
            // For example, changing the port from 1000 to 2000 reports (true, true), while
            // changing only the encoder reports (true, false).
            portChanged = settingsCache.port != AppSettings.getInstance().serverPort
            settingsChanged = true
        } else {
            settingsChanged = false
        }
        // The arguments are passed in the order (settingsChanged, portChanged).
        settingsCallback?.invoke(settingsChanged, portChanged)
    }
}
