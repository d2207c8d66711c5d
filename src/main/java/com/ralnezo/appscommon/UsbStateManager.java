/*
 * Watches broadcasts carrying a plugged extra and reports when the device's USB connection state
 * flips, through the receiver's own onPowerChanged callback.
 */
package com.ralnezo.appscommon;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

public final class UsbStateManager {
    public final PowerConnectionReceiver powerReceiver;
    public Function0<Unit> onPowerChanged;

    public UsbStateManager() {
        this.powerReceiver = new PowerConnectionReceiver();
    }

    public static final class PowerConnectionReceiver extends BroadcastReceiver {
        public Boolean lastPluggedState;
        public Function0<Unit> onPowerChanged;

        @Override
        public void onReceive(Context context, Intent intent) {
            boolean plugged;
            int status = intent.getIntExtra("status", -1);
            int pluggedOld = intent.getIntExtra("plugged", -1);
            // Only a USB connection (plugged type 2) counts; the charging status is not used
            plugged = pluggedOld == 2;
            // The first broadcast only seeds lastPluggedState, so nothing fires at startup; later
            // broadcasts fire the callback only on a change, for example false to true.
            if (lastPluggedState == null) {
                lastPluggedState = plugged;
            } else if (lastPluggedState != plugged) {
                this.lastPluggedState = Boolean.valueOf(plugged);
                Function0<Unit> callback = onPowerChanged;
                if (callback != null) {
                    callback.invoke();
                }
            }
        }
    }
}
