/*
 * Holds the state shared by an encoder stream, its FrameListener and its packetizer: prepare
 * records the config, start opens either the MediaRecorder pipe or the MediaCodec encoder and then
 * attaches a FrameListener to the preview view, and stop undoes all of it. The encoder is
 * published through the volatile mediaCodec and released under frameLock, the lock FrameListener
 * holds while queueing a frame. The destination setters only forward addresses and ports to the
 * packetizer, which does the sending.
 */
package app.camera;

import android.content.Context;
import android.hardware.Camera;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.util.Log;
import android.view.Surface;

import com.valrevex.streaming.gl.SurfaceView;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;

import app.media.stream.hw.FrameConverter;
import app.media.stream.hw.MediaCodecInputStream;
import app.media.stream.rtp.AbstractPacketizer;
import app.stream.MediaStream;
import app.stream.StreamSettings;

/**
 * A camera stream sent over RTP. The encoder works in one of three modes: 1 MediaRecorder writing
 * to a pipe, 2 MediaCodec fed with NV21 camera frames through its input buffers (the default),
 * 3 MediaCodec fed through its input surface. The camera (CameraApi) hands it the open camera and
 * the rotation; camera frames arrive through a FrameListener set on the preview view.
 */
public abstract class VideoStream implements MediaStream, CameraController.StreamListener {

    private static final String TAG = "VideoStream";

    /**
     * Subclasses may change this before start; H264Stream switches between 2 and 3 in prepare.
     */
    public int mode = 2;
    public AbstractPacketizer packetizer;
    /** 0 idle, 1 prepared, 2 streaming. */
    public int state = 0;
    public Config config;
    public Config defaultConfig;
    public volatile boolean streaming = false;
    public Camera camera;
    public SurfaceView surfaceView;
    public volatile MediaCodec mediaCodec;
    public MediaRecorder recorder;
    public int cameraId;
    /** Clockwise rotation of the camera frames, and whether they are mirrored (front camera). */
    public volatile int rotation = 0;
    public volatile boolean flip = false;

    // Set by prepare() of a MediaCodec stream: the codec, its format and the size of the frames
    // it encodes, with the rotation that size was chosen for.
    public String codecName;
    public MediaFormat format;
    public final FrameConverter converter = new FrameConverter();
    public int frameWidth;
    public int frameHeight;
    public int frameRotation;
    public Surface inputSurface;
    /** Held while a frame goes into the encoder, and while the encoder is released. */
    public final Object frameLock = new Object();
    protected MediaCodecInputStream.Listener outputListener;

    /**
     * Remembered so a later port change can be forwarded; null while output goes over TCP.
     */
    private InetAddress destination;
    private int rtpPort = 0;
    private int rtcpPort = 0;
    private ParcelFileDescriptor[] pipe;

    public VideoStream(int id) {
        this.cameraId = id;
        this.surfaceView = StreamSettings.getInstance().surface;
        this.defaultConfig = StreamSettings.getInstance().encoder.clone();
    }

    @Override
    public synchronized void prepare() throws IllegalStateException, IOException {
        state = 1;
        // Keeps an existing config; only a stream without one copies defaultConfig.
        if (config == null) config = defaultConfig.clone();
    }

    @Override
    public synchronized void start() throws IllegalStateException, IOException {
        if (streaming) return;
        if (mode == 1) {
            startRecorder();
        } else {
            startEncoder();
        }
        // Set only after the encoder or recorder is running and before the listener is attached,
        // so FrameListener never finds streaming true without a codec to feed.
        streaming = true;
        state = 2;
        packetizer.start();
        // Mode 1 gets its frames from the MediaRecorder itself, so no listener is attached.
        if (mode != 1) surfaceView.setOnFrameListener(new FrameListener(this));
    }

    private void startEncoder() throws IOException {
        MediaCodec codec = MediaCodec.createByCodecName(codecName);
        codec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
        // The input surface has to be created after configure and before start.
        if (mode == 3) inputSurface = codec.createInputSurface();
        codec.start();
        MediaCodecInputStream output = new MediaCodecInputStream(codec);
        output.listener = outputListener;
        packetizer.setInputStream(output);
        // Published last, so FrameListener, which skips frames while mediaCodec is null, only ever
        // sees a started codec.
        mediaCodec = codec;
    }

    /** Mode 1: the MediaRecorder records the camera into a pipe the packetizer reads. */
    private void startRecorder() throws IOException {
        if (camera == null) throw new IllegalStateException("No camera to record from");
        // The camera has to be unlocked for MediaRecorder.setCamera; stop calls reconnect to take
        // it back.
        camera.unlock();
        pipe = ParcelFileDescriptor.createPipe();
        recorder = new MediaRecorder();
        recorder.setCamera(camera);
        recorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);
        recorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
        recorder.setVideoEncoder(MediaRecorder.VideoEncoder.H263);
        recorder.setVideoSize(config.width, config.height);
        recorder.setVideoFrameRate(config.framerate);
        recorder.setVideoEncodingBitRate(config.bitrate);
        // The recorder writes into the pipe's write end and the packetizer reads the read end.
        recorder.setOutputFile(pipe[1].getFileDescriptor());
        recorder.prepare();
        recorder.start();
        packetizer.setInputStream(new ParcelFileDescriptor.AutoCloseInputStream(pipe[0]));
    }

    @Override
    public synchronized void stop() {
        // Frames are cut off first, then streaming is cleared, so no new frame reaches an encoder
        // about to be released.
        detachFrames();
        streaming = false;
        packetizer.stop();
        // Waits for any frame FrameListener is queueing, then stops and releases the codec; a
        // codec that is already stopping only logs.
        synchronized (frameLock) {
            if (mediaCodec != null) {
                try {
                    mediaCodec.stop();
                } catch (IllegalStateException e) {
                    Log.d(TAG, "codec stop: " + e.getMessage());
                }
                mediaCodec.release();
                mediaCodec = null;
            }
            if (inputSurface != null) {
                inputSurface.release();
                inputSurface = null;
            }
        }
        if (recorder != null) {
            try {
                recorder.stop();
            } catch (RuntimeException e) {
                Log.d(TAG, "recorder stop: " + e.getMessage());
            }
            recorder.release();
            recorder = null;
            // Returns the camera to this process after the recorder used it.
            if (camera != null) {
                try {
                    camera.reconnect();
                } catch (IOException e) {
                    Log.e(TAG, "camera reconnect: " + e.getMessage());
                }
            }
        }
        if (pipe != null) {
            for (ParcelFileDescriptor p : pipe) {
                try {
                    p.close();
                } catch (IOException ignored) {
                }
            }
            pipe = null;
        }
        // Back to idle, so the next start prepares again.
        state = 0;
    }

    /** Stops the camera frames coming to this stream (another stream's listener stays). */
    public void detachFrames() {
        // Checks ownership so stopping one stream never removes another stream's listener from the
        // shared view.
        if (surfaceView != null && surfaceView.onFrameListener instanceof FrameListener
                && ((FrameListener) surfaceView.onFrameListener).stream == this) {
            surfaceView.setOnFrameListener(null);
        }
    }

    /** Returns a description of the stream using SDP. */
    public abstract String getSdp();

    public int[] getDestinationPorts() {
        return new int[]{rtpPort, rtcpPort};
    }

    public void setDestinationPorts(int rtp, int rtcp) {
        rtpPort = rtp;
        rtcpPort = rtcp;
        // Without an address yet, the ports are only stored and reach the packetizer with
        // setDestinationAddress.
        if (destination != null) packetizer.setDestination(destination, rtpPort, rtcpPort);
    }

    public void setDestinationAddress(InetAddress address) {
        destination = address;
        // Sends the ports set so far, which are 0 if setDestinationPorts has not been called.
        packetizer.setDestination(destination, rtpPort, rtcpPort);
    }

    /** RTP and RTCP go interleaved on the RTSP connection's output, on these channels. */
    public void setTcpOutput(OutputStream output, byte rtpChannel, byte rtcpChannel) {
        // Cleared so a later setDestinationPorts does not set a UDP destination on the packetizer
        // again.
        destination = null;
        packetizer.setTcpOutput(output, rtpChannel, rtcpChannel);
    }

    public int[] getLocalPorts() throws IOException {
        return packetizer.getLocalPorts();
    }

    public long getSSRC() {
        return packetizer.getSSRC();
    }

    public long getBytesSent() {
        return packetizer.getBytesSent();
    }

    /** Set by the camera: frames are rotated clockwise by degrees and mirrored when flip. */
    public void setRotation(int degrees, boolean flip) {
        this.rotation = degrees;
        this.flip = flip;
    }

    /** After a display change: asks for a sync frame so the client gets the new picture at once. */
    public void update(Context context) {
        // The context is not used.
        requestSyncFrame();
    }

    /** While streaming, asks the encoder for a key frame. */
    public void requestSyncFrame() {
        // Read once, since stop can set mediaCodec to null from another thread between the check
        // and the call.
        MediaCodec codec = mediaCodec;
        if (streaming && codec != null) {
            Bundle params = new Bundle();
            params.putInt(MediaCodec.PARAMETER_KEY_REQUEST_SYNC_FRAME, 0);
            try {
                codec.setParameters(params);
            } catch (IllegalStateException e) {
                Log.d(TAG, "sync frame: " + e.getMessage());
            }
        }
    }
}
