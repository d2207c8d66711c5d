/*
 * Wraps a UsbStateManager in a Kotlin function that takes no arguments and, when invoked, calls
 * whatever onPowerChanged callback the manager holds at that moment.
 */
package app.discovery;

import com.ralnezo.appscommon.UsbStateManager;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

public final class UsbStateCallback extends Lambda<Unit> implements Function0<Unit> {
  public final UsbStateManager usbManager;

  @Override
  public Unit invoke() {
    // The field is read on each call, so a later reassignment takes effect, and a null callback
    // makes invoke do nothing.
    Function0<Unit> callback = usbManager.onPowerChanged;
    if (callback != null) {
      callback.invoke();
    }
    return Unit.INSTANCE;
  }

  public UsbStateCallback(UsbStateManager usbManager){
    super(0);
    this.usbManager = usbManager;
  }
}
