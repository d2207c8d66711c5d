package app.models;

import java.util.List;

public final class ModelEntry extends ConnectedDevice {

    protected ModelEntry() {
        // Passes empty strings for both superclass arguments. hostAddresses starts null and port 0.
        super("", "");
    }

    public ModelEntry(String name, String uuid) {
        super(name, uuid);
    }

    public List<String> hostAddresses;
    public int port;
}
