package app.discovery;

import kotlin.jvm.internal.Intrinsics;

public final class SingletonHolder {
  public static final AppContextProvider getInstance() {
    // Fails when the instance is unset. The throw raises a NullPointerException if Intrinsics.throwUninitializedPropertyAccessException returns.
    if (instance == null) {
      Intrinsics.throwUninitializedPropertyAccessException("instance");
      throw null;
    }
    return instance;
  }

  public static AppContextProvider instance;
}
