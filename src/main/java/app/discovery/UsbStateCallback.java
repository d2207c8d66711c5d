package app.discovery;

import com.ralnezo.appscommon.UsbStateManager;

import s.n_2;
import s.t.a.a;
import s.t.b.h_2;

public final class UsbStateCallback extends h_2 implements a {
  public final UsbStateManager usbManager;

  @Override
  public Object f() {
    // Read into a local so the null check and the call see one value.
    a<n_2> callback = usbManager.onPowerChanged;
    if (callback != null) {
      callback.f();
    }
    return n_2.a;
  }

  public UsbStateCallback(UsbStateManager usbManager){
    super(0);
    this.usbManager = usbManager;
  }
}
