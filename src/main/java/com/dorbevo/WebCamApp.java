/*
 * Sets up process-wide state when the application starts and tracks whether the app is in the
 * foreground. onCreate registers itself as a process lifecycle observer and publishes itself
 * through SingletonHolder and the static instance. It hands the application context to the
 * brightness and stream settings, picks an encoder and reads the device's Android ID. It then
 * initializes Intercom and registers a stored user if one exists. The lifecycle callbacks update
 * lifecycleState and fire stateCallback. Each getter throws if its field is unset, so it must only
 * be called after onCreate has reached the matching assignment.
 */
package com.dorbevo;

import android.app.Application;
import android.content.Context;
import android.provider.Settings;
import android.util.Log;

import com.google.firebase.analytics.FirebaseAnalytics;

import app.brightness.BrightnessPrefs;
import app.discovery.AppContextProvider;
import app.discovery.EncoderSelector;
import app.discovery.ProcessState;
import app.discovery.SingletonHolder;
import app.intercom.IntercomUserStore;
import app.settings2.AppSettings;
import app.stream.StreamSettings;
import app.util.AppUtils;

import io.intercom.android.sdk.Intercom;
import io.intercom.android.sdk.identity.Registration;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;
import androidx.lifecycle.ProcessLifecycleOwner;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;

public final class WebCamApp extends Application implements LifecycleObserver, AppContextProvider {
    public static WebCamApp instance;
    public String androidId;
    public EncoderSelector encoderSelector = new EncoderSelector();
    public Context context;
    public ProcessState lifecycleState = ProcessState.FOREGROUND;
    public FirebaseAnalytics firebaseAnalytics;
    public Function0<Unit> stateCallback;
    public final String tag = WebCamApp.class.getSimpleName();
    /**
     * Copied into StreamSettings.logLevel once during onCreate, so changing this field afterwards
     * does not change the value already handed over.
     */
    public int appMode = 1;

    /**
     * Returns the object stored by onCreate; before that assignment it throws an
     * uninitialized-property exception instead of returning null.
     */
    public static final WebCamApp getInstance() {
        WebCamApp webCamApp = instance;
        if (webCamApp != null) {
            return webCamApp;
        }
        Intrinsics.throwUninitializedPropertyAccessException("instance");
        throw null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Registering with ProcessLifecycleOwner makes onAppForegrounded and onAppBackgrounded
        // follow process-wide start and stop events rather than those of a single activity.
        ProcessLifecycleOwner.get().getLifecycle().addObserver(this);
        SingletonHolder.instance = this;
        Context applicationContext = getApplicationContext();
        this.context = applicationContext;
        BrightnessPrefs.instance.context = applicationContext;
        FirebaseAnalytics analytics = FirebaseAnalytics.getInstance(getContext());
        this.firebaseAnalytics = analytics;
        StreamSettings settings = StreamSettings.getInstance();
        settings.context = getApplicationContext();
        settings.logLevel = this.appMode;
        encoderSelector.selectEncoder();
        // instance is assigned only after encoderSelector.selectEncoder, so getInstance called during that
        // initialization would throw.
        instance = this;
        // getLabel returns this value and throws if it is asked for before this assignment runs.
        String string = Settings.Secure.getString(getContext().getContentResolver(), Settings.Secure.ANDROID_ID);
        this.androidId = string;
        IntercomUserStore userStore = IntercomUserStore.instance;
        if (userStore != null) {
            Intercom.initialize(this, "YOUR_INTERCOM_API_KEY", "YOUR_INTERCOM_APP_ID");
            Intercom.client().setBottomPadding(AppUtils.dpToPx(60));
            String storedUserId = userStore.getStoredUserId();
            // With a stored user id, the user is registered as identified and the name and email
            // kept in the shared preferences are pushed as attributes; otherwise Intercom gets an
            // unidentified registration.
            if (storedUserId != null) {
                Registration withUserId = Registration.create().withUserId(storedUserId);
                Intercom.client().registerIdentifiedUser(withUserId);
                // getInstance succeeds here because instance was assigned earlier in this method.
                Context appContext = getInstance().getContext();
                String prefsName = AppSettings.prefsName;
                // Both lookups fall back to null when a key is absent, so updateUserAttributes can
                // receive a null name or email.
                String name = appContext.getSharedPreferences(prefsName, 0).getString(userStore.nameKey, null);
                Context prefsContext = getInstance().getContext();
                userStore.updateUserAttributes(storedUserId, name, prefsContext.getSharedPreferences(prefsName, 0).getString(userStore.emailKey, null));
                return;
            }
            Intercom.client().registerUnidentifiedUser();
            return;
        }
        throw null;
    }

    @Override
    public Context getContext() {
        Context appContext = this.context;
        if (appContext != null) {
            return appContext;
        }
        Intrinsics.throwUninitializedPropertyAccessException("context");
        throw null;
    }

    @Override
    public String getLabel() {
        String str = this.androidId;
        if (str != null) {
            return str;
        }
        Intrinsics.throwUninitializedPropertyAccessException("androidID");
        throw null;
    }

    public final FirebaseAnalytics getFirebaseAnalytics() {
        FirebaseAnalytics analytics = this.firebaseAnalytics;
        if (analytics != null) {
            return analytics;
        }
        Intrinsics.throwUninitializedPropertyAccessException("firebaseAnalytics");
        throw null;
    }

    /**
     * Runs on the process ON_STOP event. The state is set before the callback runs, so a callback
     * that reads lifecycleState sees the new value; a null callback is skipped.
     */
    @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
    public final void onAppBackgrounded() {
        Log.d(this.tag, "App in background");
        this.lifecycleState = ProcessState.BACKGROUND;
        Function0<Unit> callback = this.stateCallback;
        if (callback != null) {
            callback.invoke();
        }
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    public final void onAppForegrounded() {
        Log.d(this.tag, "App in foreground");
        this.lifecycleState = ProcessState.FOREGROUND;
        Function0<Unit> callback = this.stateCallback;
        if (callback != null) {
            callback.invoke();
        }
    }
}
