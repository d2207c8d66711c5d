/*
 * Static helpers that give Robolectric the device state the app expects and drive the app over
 * time. deviceState grants install permissions, lists the process as foreground and posts a
 * battery broadcast. hostService creates and binds a service ahead of the app's own calls. The
 * static services list and deliverServiceStarts turn the start and stop intents Robolectric
 * records into onStartCommand and destroy. idle, runFor and until all call deliverServiceStarts
 * around the looper, and reset must clear the shared state between tests.
 */
package host;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.os.BatteryManager;
import android.os.IBinder;
import android.os.Looper;
import android.os.Process;
import android.view.Display;
import android.view.Surface;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowActivityManager;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDisplay;
import org.robolectric.shadows.ShadowNsdManager;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.function.BooleanSupplier;

/**
 * What a device does for the app and Robolectric does not by itself: runtime permissions, a
 * running foreground app process, the androidx.startup provider, started and bound services, and
 * letting real time pass while the main looper (PAUSED mode) runs what is due.
 */
public final class AppHost {
    private AppHost() {}

    /**
     * Every service hosted since the last reset, running or destroyed. It is guarded by its own
     * monitor and read by listRunningServices and deliverServiceStarts.
     */
    static final List<HostedService<?>> services = new ArrayList<>();

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Runtime ("dangerous") permissions: granted by the user, not at install. */
    static final Set<String> RUNTIME_PERMISSIONS = new HashSet<>(Arrays.asList(
            Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO,
            Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.READ_PHONE_STATE, Manifest.permission.POST_NOTIFICATIONS,
            Manifest.permission.NEARBY_WIFI_DEVICES, Manifest.permission.BLUETOOTH_CONNECT));

    /**
     * Grants what a device grants at install: every permission the manifest asks for except the
     * runtime ones (INTERNET, ACCESS_NETWORK_STATE, WAKE_LOCK, ...). Robolectric grants none.
     */
    public static void grantInstallPermissions() {
        List<String> normal = new ArrayList<>(requestedPermissions());
        // Install-time permissions are the requested ones minus this set, so a dangerous
        // permission missing from RUNTIME_PERMISSIONS would be granted here without any request.
        normal.removeAll(RUNTIME_PERMISSIONS);
        grantPermissions(normal.toArray(new String[0]));
    }

    /**
     * The permissions the manifest asks for on the running SDK (a uses-permission whose
     * maxSdkVersion is below it is left out, as on a device).
     */
    static List<String> requestedPermissions() {
        try {
            PackageInfo info = app().getPackageManager().getPackageInfo(app().getPackageName(), PackageManager.GET_PERMISSIONS);
            // requestedPermissions is null when the manifest asks for nothing, so an empty list is
            // returned instead.
            return info.requestedPermissions == null ? Collections.emptyList() : Arrays.asList(info.requestedPermissions);
        } catch (PackageManager.NameNotFoundException e) {
            // Rethrown unchecked, since without the app's own package there is nothing to run
            // against.
            throw new IllegalStateException(e);
        }
    }

    /** Grants permissions (e.g. Manifest.permission.CAMERA, as the user would in the dialog). */
    public static void grantPermissions(String... permissions) {
        shadowOf(app()).grantPermissions(permissions);
    }

    /**
     * Lists the app's process in ActivityManager.getRunningAppProcesses with the given importance
     * (e.g. RunningAppProcessInfo.IMPORTANCE_FOREGROUND).
     */
    public static void runningProcess(int importance) {
        ActivityManager.RunningAppProcessInfo p = new ActivityManager.RunningAppProcessInfo();
        p.processName = app().getPackageName();
        p.pid = Process.myPid();
        p.uid = Process.myUid();
        p.pkgList = new String[] {app().getPackageName()};
        p.importance = importance;
        // Replaces the whole process list with this one entry, so a later call changes the
        // importance instead of adding a second process.
        activityManager().setProcesses(Collections.singletonList(p));
    }

    /**
     * The sticky ACTION_BATTERY_CHANGED broadcast a device always has (registerReceiver(null, ...)
     * returns it): battery level in percent and EXTRA_PLUGGED (0, or BatteryManager.BATTERY_PLUGGED_*).
     */
    public static void battery(int levelPercent, int plugged) {
        Intent i = new Intent(Intent.ACTION_BATTERY_CHANGED);
        i.putExtra(BatteryManager.EXTRA_PRESENT, true);
        i.putExtra(BatteryManager.EXTRA_LEVEL, levelPercent);
        // With EXTRA_SCALE at 100 the level is read directly as a percentage; for example, level
        // 80 means 80 %.
        i.putExtra(BatteryManager.EXTRA_SCALE, 100);
        i.putExtra(BatteryManager.EXTRA_PLUGGED, plugged);
        // Any nonzero plugged value counts as charging, 0 as discharging.
        i.putExtra(BatteryManager.EXTRA_STATUS, plugged != 0 ? BatteryManager.BATTERY_STATUS_CHARGING
                : BatteryManager.BATTERY_STATUS_DISCHARGING);
        i.putExtra(BatteryManager.EXTRA_HEALTH, BatteryManager.BATTERY_HEALTH_GOOD);
        i.putExtra(BatteryManager.EXTRA_TEMPERATURE, 300);
        i.putExtra(BatteryManager.EXTRA_VOLTAGE, 4100);
        // Sent sticky, so a receiver registered later, or registerReceiver with a null receiver,
        // still gets this latest intent.
        app().sendStickyBroadcast(i);
    }

    /**
     * The device state the app reads and Robolectric leaves out: install-time permissions, the
     * app's process in the foreground and a battery at 80 % on USB power.
     */
    public static void deviceState() {
        grantInstallPermissions();
        foregroundProcess();
        battery(80, BatteryManager.BATTERY_PLUGGED_USB);
    }

    /**
     * Turns the device: landscape (display rotation 90 degrees, "land" resources) or portrait
     * (rotation 0), as a phone standing on its side or upright. Call before launching an activity.
     */
    public static void orientation(boolean landscape) {
        // The "+" adds the qualifier to the current ones instead of replacing them. The display
        // rotation is set alongside it so that resources and Display agree.
        RuntimeEnvironment.setQualifiers(landscape ? "+land" : "+port");
        Display display = ShadowDisplay.getDefaultDisplay();
        shadowOf(display).setRotation(landscape ? Surface.ROTATION_90 : Surface.ROTATION_0);
    }

    /** The app's process in the foreground. */
    public static void foregroundProcess() {
        runningProcess(ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND);
    }

    static ShadowActivityManager activityManager() {
        return shadowOf((ActivityManager) app().getSystemService(Context.ACTIVITY_SERVICE));
    }

    /**
     * Creates the androidx.startup InitializationProvider of the manifest (authority
     * {@code <package>.androidx-startup}), which runs its initializers (ProcessLifecycleOwner).
     * Robolectric creates no manifest ContentProvider by itself.
     */
    @SuppressWarnings("unchecked")
    public static ContentProvider startupProvider() {
        try {
            // Loaded by name so these helpers compile without androidx.startup; a missing library
            // only shows when this method is called.
            Class<? extends ContentProvider> c = (Class<? extends ContentProvider>) Class.forName("androidx.startup.InitializationProvider");
            // The authority has to match the manifest's provider entry: the package name plus
            // ".androidx-startup".
            return Robolectric.setupContentProvider(c, app().getPackageName() + ".androidx-startup");
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException("androidx.startup is not on the class path", e);
        }
    }

    /**
     * A service of the app as the system would run it once the app starts it: created
     * (onCreate), listed in ActivityManager.getRunningServices, bound (onBind) so that
     * bindService delivers onServiceConnected with its binder, and given onStartCommand for every
     * startService intent of the app ({@link #idle()} hands them on).
     *
     * <p>Robolectric's bindService hands over the binder registered beforehand, so onCreate and
     * onBind run here, before the app's startService/bindService; on a device they run after the
     * calling activity callback returns. Robolectric records each bindService intent among the
     * started services too, so each bindService of the app also gives one onStartCommand.
     * unbindService does not call onServiceDisconnected (as on a device).
     */
    public static <S extends Service> HostedService<S> hostService(Class<S> serviceClass) {
        // Makes unbindService leave the app's ServiceConnection without an onServiceDisconnected
        // call.
        shadowOf(app()).setUnbindServiceCallsOnServiceDisconnected(false);
        HostedService<S> h = new HostedService<>(serviceClass);
        synchronized (services) {
            services.add(h);
        }
        h.create();
        // Publishes the new service in ActivityManager.getRunningServices at once, before the app
        // asks.
        listRunningServices();
        return h;
    }

    /** One hosted service. */
    public static final class HostedService<S extends Service> {
        public final Class<S> serviceClass;
        public final ComponentName component;
        public ServiceController<S> controller;
        public IBinder binder;
        /** startService intents of the app handed on as onStartCommand. */
        public int starts;
        /**
         * True between create and destroy. onStart creates the service again when it is false, and
         * destroy does nothing when it is already false.
         */
        private boolean running;

        HostedService(Class<S> serviceClass) {
            this.serviceClass = serviceClass;
            this.component = new ComponentName(app(), serviceClass);
        }

        public S service() {
            return controller.get();
        }

        public boolean isRunning() {
            return running;
        }

        void create() {
            Intent intent = new Intent().setComponent(component);
            controller = Robolectric.buildService(serviceClass, intent).create();
            // onBind is called directly and its binder registered for the component, so the app's
            // later bindService receives this binder without any further onBind.
            binder = controller.get().onBind(intent);
            shadowOf(app()).setComponentNameAndServiceForBindService(component, binder);
            running = true;
        }

        void onStart(Intent intent) {
            if (!running) create();
            // starts counts deliveries and also serves as the startId, so the first intent gets
            // startId 1 and the next 2.
            controller.withIntent(intent).startCommand(0, ++starts);
        }

        /** Unbinds and destroys the service (onUnbind, onDestroy) and takes it off the lists. */
        public void destroy() {
            // Returns at once when already destroyed, so a recorded stopService and a tearDown can
            // both call this.
            if (!running) return;
            running = false;
            // Unbinds first so onUnbind comes before onDestroy.
            controller.unbind().destroy();
            listRunningServices();
        }
    }

    static void listRunningServices() {
        List<ActivityManager.RunningServiceInfo> list = new ArrayList<>();
        synchronized (services) {
            for (HostedService<?> h : services) {
                // Destroyed services stay in services but are left out here, so getRunningServices
                // shows only running ones.
                if (!h.isRunning()) continue;
                ActivityManager.RunningServiceInfo i = new ActivityManager.RunningServiceInfo();
                i.service = h.component;
                i.process = app().getPackageName();
                i.pid = Process.myPid();
                i.uid = Process.myUid();
                i.started = true;
                // activeSince is set to the current time on every rebuild of the list.
                i.activeSince = android.os.SystemClock.elapsedRealtime();
                list.add(i);
            }
        }
        activityManager().setServices(list);
    }

    /** Hands the app's recorded startService intents to the hosted services (onStartCommand). */
    public static void deliverServiceStarts() {
        ShadowApplication a = shadowOf(app());
        Intent intent;
        // Drains every recorded start. A start for a destroyed hosted service creates it again; a
        // start for a component that is not hosted is consumed and dropped.
        while ((intent = a.getNextStartedService()) != null) {
            ComponentName c = intent.getComponent();
            synchronized (services) {
                for (HostedService<?> h : services) {
                    if (h.component.equals(c)) h.onStart(intent);
                }
            }
        }
        Intent stop;
        // Stops are handled after all starts, so a start and a stop recorded in the same round
        // leave the service destroyed.
        while ((stop = a.getNextStoppedService()) != null) {
            synchronized (services) {
                for (HostedService<?> h : services) {
                    if (h.component.equals(stop.getComponent())) h.destroy();
                }
            }
        }
    }

    /** Runs what the main looper has due now (and hands on service starts). */
    public static void idle() {
        // Delivering before idling lets starts sent earlier reach services before looper tasks
        // run. Delivering after hands on the starts those tasks posted before returning.
        deliverServiceStarts();
        shadowOf(Looper.getMainLooper()).idle();
        deliverServiceStarts();
    }

    /**
     * Lets {@code millis} of real time pass while the main looper runs: every {@code stepMs} the
     * thread sleeps, then advances the looper's clock (SystemClock, and System.nanoTime /
     * currentTimeMillis as Android's classes see them; the app's classes see wall-clock time) by
     * the same amount and runs what is due.
     * {@code each} (may be null) runs on this thread after every step.
     */
    public static void runFor(long millis, long stepMs, Runnable each) {
        // The deadline uses nanoTime, which only moves forward, so wall-clock changes do not
        // stretch or cut the run.
        long end = System.nanoTime() + millis * 1_000_000L;
        while (System.nanoTime() < end) {
            long t0 = System.nanoTime();
            try {
                Thread.sleep(stepMs);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                // Keeps the interrupt flag set and ends early so the caller can see the
                // interruption.
                return;
            }
            deliverServiceStarts();
            // The looper advances by the time actually slept, not by stepMs, so its clock keeps
            // pace with real time; the floor of 1 ms guarantees each step moves it forward. For
            // example, stepMs 20 with a sleep that took 23 ms advances 23 ms.
            long elapsed = Math.max(1, (System.nanoTime() - t0) / 1_000_000L);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(elapsed));
            deliverServiceStarts();
            if (each != null) each.run();
        }
    }

    /** Runs the looper as time passes ({@link #runFor}) until the condition holds; fails after 30 s. */
    public static void until(BooleanSupplier condition) {
        long end = System.nanoTime() + 30_000_000_000L;
        while (!condition.getAsBoolean()) {
            if (System.nanoTime() > end) throw new AssertionError("condition not met in 30 s");
            // Each round lets about 20 ms pass in 10 ms steps, so the condition is rechecked only
            // between rounds.
            runFor(20, 10, null);
        }
    }

    /** The service the app registered with NsdManager under this device's id as "_XSplitCam._tcp", or null. */
    public static NsdServiceInfo advertised() {
        ShadowNsdManager s = shadowOf(app().getSystemService(NsdManager.class));
        NsdServiceInfo key = new NsdServiceInfo();
        // The lookup key pairs DeviceHost's fixed ANDROID_ID as service name with the service
        // type; the registration is found only under exactly that pair.
        key.setServiceName(DeviceHost.ANDROID_ID);
        key.setServiceType("_XSplitCam._tcp");
        NsdManager.RegistrationListener l = s.getRegistrationListener(key);
        // No listener registered for the key means nothing is advertised, hence null.
        return l == null ? null : s.getRegisteredServiceInfo(l);
    }

    /** A TXT attribute of {@link #advertised()} as UTF-8 text; "" when nothing is advertised. */
    public static String advertised(String attribute) {
        NsdServiceInfo i = advertised();
        return i == null ? "" : new String(i.getAttributes().get(attribute), java.nio.charset.StandardCharsets.UTF_8);
    }

    /**
     * The last request answered for each activity, so the same request is not answered twice. Weak
     * keys let finished activities be collected.
     */
    static final Map<Activity, ShadowActivity.PermissionsRequest> answered = new WeakHashMap<>();

    /**
     * Answers the activity's last permission request, as a person in the system dialog would:
     * grants (or denies) the requested permissions and calls onRequestPermissionsResult. As on a
     * device, a permission the manifest does not ask for on the running SDK is denied. Returns
     * false when there is no request not yet answered. (Robolectric records requestPermissions
     * and calls nothing back.)
     */
    public static boolean answerPermissionRequest(Activity activity, boolean grant) {
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // Robolectric keeps returning the last request after it is answered, so comparing with the
        // remembered one tells a repeat apart. This is why a second call in a test returns false.
        if (request == null || answered.get(activity) == request) return false;
        answered.put(activity, request);
        for (String p : request.requestedPermissions) {
            // A permission is granted only when the answer is yes and the manifest asks for it on
            // this SDK. Every other one is denied explicitly, so a permission held before is
            // withdrawn on a no.
            if (grant && requestedPermissions().contains(p)) {
                grantPermissions(p);
            } else {
                shadowOf(app()).denyPermissions(p);
            }
        }
        int[] results = new int[request.requestedPermissions.length];
        for (int i = 0; i < results.length; i++) {
            // Results are read back from checkSelfPermission, so they report the state after
            // granting, including permissions held before the request.
            results[i] = activity.checkSelfPermission(request.requestedPermissions[i]);
        }
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
        // Runs what onRequestPermissionsResult posted, such as starting a service, before
        // returning.
        idle();
        return true;
    }

    /**
     * Launches an activity through create, start, postCreate, resume and visible (Robolectric's
     * setup()), with the looper idled after.
     */
    public static <A extends Activity> ActivityController<A> launch(Class<A> activityClass) {
        // Idling after setup() runs the tasks those lifecycle steps posted and hands on any
        // service starts they recorded.
        ActivityController<A> c = Robolectric.buildActivity(activityClass).setup();
        idle();
        return c;
    }

    /** Forgets the hosted services and answered requests (DeviceHost does it before each test). */
    public static void reset() {
        // Forgets hosted services without destroying them; ActivityManager's services list stays
        // as it was last set.
        synchronized (services) {
            services.clear();
        }
        answered.clear();
    }
}
