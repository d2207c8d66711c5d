package app.camera;

import java.io.IOException;

import app.media.stream.rtp.H263Packetizer;

/**
 * A class for streaming H.263 from the camera of an Android device using RTP.
 */
public class H263Stream extends VideoStream {

    public H263Stream(int id) {
        super(id);
        mode = 1;
        packetizer = new H263Packetizer();
    }

    @Override
    public synchronized void prepare() throws IllegalStateException, IOException {
        super.prepare();
        state = 1;
        config = defaultConfig.clone();
    }

    /**
     * Returns a description of the stream using SDP.
     */
    @Override
    public String getSdp() {
        // SDP video line using the first destination port and dynamic payload type 96 with a 90
        // kHz clock.
        return "m=video " + String.valueOf(getDestinationPorts()[0]) + " RTP/AVP 96\r\n"
                + "a=rtpmap:96 H263-1998/90000\r\n";
    }

    @Override
    public synchronized void start() throws IllegalStateException, IOException {
        // Only starts when not already running; each start calls prepare, which resets config to
        // defaultConfig.
        if (!streaming) {
            prepare();
            super.start();
        }
    }
}
