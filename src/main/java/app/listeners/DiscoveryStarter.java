package app.listeners;

import app.discovery.NsdServiceAdvertiser;

public final class DiscoveryStarter implements Runnable {
    public final Starter starter;

    @Override
    public void run() {
        // Only stops the discovery manager of the starter's outer instance; nothing is started
        // here.
        NsdServiceAdvertiser nsdServiceAdvertiser = starter.this$0.discoveryManager;
        nsdServiceAdvertiser.stop();
    }

    public DiscoveryStarter(Starter starter) {
        this.starter = starter;
    }
}
