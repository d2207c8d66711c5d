package app.listeners;

import com.dorbevo.StreamingActivity;

public final class DiscoveryStopper implements Runnable {
    public final StreamingActivity activity;

    @Override
    public void run() {
        activity.discoveryManager.stop();
    }

    public DiscoveryStopper(StreamingActivity activity) {
        this.activity = activity;
    }
}
