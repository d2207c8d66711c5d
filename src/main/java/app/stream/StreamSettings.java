/*
 * Holds streaming options, with a lazily created shared instance from getInstance and independent
 * copies from clone. The encoder Config and CameraSource are stored as clones, both in the setters
 * and in clone. Surface, context and callback are shared by reference.
 */
package app.stream;

import android.content.Context;

import app.camera.Config;
import app.stream.session.video.CameraSource;
import com.valrevex.streaming.gl.SurfaceView;

public class StreamSettings {
  public Config encoder = Config.DEFAULT.clone();
  public CameraSource sourceType = CameraSource.DEFAULT;
  public String appName;
  public String userAgent;
  public Context context;
  public int logLevel = 2;
  public int reconnectCount = 3;
  public int offset = 0;
  public int bitrate = 64;
  public int mode = 0x00;
  public boolean muted = false;

  public SurfaceView surface = null;
  public String mediaUrl = null;
  public String streamKey = null;
  public Session.SessionListener callback = null;
  public boolean secure = false;

  public static volatile StreamSettings instance = null;

  /**
   * Copies all sixteen fields into a fresh instance, so a new field must be added here too or
   * copies will silently hold its default. encoder is cloned here and again by setEncoder, so the
   * copy never shares a Config with this one.
   */
  @Override
  public StreamSettings clone() {
    StreamSettings ns = new StreamSettings();
    ns.streamKey = streamKey;
    ns.mediaUrl = mediaUrl;
    ns.surface = surface;
    ns.mode = mode;
    ns.setEncoder(encoder.clone());
    ns.logLevel = logLevel;
    ns.reconnectCount = reconnectCount;
    ns.muted = muted;
    ns.offset = offset;
    ns.bitrate = bitrate;
    ns.setSourceType(sourceType);
    ns.context = context;
    ns.callback = callback;
    ns.userAgent = userAgent;
    ns.appName = appName;
    ns.secure = secure;
    return ns;
  }

  /**
   * Double-checked locking: the volatile field makes an instance built inside the lock visible to
   * threads that skip the lock. The second null check stops two threads that both saw null from
   * each creating an instance.
   */
  public static final StreamSettings getInstance() {
    if (instance == null) {
      synchronized (StreamSettings.class) {
        if (instance == null)
          instance = new StreamSettings();
      }
    }
    return instance;
  }

  /**
   * Stores a clone, so later changes to the caller's CameraSource do not reach these settings. A
   * null argument throws NullPointerException.
   */
  public StreamSettings setSourceType(final CameraSource cs) {
    this.sourceType = cs.clone();
    return this;
  }

  /**
   * Like setSourceType, this keeps a clone of the argument and fails with NullPointerException on
   * null.
   */
  public StreamSettings setEncoder(final Config s) {
    this.encoder = s.clone();
    return this;
  }
}
