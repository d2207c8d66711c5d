package app.discovery;

import android.content.Context;

import app.storage.cache.CacheStore;

public final class AppConfig {
  public AppConfig(Context context) {
    // The context is not used. Every instance gets a fresh CacheStore.
      CacheStore cacheStore = new CacheStore();
      cache = cacheStore;
  }

  public CacheStore cache;
}
