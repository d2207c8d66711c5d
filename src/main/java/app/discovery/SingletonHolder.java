package app.discovery;

import s.t.b.g;

public final class SingletonHolder {
  public static final AppContextProvider getInstance() {
    // Fails when the instance is unset. The throw raises a NullPointerException if g.b returns.
    if (instance == null) {
      g.b("instance");
      throw null;
    }
    return instance;
  }

  public static AppContextProvider instance;
}
