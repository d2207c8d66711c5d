/*
 * Tests a connection's input for end of stream without consuming data, and sets probing meanwhile.
 * At end of stream, or on an I/O error, a running connection reports to the server's
 * connectionCallback with the global secure setting.
 */
package rtsp.display;

import app.stream.StreamSettings;

import java.io.IOException;

public class StreamProbe implements Runnable {

    public final RtspServer.ConnectionState state;

    public StreamProbe(RtspServer.ConnectionState state) {
        super();

        this.state = state;
    }

    @Override
    public void run() {

        try {
            this.state.probing = true;
            // The mark lets reset() put the probed byte back, so later readers still see it.
            this.state.input.mark(2);

            if (this.state.input.read() == -1) {

                // A stopped connection returns here with no callback, and probing stays true.
                if (!this.state.running)
                    return;

                this.state.server.connectionCallback.onConnectionRequestHandled(this.state.server, StreamSettings.getInstance().secure);
                this.state.probing = false;
                return;
            }

            this.state.input.reset();
            this.state.probing = false;

        } catch (IOException exception) {

            if (!this.state.running)
                return;

            this.state.server.connectionCallback.onConnectionRequestHandled(this.state.server, StreamSettings.getInstance().secure);
            this.state.probing = false;

            exception.printStackTrace();
        }

    }
}
