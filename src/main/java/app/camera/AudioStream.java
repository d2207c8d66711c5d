/*
 * Fills the MediaStream contract for audio without producing any: prepare and start always throw
 * IllegalStateException, stop does nothing, getBytesSent is always 0 and getSdp is always null.
 */
package app.camera;

import app.stream.MediaStream;

/**
 * The session's audio stream. The app streams video only (it never asks for the microphone while
 * serving and the server never sets a session's audio stream), so this stream cannot start.
 */
public class AudioStream implements MediaStream {

    public volatile boolean streaming = false;

    @Override
    public void prepare() {
        throw new IllegalStateException("audio not supported");
    }

    @Override
    public void start() {
        throw new IllegalStateException("audio not supported");
    }

    @Override
    public void stop() {
    }

    public long getBytesSent() {
        return 0;
    }

    public String getSdp() {
        return null;
    }
}
