/*
 * Foreground service that listens for screen-mirroring connections and follows display changes.
 * onCreate registers a receiver for the stop action. On Android O and later it also posts a
 * foreground notification whose Quit button sends that same action. It then refreshes the encoder
 * configuration and orientation, stores the current rotation in StreamSettings and registers a
 * display listener on the main looper. A stop broadcast notifies mirrorListeners with state 5 and
 * stops the service, and onDestroy unregisters both the receiver and the listener.
 */
package com.valrevex.streaming.rtsp;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.hardware.display.DisplayManager;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;
import android.view.WindowManager;

import app.camera.Config;
import app.camera.OrientationHelper;
import app.resources.ResourceIds;
import app.screenrecord.PermissionWaiter;
import app.stream.Session;
import app.stream.StreamSettings;
import rtsp.display.ServerDisplayListener;

import java.util.LinkedList;
import java.util.WeakHashMap;

public class RtspScreenMirrorServer extends Service {
    public interface MirrorListener {
        void onMirrorEvent(RtspScreenMirrorServer service, int state);
    }

    /**
     * Keys are held weakly, so sessions no longer referenced elsewhere drop out of this map.
     */
    public WeakHashMap<Session, Object> sessions = new WeakHashMap<>(2);

    public final IBinder binder = new LocalBinder();
    /**
     * Guarded by synchronizing on the list itself, as notifyListeners does.
     */
    public final LinkedList<RtspScreenMirrorServer.MirrorListener> mirrorListeners = new LinkedList<>();

    public class LocalBinder extends Binder {

    }

    public PermissionWaiter permissionWaiter = new PermissionWaiter();
    public OrientationHelper serverState = new OrientationHelper();
    public RtspScreenMirrorServer.StopReceiver stopReceiver = new StopReceiver(this);
    public ServerDisplayListener displayListener;


    @Override
    public void onCreate() {
        // Registered before the notification is built so its Quit action has a receiver; onDestroy
        // unregisters it.
        registerReceiver(stopReceiver, new IntentFilter("com.valrevex.streaming.rtsp.RtspScreenMirrorServer.STOP_SERVICE"));
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Intent intent = new Intent("com.valrevex.streaming.rtsp.RtspScreenMirrorServer.STOP_SERVICE");
            // FLAG_CANCEL_CURRENT discards any earlier pending intent with request code 100 for
            // this action before creating a new one.
            PendingIntent stopIntent = PendingIntent.getBroadcast(this, 100, intent, PendingIntent.FLAG_CANCEL_CURRENT);

            // Notification channels exist only from Android O, hence the version check; on older
            // versions the service runs without this notification.
            NotificationChannel channel = new NotificationChannel("screencast_service", "Screencasting notifications", NotificationManager.IMPORTANCE_NONE);
            channel.setLightColor(Color.BLUE);
            channel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
            ((NotificationManager) (getSystemService(Context.NOTIFICATION_SERVICE))).createNotificationChannel(channel);

            Notification notification = new Notification.Builder(this, "screencast_service")
                    .setContentTitle("XSplit Connect Screen")
                    .setSmallIcon(ResourceIds.playstore_icon_s)
                    .setContentText("Service is listening for connections")
                    .addAction(ResourceIds.playstore_icon_copy, "Quit", stopIntent)
                    .build();


            // startForeground and notify use the same id 123, so they refer to one notification,
            // which stopForeground(true) later removes.
            startForeground(123, notification);
            ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).notify(123, notification);
        }

        // Refresh the private copy of the encoder configuration only when it differs
        OrientationHelper helper = serverState;
        Config encoderConfig = StreamSettings.getInstance().encoder;
        if (!helper.config.isSameAs(encoderConfig)) {
            helper.config = encoderConfig.clone();
        }
        serverState.updateOrientation(this);

        int rotation = ((WindowManager) getSystemService(Service.WINDOW_SERVICE)).getDefaultDisplay().getRotation();
        // Records the display rotation as it is when the service starts.
        StreamSettings.getInstance().mode = rotation;

        ServerDisplayListener serverDisplayListener = new ServerDisplayListener(this);
        displayListener = serverDisplayListener;
        // Display events are delivered on the main thread through this handler.
        Handler mainHandler = new Handler(Looper.getMainLooper());
        DisplayManager mgr = (DisplayManager) getSystemService(Context.DISPLAY_SERVICE);
        mgr.registerDisplayListener(serverDisplayListener, mainHandler);
    }

    /**
     * Iterates while holding the list's lock, so a listener must not add itself to or remove
     * itself from mirrorListeners inside onMirrorEvent, or the LinkedList iterator throws
     * ConcurrentModificationException.
     */
    public void notifyListeners(int state) {
        synchronized (mirrorListeners) {
            if (mirrorListeners.size() > 0) {
                for (RtspScreenMirrorServer.MirrorListener listener : mirrorListeners)
                    listener.onMirrorEvent(this, state);
            }
        }
    }


    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_STICKY asks the system to recreate the service after it is killed; the intent and
        // flags are ignored.
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onDestroy() {
        // Must mirror the registrations made in onCreate, since unregistering a receiver that was
        // never registered throws.
        unregisterReceiver(stopReceiver);
        ((DisplayManager) getSystemService(Context.DISPLAY_SERVICE)).unregisterDisplayListener(displayListener);
    }

    public class StopReceiver extends BroadcastReceiver {
        public RtspScreenMirrorServer server;

        public StopReceiver(RtspScreenMirrorServer server) {
            this.server = server;
        }


        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d("RtspServer", "Received quit message.");

            // Listeners hear about the stop while the service is still running, before it leaves
            // the foreground and stops itself.
            server.notifyListeners(5);
            server.stopForeground(true);
            server.stopSelf();
        }

    }
}
