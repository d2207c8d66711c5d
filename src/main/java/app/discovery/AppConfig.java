package app.discovery;

import android.content.Context;

import app.storage.cache.CacheStore;

import kotlin.jvm.internal.Intrinsics;

public final class AppConfig {
  public AppConfig(Context context) {
    // The context only goes to Intrinsics.checkParameterIsNotNull. Every instance gets a fresh CacheStore.
    Intrinsics.checkParameterIsNotNull(context, "context");
      CacheStore cacheStore = new CacheStore();
      cache = cacheStore;
  }

  public CacheStore cache;
}
