/*
 * Groups an optional video stream and an optional audio stream into one session, owns a worker
 * HandlerThread, and reports events to a SessionListener. Every callback is posted to mainHandler
 * and reads the listener field only when it runs there. start runs the video stream, posts
 * onStarted, then queues statsPoller on the worker. statsPoller posts byte totals every 500 ms
 * until neither stream is streaming. stop halts both streams and posts onStopped, and
 * getSessionDescription builds SDP text from timestamp, origin, host, name and the video stream.
 */
package app.stream;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

import java.io.IOException;

import app.camera.AudioStream;
import app.camera.VideoStream;

public class Session {
  public Handler workerHandler;
  public Handler mainHandler;
  public String name;
  public String host;
  public String path;
  public String uri;
  public VideoStream videoStream = null;
  public AudioStream audioStream = null;
  public SessionListener listener;
  public boolean started = false;
  public long timestamp;
  public int bufferSize = 64;
  /** Address of the server side, for the SDP origin line. */
  public String origin = "127.0.0.1";

  /**
   * Runs on the worker thread. While either stream is streaming, it posts the summed total and
   * reposts itself 500 ms later. The first run that finds nothing streaming posts a final count of
   * 0 and does not reschedule, which ends the loop. Posting it twice runs two loops at once.
   */
  public Runnable statsPoller = new Runnable() {
    @Override
    public void run() {
      if (isStreaming()) {
        final long n = getBytesSent();
        mainHandler.post(new ProgressNotifier(Session.this, n));
        workerHandler.postDelayed(statsPoller, 500);
      } else {
        mainHandler.post(new ProgressNotifier(Session.this, 0));
      }
    }
  };
  
  /**
   * Safe to call from any thread, because onStarted always runs on the main looper.
   */
  public final void notifyStarted() {
    mainHandler.post(new Runnable() {
      @Override
      public void run() {
         final SessionListener l = listener;
         if (l != null) 
           l.onStarted();
      }
    });
  }
  
  /**
   * Type 0 selects video, and every other value, not only 1, selects audio.
   */
  public boolean hasStream(int type) {
    if (type == 0) {
      return (videoStream != null);
    } else {
      return (audioStream != null);
    }
  }

  public boolean isStreaming() {
    return (videoStream != null && videoStream.streaming)
        || (audioStream != null && audioStream.streaming);
  }

  /**
   * Stops each stream that is present, on the calling thread, then queues onStopped on the main
   * thread.
   */
  public void stop() {
    if (videoStream != null) {
      videoStream.stop();
    }
    if (audioStream != null) {
      audioStream.stop();
    }
    
    mainHandler.post(new StopNotifier(this));
  }
  
  /**
   * Uses the same type mapping as hasStream, and returns null when the chosen stream is not set.
   */
  public MediaStream getStream(int type) {
    if (type == 0) {
      return videoStream;
    } else {
      return audioStream;
    }
  }

  /**
   * Sums the counters of the streams that are present, so a session with no streams returns 0.
   */
  public long getBytesSent() {
    long bytes = 0;
    if (videoStream != null) {
      bytes += videoStream.getBytesSent();
    }

    if (audioStream != null) {
      bytes += audioStream.getBytesSent();
    }
    return bytes;
  }

  /**
   * Starts the (prepared) video stream, then tells the listener and starts polling the byte
   * count. A failure is reported to the listener as error 1 and rethrown.
   */
  public void start() throws IOException {
    // Only the video stream is started here, and the audio stream is left untouched. With no video
    // stream, the session is still marked started and polling begins.
    try {
      if (videoStream != null) {
        videoStream.start();
      }
    } catch (IOException | RuntimeException e) {
      // Stream type 0 matches the video mapping used by hasStream and getStream.
      notifyError(0, 1, e);
      throw e;
    }
    // Reached only if no exception was thrown, so started stays false after a failure.
    started = true;
    notifyStarted();
    // statsPoller's first run comes at once on the worker thread. If the video stream has not set
    // its streaming flag by then, that run posts 0 and the loop ends immediately.
    workerHandler.post(statsPoller);
  }

  /**
   * The SDP (RFC 4566) of the session: the video's media description, with its control URL
   * relative to the session's (trackID=0).
   */
  public String getSessionDescription() {
    StringBuilder sdp = new StringBuilder();
    sdp.append("v=0\r\n");
    sdp.append("o=- ").append(timestamp).append(' ').append(timestamp).append(" IN ")
        .append(addressType(origin)).append(' ').append(origin).append("\r\n");
    sdp.append("s=").append(name != null ? name : "Unnamed").append("\r\n");
    sdp.append("c=IN ").append(addressType(host)).append(' ').append(host).append("\r\n");
    sdp.append("t=0 0\r\n");
    sdp.append("a=recvonly\r\n");
    if (videoStream != null) {
      sdp.append(videoStream.getSdp());
      // Without a video stream, the text ends after the session-level lines with no media section.
      // The audio stream never appears in it.
      sdp.append("a=control:trackID=0\r\n");
    }
    return sdp.toString();
  }

  private static String addressType(String address) {
    return address.indexOf(':') >= 0 ? "IP6" : "IP4";
  }

  public interface SessionListener {
    public void onError(final int streamType, final int error, final Exception e);
    public void onProgress(long bytes);
    public void onStopped();
    public void onReady();
    public void onStarted();
  }

  /**
   * Each session starts its own worker HandlerThread. mainHandler is bound to the main looper
   * whichever thread builds the session.
   */
  public Session() {
    final long uptime = System.currentTimeMillis();
    final HandlerThread handlerThread = new HandlerThread("com.valrevex.streaming.Session");
    handlerThread.start();
    this.workerHandler = new Handler(handlerThread.getLooper());
    this.mainHandler = new Handler(Looper.getMainLooper());
    // Packs wall-clock milliseconds as 32.32 fixed point: whole seconds in the high 32 bits and
    // the millisecond remainder scaled into the low 32 bits. For 1500 ms the seconds are 1 and the
    // remainder is 500, so (500 << 32) / 1000 = 2147483648 and timestamp = 4294967296 + 2147483648
    // = 6442450944.
    this.timestamp = ((uptime / 1000) << 32) | (((uptime - ((uptime / 1000) * 1000)) << 32)
        / 1000);
    this.host = "127.0.0.1";
  }

  /**
   * The listener is read on the main thread only when the posted task runs. An error reported just
   * before the listener is cleared is therefore dropped.
   */
  public final void notifyError(final int streamType, final int error, final Exception e) {
    mainHandler.post(new Runnable() {
      @Override
      public void run() {
         final SessionListener l = listener;
         if (l != null) 
           l.onError(streamType, error, e);
      }
    });
  }
}
