package app.listeners;

import app.discovery.NsdServiceAdvertiser;
import com.dorbevo.StreamingActivity;

public final class DiscoveryStarter implements Runnable {
    public final StreamingActivity starter;

    @Override
    public void run() {
        // Only stops the discovery manager of the starter activity; nothing is started
        // here.
        NsdServiceAdvertiser nsdServiceAdvertiser = starter.discoveryManager;
        nsdServiceAdvertiser.stop();
    }

    public DiscoveryStarter(StreamingActivity starter) {
        this.starter = starter;
    }
}
